package com.galsavik.secureid;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;
import com.galsavik.secureid.api.NetworkUtils;
import com.galsavik.secureid.api.SecureIdRequester;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Confirms the change to the new number. authorise is sent, validate is polled until COMPLETE,
 * then changePhoneNumber is sent. Its SUCCESS opens the success screen.
 */
public class ActivityChangeNumberConfirm extends IdleTimeoutActivity implements Callback {
    private TextView titleView;
    private TextView termsView;
    private Button nextButton;
    // Step of the flow: "authorize", then "authorizestatus" while polling, then "changenumber"
    String step = "";

    /**
     * The only button closes every activity in the task and ends the process with exit code 0.
     * Because the dialog cannot be cancelled, the app always exits from here.
     */
    public void showAlertDialog(Context context, String message) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        ((TextView) dialog.findViewById(R.id.tv_wrongpin)).setText("NimbusKey Alert!");
        Button proceed = (Button) dialog.findViewById(R.id.btn_proceed);
        proceed.setBackground(context.getResources().getDrawable(R.drawable.btn_proceedblue, null));
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                ActivityChangeNumberConfirm.this.finishAffinity();
                System.exit(0);
            }
        });
        ((TextView) dialog.findViewById(R.id.tv_jioid)).setText(message);
        dialog.show();
    }

    @Override
    public void onResult(String authStatus, String result) throws UnsupportedEncodingException {

        if (result.length() == 0) {
            this.nextButton.setEnabled(true);
            showAlertDialog(this, "Something went wrong. Please check your network connection and try again.");
        } else if (authStatus.equalsIgnoreCase("success")) {
            try {
                // Malformed JSON or a missing key falls into the empty catch without any dialog.
                JSONObject json = new JSONObject(result);
                if (json.getString("status").equalsIgnoreCase("SUCCESS")) {
                    // The step decides how a SUCCESS body is read. If step matches none of the
                    // three values, the reply is ignored.
                    if (this.step.equalsIgnoreCase("authorize")) {
                        this.step = "authorizestatus";
                        new SecureIdRequester().validate(this, this);
                    } else if (this.step.equalsIgnoreCase("authorizestatus")) {
                        String validation = json.getJSONObject("data").getString("status");
                        // RUNNING asks again; each reply re-enters this method until the status
                        // changes.
                        if (validation.equalsIgnoreCase("RUNNING")) {
                            new SecureIdRequester().validate(this, this);
                        } else if (validation.equalsIgnoreCase("COMPLETE")) {
                            this.nextButton.setEnabled(true);
                            // Advanced before the request so its SUCCESS reply opens the success
                            // screen instead of being read as a validate result.
                            this.step = "changenumber";
                            new SecureIdRequester().changePhoneNumber(this, this);
                        } else {
                            // Any other status gives only a toast, and the button stays disabled.
                            Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
                        }
                    } else if (this.step.equalsIgnoreCase("changenumber")) {
                        this.nextButton.setEnabled(true);
                        Intent home = new Intent(this, ActivityChangeNumberAccountSuccess.class);
                        startActivity(home);
                        finish();
                    }
                } else {
                    // Every error reply re-enables the button before showing its dialog.
                    this.nextButton.setEnabled(true);
                    String error = json.getString("error");
                    if (error.equalsIgnoreCase("USER_REFUSED")) {
                        final Dialog dialog = new Dialog(this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.activity_adddevice_rejected);
                        ((Button) dialog.findViewById(R.id.btn_proceed)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                                ApiHelper api = new ApiHelper();
                                Intent backtoLogin = new Intent(ActivityChangeNumberConfirm.this, Splash_Screen.class);
                                ActivityChangeNumberConfirm.this.startActivity(backtoLogin);
                                ActivityChangeNumberConfirm.this.finish();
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
                                Intent backtoLogin = new Intent(ActivityChangeNumberConfirm.this, ActivityFaqHelp.class);
                                ActivityChangeNumberConfirm.this.startActivity(backtoLogin);
                            }
                        });
                        ((Button) dialog.findViewById(R.id.btn_proceed)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                                ApiHelper api = new ApiHelper();
                                Intent backtoLogin = new Intent(ActivityChangeNumberConfirm.this, Splash_Screen.class);
                                ActivityChangeNumberConfirm.this.startActivity(backtoLogin);
                                ActivityChangeNumberConfirm.this.finish();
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
                                Intent backtoLogin = new Intent(ActivityChangeNumberConfirm.this, Splash_Screen.class);
                                ActivityChangeNumberConfirm.this.startActivity(backtoLogin);
                                ActivityChangeNumberConfirm.this.finish();
                            }
                        });
                        ApiHelper api = new ApiHelper();
                        ((TextView) dialog.findViewById(R.id.tv_jioid)).setText("Please restart authentication process for adding new device");
                        dialog.show();
                    } else if (error.equalsIgnoreCase("DOCUMENT_UNUSABLE")) {
                        final Dialog dialog = new Dialog(this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.activity_wronge_image);
                        ((TextView) dialog.findViewById(R.id.tv_wrongpin)).setText("NimbusKey suspended!");
                        ((Button) dialog.findViewById(R.id.btn_proceed)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent backtoLogin = new Intent(ActivityChangeNumberConfirm.this, Splash_Screen.class);
                                ActivityChangeNumberConfirm.this.startActivity(backtoLogin);
                                ActivityChangeNumberConfirm.this.finish();
                            }
                        });
                        // Unlike the error dialogs before the change, this message names the
                        // current number under mobileNumberKey.
                        ApiHelper api = new ApiHelper();
                        ((TextView) dialog.findViewById(R.id.tv_jioid)).setText("NimbusKey account for " + api.getStoredPreference(this, ApiHelper.mobileNumberKey) + " is suspended now. Please try again later.");
                        dialog.show();
                    } else {
                        // Unrecognised error codes are shown verbatim.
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
                                Intent backtoLogin = new Intent(ActivityChangeNumberConfirm.this, Splash_Screen.class);
                                ActivityChangeNumberConfirm.this.startActivity(backtoLogin);
                                ActivityChangeNumberConfirm.this.finish();
                            }
                        });
                        ApiHelper api = new ApiHelper();
                        ((TextView) dialog.findViewById(R.id.tv_jioid)).setText(error);
                        dialog.show();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changenumber_confirm);
        this.titleView = (TextView) this.findViewById(R.id.tv_title);
        this.termsView = (TextView) this.findViewById(R.id.tv_terms);
        this.termsView.setPaintFlags(this.termsView.getPaintFlags() | 8);
        // The title shows the new number that the entry screen saved under changeMobileNumberKey.
        this.titleView.setText(Html.fromHtml("<font color=#224797>NimbusKey is ready </font> <font color=#000000>to be changed to " + new ApiHelper().getStoredPreference(this, ApiHelper.changeMobileNumberKey) + " </font>"));
        this.nextButton = (Button) this.findViewById(R.id.bt_next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network is checked before anything else, so without a connection the button
                // stays enabled and only the force-exit dialog appears.
                if (NetworkUtils.isNetworkAvailable(ActivityChangeNumberConfirm.this)) {
                    // Disabled to block a duplicate authorise while the three-step exchange runs.
                    ActivityChangeNumberConfirm.this.nextButton.setEnabled(false);
                    // Set before the request so the first reply is handled as the authorise
                    // response.
                    ActivityChangeNumberConfirm.this.step = "authorize";
                    ApiHelper.currentFlow = "ChangeNumber";
                    new SecureIdRequester().authorise(ActivityChangeNumberConfirm.this, ActivityChangeNumberConfirm.this);
                    return;
                }
                ApiHelper.showForceExitDialog(ActivityChangeNumberConfirm.this);
            }
        });
    }
}
