/*
 * Runs the screen shown while a new device waits for approval from an already registered one. It
 * shows a short verification code, keeps asking the server for the approval state and sends the
 * user on according to the answer. onCreate turns the four-digit VCODE extra into two characters
 * and starts SecureIdRequester.newDeviceValidate with this activity as both context and callback,
 * so every reply arrives in onResult. onResult asks again while the server reports RUNNING, opens
 * the next screen on COMPLETE, and otherwise shows a toast or a non-cancelable dialog whose button
 * restarts, returns to login or exits. Separately, the proceed control checks the network and the
 * phone-state permission; it uses request code 101 so that onRequestPermissionsResult can finish
 * the same navigation once the user grants it.
 */
package com.galsavik.secureid;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;
import com.galsavik.secureid.api.NetworkUtils;
import com.galsavik.secureid.api.SecureIdRequester;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Implements Callback so the same instance can be handed to SecureIdRequester as the receiver of
 * validation replies.
 */
public class Add_Auth_Other_Device extends IdleTimeoutActivity implements Callback {

    /**
     * digit_one and digit_two display the two characters derived from the verification code in
     * onCreate.
     */
    private TextView digit_one, digit_two;
    /**
     * setpin is the proceed control that leads to mobile-number onboarding; cancel only finishes
     * this activity.
     */
    private TextView setpin, cancel;
    /**
     * Holds the VCODE extra. Only a length of exactly four leads to the character display.
     */
    private String verificationCode;

    /**
     * Character.toChars yields one char for a code point up to U+FFFF and a surrogate pair above
     * it. The initial capacity is therefore only a hint, and the builder grows as needed. An
     * invalid code point makes toChars throw IllegalArgumentException.
     */
    public static String fromCodePoints(int... codePoints) {
        StringBuilder builder = new StringBuilder(codePoints.length);
        for (int codePoint : codePoints) {
            builder.append(Character.toChars(codePoint));
        }
        return builder.toString();
    }


