/*
 * Last step of the verification chain, handling the service's answer on the selected code. Every
 * outcome dismisses the progress dialog and sets flowStatus to "Done", so the countdown stops on
 * its next tick. A correct code moves on to Transc_Pin_6digit, carrying the transaction details
 * and the seconds still left. A wrong code or error code 50002 shows a restart dialog leading back
 * to the splash screen, and other errors show an alert or the wrong-image dialog.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.content.Intent;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galsavik.secureid.api.ApiHelper;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.VerifyTransactionVerificationCodeResp;
import ee.talrolor.smartid.inter.VerifyTransactionVerificationCodeListener;

class VerifyCodeCallback implements VerifyTransactionVerificationCodeListener {
    final GetAccountStatusCallback statusCallback;
    VerifyCodeCallback(GetAccountStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }
    @Override
    public void onVerifyTransactionVerificationCodeFailed(String msg, SmartIdError error) {
        statusCallback.accountsCallback.initCallback.verification.progressDialog.dismiss();

        statusCallback.accountsCallback.initCallback.verification.flowStatus="Done";
        // This code gets a restart dialog whose title view keeps the layout's own text and whose
        // button keeps its layout background, unlike the timeout dialog.
        if(error.getCode()==50002){
            final Dialog dialog = new Dialog(statusCallback.accountsCallback.initCallback.verification);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.activity_wronge_image);
            Button btn_senotp = (Button)dialog.findViewById(R.id.btn_proceed);
            btn_senotp.setOnClickListener(new ReturnToSplashRetryClick(this));
            TextView tv_msg = (TextView)dialog.findViewById(R.id.tv_jioid);
            tv_msg.setText("Please restart authorization process for " +statusCallback.accountsCallback.initCallback.verification.requestorName);
            dialog.show();
        }else{
            String errorDesc = ApiHelper.findErrorMessage(error.getCode() + "");
            // After the SSL check, a mapped description or the generic text goes to
            // showWrongImageDialog, whose button closes the whole app rather than returning to the
            // splash screen.
            if(error.getMessage().contains("SSL")){
                ApiHelper.showAlertDialog(statusCallback.accountsCallback.initCallback.verification,"Something went wrong. Please check your network connection and try again.");
            }else if(errorDesc.length() != 0){
                statusCallback.accountsCallback.initCallback.verification.showWrongImageDialog(ApiHelper.findErrorMessage(error.getCode() + ""));
            }else{
                statusCallback.accountsCallback.initCallback.verification.showWrongImageDialog("Something went wrong. Please check your network connection and try again.");
            }
        }
    }
    @Override
    public void onVerifyTransactionVerificationCodeSuccess(String msg, VerifyTransactionVerificationCodeResp verifyCodeResp) {
        statusCallback.accountsCallback.initCallback.verification.progressDialog.dismiss();
        // True only when the service judged the hash sent for the selected option to be the right
        // one.
        if(verifyCodeResp.isCorrectVerificationCode() == true){
            statusCallback.accountsCallback.initCallback.verification.flowStatus="Done";
            Intent intent = new Intent(statusCallback.accountsCallback.initCallback.verification, Transc_Pin_6digit.class);
            // Sent as a string, so the PIN screen receives the countdown where this one stopped;
            // for example, 42 seconds left becomes the extra "42".
            intent.putExtra("time",""+statusCallback.accountsCallback.initCallback.verification.remainingSeconds);
            // The hash is the one chosen by the user, taken from InitServiceCallback rather than
            // re-read from the activity.
            intent.putExtra("hash",statusCallback.accountsCallback.initCallback.hash);
            intent.putExtra("UUID", statusCallback.accountsCallback.initCallback.verification.uuid);
            intent.putExtra("requestorName", statusCallback.accountsCallback.initCallback.verification.requestorName);
            intent.putExtra("displayText", statusCallback.accountsCallback.initCallback.verification.displayText);
            statusCallback.accountsCallback.initCallback.verification.startActivity(intent);
            statusCallback.accountsCallback.initCallback.verification.finish();

        }else{
            // A wrong pick is not retried here; the dialog's button restarts from the splash
            // screen through ReturnToSplashClick.
            statusCallback.accountsCallback.initCallback.verification.flowStatus="Done";
            final Dialog dialog = new Dialog(statusCallback.accountsCallback.initCallback.verification);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.activity_wronge_image);
            Button btn_senotp = (Button)dialog.findViewById(R.id.btn_proceed);
            btn_senotp.setOnClickListener(new ReturnToSplashClick(this));
            TextView tv_msg = (TextView)dialog.findViewById(R.id.tv_jioid);
            tv_msg.setText("Please restart authorization process for " + statusCallback.accountsCallback.initCallback.verification.requestorName);
            dialog.show();
        }
    }
}
