/*
 * Last step of the row-tap chain; it receives the verification result for the tapped row's hash. A
 * correct code stores "isDestroyed" as "no" and opens Auth_4DigitPin with the remaining seconds,
 * hash, UUID, requestor name and display text. A wrong code or any failure sets status to "Done"
 * and shows a dialog. The dialogs for code 50002 and for a wrong code lead back to Splash_Screen.
 * Other failures use ApiHelper's dialogs or the activity's showExitDialog.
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

class VerifyCodeListener implements VerifyTransactionVerificationCodeListener {
    /**
     * Start of the back-reference chain. Every activity member used here is reached through
     * accountStatusListener.accountsListener.authInitListener.
     */
    final AccountStatusListener accountStatusListener;

    VerifyCodeListener(AccountStatusListener accountStatusListener) {
        this.accountStatusListener = accountStatusListener;
    }

    @Override
    public void onVerifyTransactionVerificationCodeFailed(String s, SmartIdError smartIdError) {
        // Set first, so the countdown stops whichever branch follows.
        this.accountStatusListener.accountsListener.authInitListener.verification.status = "Done";
        // This code gets its own non-cancellable dialog asking the user to restart for the
        // requestor. Its button goes to Splash_Screen instead of ending the process.
        if (smartIdError.getCode() == 50002) {
            Dialog dialog = new Dialog(this.accountStatusListener.accountsListener.authInitListener.verification);
            // No title, as in the activity's own dialogs.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.activity_wronge_image);
            ((Button) dialog.findViewById(R.id.btn_proceed)).setOnClickListener(new SplashRedirectButtonListener(this));
            ((TextView) dialog.findViewById(R.id.tv_jioid)).setText("Please restart authentication process for " + this.accountStatusListener.accountsListener.authInitListener.verification.requestorName);
            dialog.show();
        } else {
            String findErrorMessage = ApiHelper.findErrorMessage(smartIdError.getCode() + "");
            // The branch order decides the message. A message containing "SSL" comes first. Next,
            // a code whose known text is "RP request not found", in any case, gets the expiry
            // dialog naming the requestor. Then any other known text goes to showExitDialog. A
            // code with no known text gets the generic message in showExitDialog.
            if (smartIdError.getMessage().contains("SSL")) {
                ApiHelper.showAlertDialog(this.accountStatusListener.accountsListener.authInitListener.verification, "Something went wrong. Please check your network connection and try again.");
            } else if (ApiHelper.findErrorMessage(smartIdError.getCode() + "").equalsIgnoreCase("RP request not found")) {
                ApiHelper.showDismissFinishDialog(this.accountStatusListener.accountsListener.authInitListener.verification, "AUTHENTICATION request from " + this.accountStatusListener.accountsListener.authInitListener.verification.requestorName + " has been expired due to timeout or security concerns. Please go back to the same App or Portal and re-initiate your session");
            } else if (findErrorMessage.length() != 0) {
                this.accountStatusListener.accountsListener.authInitListener.verification.showExitDialog(ApiHelper.findErrorMessage(smartIdError.getCode() + ""));
            } else {
                this.accountStatusListener.accountsListener.authInitListener.verification.showExitDialog("Something went wrong. Please check your network connection and try again.");
            }
        }
    }

    @Override
    public void onVerifyTransactionVerificationCodeSuccess(String s, VerifyTransactionVerificationCodeResp verifyTransactionVerificationCodeResp) {
        // Only a correct code moves on to the PIN screen.
        if (verifyTransactionVerificationCodeResp.isCorrectVerificationCode()) {
            // Written before the next screen starts. With "no" stored, onCreate here skips the
            // biometric prompt until the preference is set to "yes" again.
            new ApiHelper().savePreference(this.accountStatusListener.accountsListener.authInitListener.verification.getApplicationContext(), "isDestroyed", "no");
            this.accountStatusListener.accountsListener.authInitListener.verification.status = "Done";
            Intent intent = new Intent(this.accountStatusListener.accountsListener.authInitListener.verification, Auth_4DigitPin.class);
            // The seconds are sent as text, so 42 becomes "42".
            intent.putExtra("time", "" + this.accountStatusListener.accountsListener.authInitListener.verification.remainingSeconds);
            intent.putExtra("hash", this.accountStatusListener.accountsListener.authInitListener.hash);
            intent.putExtra("UUID", this.accountStatusListener.accountsListener.authInitListener.verification.transactionUuid);
            intent.putExtra("requestorName", this.accountStatusListener.accountsListener.authInitListener.verification.requestorName);
            intent.putExtra("displayText", this.accountStatusListener.accountsListener.authInitListener.verification.displayText);
            this.accountStatusListener.accountsListener.authInitListener.verification.startActivity(intent);
            // Finishing removes the row-choice screen, so going back from the PIN screen does not
            // return to it.
            this.accountStatusListener.accountsListener.authInitListener.verification.finish();
            return;
        }
        // An incorrect code arrives as a successful reply, not a failure. It therefore gets its
        // own non-cancellable restart dialog leading to Splash_Screen.
        this.accountStatusListener.accountsListener.authInitListener.verification.status = "Done";
        Dialog dialog = new Dialog(this.accountStatusListener.accountsListener.authInitListener.verification);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        ((Button) dialog.findViewById(R.id.btn_proceed)).setOnClickListener(new SplashRedirectListener(this));
        ((TextView) dialog.findViewById(R.id.tv_jioid)).setText("Please restart authentication process for " + this.accountStatusListener.accountsListener.authInitListener.verification.requestorName);
        dialog.show();
    }
}
