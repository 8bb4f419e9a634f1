package com.galsavik.secureid;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;
import com.galsavik.secureid.api.SecureIdRequester;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Confirms the current number before a change. authenticate is sent first, then validate is polled
 * until the data status leaves RUNNING. On COMPLETE the user moves to entering the new number.
 */
public class ActivityChangeNumber extends IdleTimeoutActivity implements Callback {
    private ImageView backArrow;
    private Button createButton;
    // Step of the flow: "ChangeNumber" after the first request, then "ValidateNumber" while polling
    private String pendingAction = "";

    @Override
    public void onResult(String status, String response) throws UnsupportedEncodingException {
        try {
            JSONObject json = new JSONObject(response);
            if (json.getString("status").equalsIgnoreCase("SUCCESS")) {
                // The first SUCCESS is the authenticate reply. The step switches so that every
                // later reply is read as a validate result.
                if (this.pendingAction.equalsIgnoreCase("ChangeNumber")) {
                    this.pendingAction = "ValidateNumber";
                    SecureIdRequester api = new SecureIdRequester();
                    api.validate(this, this);
                } else {
                    JSONObject jsonResponse = json.getJSONObject("data");
                    String validation = jsonResponse.getString("status");
                    // RUNNING issues another validate. Each reply re-enters this method, so
                    // polling continues until some other status arrives.
                    if (validation.equalsIgnoreCase("RUNNING")) {
                        SecureIdRequester api = new SecureIdRequester();
                        api.validate(this, this);
                    } else if (validation.equalsIgnoreCase("COMPLETE")) {
                        this.createButton.setEnabled(true);
                        Intent home = new Intent(this, ActivityChangeMobileEnterManually.class);
                        startActivity(home);
                        // Finishing means Back from the entry screen does not return here.
                        finish();
                    } else {
                        // Any other status shows only a toast. createButton stays disabled,
                        // because only COMPLETE or an error re-enables it.
                        Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Every error path re-enables the button before its dialog opens.
                this.createButton.setEnabled(true);
                // A non-SUCCESS body must carry "error"; without it the parse throws into the
                // catch.
                String error = json.getString("error");
                if (error.equalsIgnoreCase("USER_REFUSED")) {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // The dialog is not cancelable, so Back and outside taps do nothing. The
                    // button is the only way out.
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.activity_adddevice_rejected);
                    ((Button) dialog.findViewById(R.id.btn_proceed)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                            ApiHelper api = new ApiHelper();
                            Intent backtoLogin = new Intent(ActivityChangeNumber.this, Splash_Screen.class);
                            ActivityChangeNumber.this.startActivity(backtoLogin);
                            ActivityChangeNumber.this.finish();
                        }
                    });
                    dialog.show();
                } else if (error.equalsIgnoreCase("TIMEOUT")) {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.activity_adddevice_error);
                    ((TextView) dialog.findViewById(R.id.tv_faq)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                            Intent backtoLogin = new Intent(ActivityChangeNumber.this, ActivityFaqHelp.class);
                            ActivityChangeNumber.this.startActivity(backtoLogin);
                        }
                    });
                    ((Button) dialog.findViewById(R.id.btn_proceed)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                            ApiHelper api = new ApiHelper();
                            Intent backtoLogin = new Intent(ActivityChangeNumber.this, Splash_Screen.class);
                            ActivityChangeNumber.this.startActivity(backtoLogin);
                            ActivityChangeNumber.this.finish();
                        }
                    });
                    dialog.show();
                } else if (error.equalsIgnoreCase("WRONG_VC")) {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.activity_wronge_image);
                    ((Button) dialog.findViewById(R.id.btn_proceed)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent backtoLogin = new Intent(ActivityChangeNumber.this, Splash_Screen.class);
                            ActivityChangeNumber.this.startActivity(backtoLogin);
                            ActivityChangeNumber.this.finish();
                        }
                    });
                    ApiHelper api = new ApiHelper();
                    ((TextView) dialog.findViewById(R.id.tv_jioid)).setText("Please restart authentication process for adding new device");
                    dialog.show();
                } else if (error.equalsIgnoreCase("DOCUMENT_UNUSABLE")) {
                    Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.activity_wronge_image);
                    ((TextView) dialog.findViewById(R.id.tv_wrongpin)).setText("NimbusKey suspended!");
                    ((Button) dialog.findViewById(R.id.btn_proceed)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent backtoLogin = new Intent(ActivityChangeNumber.this, Splash_Screen.class);
                            ActivityChangeNumber.this.startActivity(backtoLogin);
                            ActivityChangeNumber.this.finish();
                        }
                    });
                    ApiHelper api = new ApiHelper();
                    ((TextView) dialog.findViewById(R.id.tv_jioid)).setText("NimbusKey account for " + api.getStoredPreference(this, ApiHelper.changeMobileNumberKey) + " is suspended now. Please try again later.");
                    dialog.show();
                } else {
                    // Unrecognised error codes are shown verbatim as the dialog text.
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.activity_wronge_image);
                    ((TextView) dialog.findViewById(R.id.tv_wrongpin)).setText("Authentication Failed");
                    Button proceed = (Button) dialog.findViewById(R.id.btn_proceed);
                    proceed.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
                    proceed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent backtoLogin = new Intent(ActivityChangeNumber.this, Splash_Screen.class);
                            ActivityChangeNumber.this.startActivity(backtoLogin);
                            ActivityChangeNumber.this.finish();
                        }
                    });
                    ApiHelper api = new ApiHelper();
                    ((TextView) dialog.findViewById(R.id.tv_jioid)).setText(error);
                    dialog.show();
                }
            }
        } catch (Exception e) {
            this.createButton.setEnabled(true);
            Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changenumber);
        this.backArrow = (ImageView) findViewById(R.id.iv_arrow);
        this.backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityChangeNumber.this.finish();
            }
        });
        this.createButton = (Button) this.findViewById(R.id.bt_create);
        this.createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled to block a second authenticate while one is pending. It is re-enabled
                // on COMPLETE or on an error reply.
                ActivityChangeNumber.this.createButton.setEnabled(false);
                // Set before the request so the first reply is handled as the authenticate
                // response.
                ActivityChangeNumber.this.pendingAction = "ChangeNumber";
                // currentFlow is static and shared across screens. It stays "ChangeNumber" until
                // the change-number success screen clears it.
                ApiHelper.currentFlow = "ChangeNumber";
                ApiHelper api = new ApiHelper();
                SecureIdRequester requester = new SecureIdRequester();
                // Authenticates with the current stored number, not the new one. This activity
                // receives the callback.
                requester.authenticate(ActivityChangeNumber.this, api.getStoredPreference(ActivityChangeNumber.this, ApiHelper.mobileNumberKey), ActivityChangeNumber.this);
            }
        });
    }
}