    /**
     * Returns true when READ_PHONE_STATE may be used. Below API 23 permissions are granted at
     * install time, so it returns true without checking. Otherwise, if the permission is missing,
     * it opens the system request and returns false. The user's answer then arrives asynchronously
     * in onRequestPermissionsResult, which is why callers navigate only on a true result.
     */
    public Boolean requestPhoneStatePermission() {

        Boolean flag = true;
        if (Build.VERSION.SDK_INT >= 23) {

            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                flag = false;
                // Request code 101 must match the check in onRequestPermissionsResult, or the
                // user's answer would not lead anywhere.
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 101);

            } else {
                // This branch runs only after the first check reported the permission as granted,
                // so this second check normally passes and flag stays true.
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                            101);
                    flag = false;
                }
            }
        }

        if (flag)
            return true;
        else
            return false;

    }

    /**
     * Same contract as requestPhoneStatePermission. Below API 23 the whole check is skipped and it
     * returns true, which is how the pre-M branches in the click handler and the permission
     * callback reach navigation directly.
     */
    public Boolean requestPhoneStatePermissionWithTelephony() {

        Boolean flag = true;
        if (Build.VERSION.SDK_INT >= 23) {

            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                flag = false;
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 101);

            } else {
                TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                            101);
                    flag = false;
                }
            }
        }

        if (flag)
            return true;
        else
            return false;

    }

    /**
     * Attaches a ClickableSpan to matches of clickableText within the view's current text. The
     * span draws in colorPrimary with an underline and forwards taps to linkListener when that
     * listener is non-null. This first indexOf starts at index 0 and decides whether the loop runs
     * at all: if the text is absent, startIndexOfLink stays -1 and the view is left untouched.
     */
    public void setClickableLink(final TextView view, final String clickableText, final View.OnClickListener linkListener) {

        int startIndexOfLink = -1;
        String textToLook = view.getText().toString();
        startIndexOfLink = textToLook.indexOf(clickableText, startIndexOfLink + 1);

        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View view) {
                if (linkListener != null) {
                    linkListener.onClick(view);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);

                // The colour is resolved from the view's own context each time the span is drawn.
                ds.setColor(view.getContext().getResources().getColor(R.color.colorPrimary));
                ds.setUnderlineText(true);
            }
        };
        // The SpannableString copies the view's current text with its existing styling, such as
        // the Html.fromHtml colours, so the link span is added on top of them.
        SpannableString spannableString = new SpannableString(view.getText());

        // Each pass searches from one past the previous match. For example, "a FAQ b FAQ" with
        // "FAQ" finds index 2 (span 2..5), then searches from 3 and finds 8 (span 8..11), then
        // searches from 9, gets -1 and breaks. LinkMovementMethod is required for a ClickableSpan
        // to receive taps.
        for (int i = 0; i < textToLook.length() && startIndexOfLink != -1; i = startIndexOfLink + 1) {
            startIndexOfLink = textToLook.indexOf(clickableText, i);
            if (startIndexOfLink == -1) break;
            spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + clickableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(spannableString, TextView.BufferType.SPANNABLE);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    //To Show Alert Messages
    public void showAlertDialog(final Context context, String value) {

        // Shows a non-cancelable dialog with a fixed title and the given message. Its only button
        // finishes this task's activities with finishAffinity and then ends the process with
        // System.exit(0). onResult uses it for error replies other than WRONG_VC and for an empty
        // reply.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without cancel, back presses and taps outside cannot close the dialog, so the button is
        // the only way out.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        TextView tv_wrongpin = (TextView) dialog.findViewById(R.id.tv_wrongpin);
        tv_wrongpin.setText("Acme Guard Alert!");

        Button btn_proceed = (Button) dialog.findViewById(R.id.btn_proceed);
        btn_proceed.setBackground(context.getResources().getDrawable(R.drawable.btn_proceedblue, null));
        btn_proceed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                Add_Auth_Other_Device.this.finishAffinity();
                System.exit(0);

            }
        });
        ApiHelper helper = new ApiHelper();
        TextView tv_jio = (TextView) dialog.findViewById(R.id.tv_jioid);
        tv_jio.setText(value);
        dialog.show();

    }

    /**
     * Receives every reply started by newDeviceValidate: result is the outcome tag and resultData
     * is the body. The order of checks matters. "error" is tested first, so an error reply is
     * shown even when its data is empty. The empty check comes before parsing, so JSON parsing
     * runs only on non-empty data. A tag other than "error" or "success" with non-empty data does
     * nothing.
     */
    @Override
    public void onResult(final String result, String resultData) throws UnsupportedEncodingException {

        if (result.equalsIgnoreCase("error")) {
            // WRONG_VC reported at the transport level. The button opens Splash_Screen and
            // finishes this activity, so the whole flow starts over.
            if(resultData.equalsIgnoreCase("WRONG_VC")){
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.activity_wronge_image);
                Button btn_proceed = (Button) dialog.findViewById(R.id.btn_proceed);
                btn_proceed.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Add_Auth_Other_Device.this, Splash_Screen.class);
                        startActivity(i);
                        finish();
                    }
                });
                ApiHelper helper = new ApiHelper();
                TextView tv_jio = (TextView) dialog.findViewById(R.id.tv_jioid);
                tv_jio.setText("Please restart authentication process for adding new device");
                dialog.show();
            }else {
                showAlertDialog(Add_Auth_Other_Device.this, resultData);
            }
        } else if (resultData.length() == 0) {
            showAlertDialog(Add_Auth_Other_Device.this, "Something went wrong. Please check your network connection and try again.");
        } else if (result.equalsIgnoreCase("success")) {
            // The expected body has a top-level status. On SUCCESS it carries a data object with
            // its own status; otherwise it carries an error field. A missing key or an unparsable
            // body throws inside this try and ends in the empty catch, so nothing is shown.
            try {
                JSONObject jsonObj = new JSONObject(resultData);
                String resultVal = jsonObj.getString("status");
                if (resultVal.equalsIgnoreCase("SUCCESS")) {
                    JSONObject data = jsonObj.getJSONObject("data");
                    String respState = data.getString("status");
                    // RUNNING means approval is still pending. Calling newDeviceValidate again
                    // with this activity as callback leads to another onResult call, so the screen
                    // keeps asking until a state other than RUNNING arrives.
                    if (respState.equalsIgnoreCase("RUNNING")) {
                        new SecureIdRequester().newDeviceValidate(Add_Auth_Other_Device.this, Add_Auth_Other_Device.this);
                    } else if (respState.equalsIgnoreCase("COMPLETE")){
                        Log.d("detectit","response when completed :" + resultData);
                        // COMPLETE opens Add_Get_Started without calling finish, so this activity
                        // stays on the back stack.
                        Intent intent = new Intent(Add_Auth_Other_Device.this, Add_Get_Started.class);
                        startActivity(intent);

                    } else {
                        // Any other data status only shows a short toast and stops asking.
                        Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    // The top-level status is not SUCCESS, so the error code chooses the dialog.
                    // Every comparison ignores case.
                    String errorCode = jsonObj.getString("error");
                    // USER_REFUSED and TIMEOUT both return to Add_Login_JSID, passing the stored
                    // mobile number as the MobNumber extra and finishing this activity.
                    if(errorCode.equalsIgnoreCase("USER_REFUSED")){
                        final Dialog dialogRefused = new Dialog(Add_Auth_Other_Device.this);
                        dialogRefused.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogRefused.setCancelable(false);
                        dialogRefused.setContentView(R.layout.activity_adddevice_rejected);
                        Button proceedBtn = (Button) dialogRefused.findViewById(R.id.btn_proceed);
                        proceedBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogRefused.cancel();
                                ApiHelper helper = new ApiHelper();
                                Intent i = new Intent(Add_Auth_Other_Device.this, Add_Login_JSID.class);
                                i.putExtra("MobNumber", helper.getStoredPreference(Add_Auth_Other_Device.this, ApiHelper.mobileNumberKey));
                                startActivity(i);
                                finish();
                            }
                        });
                        dialogRefused.show();
                    }else if(errorCode.equalsIgnoreCase("TIMEOUT")){
                        final Dialog dialogTimeout = new Dialog(Add_Auth_Other_Device.this);
                        dialogTimeout.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogTimeout.setCancelable(false);
                        dialogTimeout.setContentView(R.layout.activity_adddevice_error);
                        TextView faqTv = (TextView) dialogTimeout.findViewById(R.id.faqhelp);
                        // Html.fromHtml colours the parts of the message. setClickableLink then
                        // makes the "FAQ and Help" text open the help page through ACTION_VIEW.
                        // verifyText must match the rendered text exactly, including case, or no
                        // link is made.
                        faqTv.setText(Html.fromHtml("<font color=#000000>Please read </font> <font color=#224797>FAQ and Help </font> <font color=#000000>for further instructions.</font>"));
                        String verifyText = "FAQ and Help";
                        setClickableLink(faqTv, verifyText, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://guard.acme.example/product/#/Faq"));
                                startActivity(intent);
                            }
                        });
                        Button proceedBtn = (Button) dialogTimeout.findViewById(R.id.btn_proceed);
                        proceedBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogTimeout.cancel();
                                ApiHelper helper = new ApiHelper();
                                Intent i = new Intent(Add_Auth_Other_Device.this, Add_Login_JSID.class);
                                i.putExtra("MobNumber", helper.getStoredPreference(Add_Auth_Other_Device.this, ApiHelper.mobileNumberKey));
                                startActivity(i);
                                finish();
                            }
                        });
                        dialogTimeout.show();
                    }else if(errorCode.equalsIgnoreCase("WRONG_VC")){
                        final Dialog dialog = new Dialog(Add_Auth_Other_Device.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.activity_wronge_image);
                        Button btn_proceed = (Button) dialog.findViewById(R.id.btn_proceed);
                        btn_proceed.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(Add_Auth_Other_Device.this, Splash_Screen.class);
                                startActivity(i);
                                finish();
                            }
                        });
                        ApiHelper helper = new ApiHelper();
                        TextView tv_jio = (TextView) dialog.findViewById(R.id.tv_jioid);
                        tv_jio.setText("Please restart authentication process for adding new device");
                        dialog.show();
                    }else if(errorCode.equalsIgnoreCase("DOCUMENT_UNUSABLE")){
                        final Dialog dialog = new Dialog(Add_Auth_Other_Device.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.activity_wronge_image);
                        TextView tv_wrongpin = (TextView) dialog.findViewById(R.id.tv_wrongpin);
                        tv_wrongpin.setText("Acme Guard suspended!");
                        //Button proceed action
                        Button btn_proceed = (Button) dialog.findViewById(R.id.btn_proceed);
                        btn_proceed.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(Add_Auth_Other_Device.this, Splash_Screen.class);
                                startActivity(i);
                                finish();
                            }
                        });
                        ApiHelper helper = new ApiHelper();
                        TextView tv_jio = (TextView) dialog.findViewById(R.id.tv_jioid);
                        tv_jio.setText("Acme Guard account for " + helper.getStoredPreference(Add_Auth_Other_Device.this, ApiHelper.mobileNumberKey) + " is suspended now. Please try again later.");
                        dialog.show();
                    }else {
                        final Dialog dialog = new Dialog(Add_Auth_Other_Device.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.activity_wronge_image);
                        TextView tv_wrongpin = (TextView) dialog.findViewById(R.id.tv_wrongpin);
                        tv_wrongpin.setText("Authentication Failed");
                        //Button proceed action
                        Button btn_proceed = (Button) dialog.findViewById(R.id.btn_proceed);
                        btn_proceed.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
                        btn_proceed.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                Intent i = new Intent(Add_Auth_Other_Device.this, Add_Login_JSID.class);
                                startActivity(i);
                                finish();
                            }
                        });
                        ApiHelper helper = new ApiHelper();
                        TextView tv_jio = (TextView) dialog.findViewById(R.id.tv_jioid);
                        tv_jio.setText(errorCode);
                        dialog.show();
                    }
                }
            } catch (Exception e) {

            }
        }
    }


    /**
     * Sets up the controls, then decodes the verification code and starts the validation loop only
     * when the intent carries extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_authenticate);

        digit_one = (TextView) findViewById(R.id.tv_1);
        digit_two = (TextView) findViewById(R.id.tv_2);
        // The third and fourth digit views are only looked up and stay as the layout defines them.
        TextView digit_three = (TextView) findViewById(R.id.tv_3);
        TextView digit_four = (TextView) findViewById(R.id.tv_4);

        setpin = (TextView) findViewById(R.id.tv_login);
        setpin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without network, the shared force-exit dialog is shown. With network, the
                // permission helper either lets navigation proceed or opens the system request, in
                // which case onRequestPermissionsResult takes over. On the direct path
                // ApiHelper.linkedFlagAlias, a shared static, is cleared before
                // Onboarding_Enter_Mobile opens; the permission-callback path navigates without
                // touching that flag.
                if ( NetworkUtils.isConnected(Add_Auth_Other_Device.this)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (requestPhoneStatePermission()) {
                            ApiHelper.linkedFlagAlias = Boolean.FALSE;
                            Intent intent = new Intent(Add_Auth_Other_Device.this, Onboarding_Enter_Mobile.class);
                            startActivity(intent);
                            finish();
                        }
                    } else
                        if (requestPhoneStatePermissionWithTelephony()) {
                        ApiHelper.linkedFlagAlias = Boolean.FALSE;
                        Intent intent = new Intent(Add_Auth_Other_Device.this, Onboarding_Enter_Mobile.class);
                        startActivity(intent);
                        finish();
                    }
                }else {
                    ApiHelper.showForceExitDialog(Add_Auth_Other_Device.this);
                }
            }
        });

        // Cancel just finishes this activity, so control returns to whatever screen is below it.
        cancel = (TextView) findViewById(R.id.tv_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        try{
            // Any exception here, for example a VCODE extra that is absent or not numeric, is
            // caught by the empty catch. The catch also skips the validation request below, so the
            // screen then stays idle.
            Bundle bundle = getIntent().getExtras();
            // With no extras at all, no validation request is sent.
            if(bundle != null) {

                verificationCode = bundle.getString("VCODE");
                // A four-character code is split into two two-digit numbers; for example, "0512"
                // gives 5 and 12.
                if( verificationCode.length() != 0 && verificationCode.length() == 4 ) {
                    int valueOne = Integer.parseInt(verificationCode.substring(0, 2));
                    int valueTwo = Integer.parseInt(verificationCode.substring(2, 4));

                    // Map each two-digit value to a printable code point
                    if(valueOne > 93){
                        // Values 0 to 93 plus 33 give code points 33 to 126; for example, 5
                        // becomes 38 and 12 becomes 45. Values above 93 get 137 added in total, so
                        // 94 becomes 231 and 99 becomes 236, skipping 127 to 230.
                        valueOne = valueOne + 33;
                        valueOne = valueOne + 104;
                    }else {
                        valueOne = valueOne + 33;
                    }

                    // The second value goes through the same mapping as the first.
                    if(valueTwo > 93){
                        valueTwo = valueTwo + 33;
                        valueTwo = valueTwo + 104;
                    }else {
                        valueTwo = valueTwo + 33;
                    }

                    // Both results stay below U+FFFF, so each string holds a single char.
                    String codeOne = fromCodePoints(valueOne);
                    String codeTwo = fromCodePoints(valueTwo);
                    digit_one.setText(codeOne);
                    digit_two.setText(codeTwo);
                }

                // Starts the request loop whose replies arrive in onResult; without network the
                // force-exit dialog is shown instead.
                if(NetworkUtils.isConnected(Add_Auth_Other_Device.this)) {
                    new SecureIdRequester().newDeviceValidate( this, this );
                }else {
                    ApiHelper.showForceExitDialog(Add_Auth_Other_Device.this);
                }
            }

        } catch( Exception e ) { }

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 101 is handled; other codes only reach the superclass.
        if (requestCode == 101) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After a grant, the helper is called again. It now finds the permission granted
                // and returns true without a new request, so navigation to Onboarding_Enter_Mobile
                // goes ahead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (requestPhoneStatePermission()) {
                        Intent intent = new Intent(Add_Auth_Other_Device.this, Onboarding_Enter_Mobile.class);
                        startActivity(intent);
                        finish();
                    }
                }else
                if (requestPhoneStatePermissionWithTelephony()) {
                    Intent intent = new Intent(Add_Auth_Other_Device.this, Onboarding_Enter_Mobile.class);
                    startActivity(intent);
                    finish();
                }

            } else {
                // A denial, or an empty result when the request was interrupted, shows an
                // explanatory dialog. The user stays on this screen, and pressing proceed again
                // runs the permission helper again.
                ApiHelper.showPermissionInfoDialog(Add_Auth_Other_Device.this,
                        "Access to your phone features is required to provide secure and convenient service.",
                        "Please click on 'Accept/Allow' on the pop-up window after clicking 'Create Account' or grant permission from the setting panel in your device. (Path: Setting --> Apps)");
            }
        }
    }
}
