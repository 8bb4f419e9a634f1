/*
 * Collects a new six-digit PIN twice on one screen, checks that both entries match, and has a
 * SmartIdService validate it before opening Onboarding_JSID_Confirmed with both PINs as extras.
 * onCreate wires the views. The re-entry field stays disabled until the first field holds six
 * characters. Text watchers, keyboard actions and the Next button all lead to validatePin once the
 * two entries match. validatePin initialises the service and validates inside the init callback,
 * and the validating flag makes overlapping triggers start only one run. Separately, onResult
 * handles a server reply through the Callback interface: it deletes the pending request file and
 * then moves on, goes back to Splash_Screen, or shows an alert.
 */
package com.galsavik.secureid;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;
import com.galsavik.secureid.api.NetworkUtils;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.inter.InitServiceListener;
import ee.talrolor.smartid.inter.ValidatePinListener;
import ee.talrolor.smartid.tse.dto.PinInfo;
import ee.talrolor.smartid.tse.dto.PinValidationError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ValidatePinResp;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field below is assigned in onCreate and is null before it, so the other methods
 * depend on onCreate having run.
 */
public class Onboarding_Create_6DigitPin extends IdleTimeoutActivity implements Callback {
    private SmartIdService smartIdService;
    /**
     * Mirrors pinEntryView's text and is refreshed by its watcher on every change; the visibility
     * toggle writes it back into the field after switching input type.
     */
    public String pinText;
    /**
     * True while the first PIN field shows plain digits; it starts false in onCreate and only the
     * visibility toggle flips it.
     */
    Boolean pinVisible;
    private PinEntryEditText pinEntryView;
    private PinEntryEditText rePinEntryView;
    /**
     * greenTickView shows either the tickgreen or the redcross drawable depending on whether the
     * re-entry matches; messageIconView is the brief icon shown after a rejected PIN.
     */
    ImageView greenTickView,visibilityToggleView,messageIconView;
    TextView pinErrorView,reEnterErrorView,rePinLabelView;
    Button nextButton;
    /**
     * Holds the first PIN from the "Pin1" extra; it stays "" when the intent has no extras and is
     * forwarded as-is to the next screen.
     */
    String firstPin="";
    String lastError;
    /**
     * Set when a validation starts and cleared on every failure path, so the re-entry watcher, the
     * Next button and the Done key cannot start overlapping runs; it stays set on success because
     * the activity finishes.
     */
    boolean validating=false;

    /**
     * Validates pin2, the new PIN, with the service and, if it is accepted, hands both PINs to the
     * confirmation screen. validatePins is only called from onInitServiceSuccess, so validation
     * never runs before initialisation succeeds. A call made while another is in progress returns
     * at once.
     */
    public void validatePin(String pin1,String pin2) {
        if(validating){
            return;
        }
        validating=true;
        // The service is fetched and initialised again on each call rather than kept from an
        // earlier run.
        smartIdService = SmartIdService.getInstance(this);
        smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
            @Override
            public void onInitServiceSuccess(String message, SmartIdError[] smartIdErrors) {

                ArrayList<PinInfo> pinEntries = new ArrayList<>();
                // A single entry labelled "pin" carries the new PIN; the list form lets the
                // service check several PINs in one request.
                PinInfo pinInfo = new PinInfo("pin", pin2);
                pinEntries.add(pinInfo);
                smartIdService.validatePins(ApiHelper.appName, pinEntries, new ValidatePinListener() {
                    @Override
                    public void onValidatePinSuccess(String message, ValidatePinResp data) {
                        ArrayList<PinValidationError> errors = data.getErrors(); // Empty if PIN is valid
                        if(errors.size()==0){
                            // Accepted: the confirmation screen receives the first PIN and the
                            // re-entered text, which equals pin2 because validation only starts
                            // once the two fields match.
                            Intent intent1=new Intent(Onboarding_Create_6DigitPin.this,Onboarding_JSID_Confirmed.class);
                            intent1.putExtra("Pin1",pin1);
                            intent1.putExtra("Pin2",rePinEntryView.getText().toString());
                            startActivity(intent1);
                            finish();
                        }
                        else{
                            String error = errors.get(0).getErrorMessage();
                            // Rejected: unlock so the user can retry, then empty both fields.
                            // Clearing fires the text watchers, which show "can’t be blank"
                            // errors, so both error views are hidden after the clears, not before.
                            validating=false;
                            pinEntryView.setText("");
                            rePinEntryView.setText("");
                            pinErrorView.setVisibility(View.INVISIBLE);
                            reEnterErrorView.setVisibility(View.INVISIBLE);
                            // The five-second icon is the only feedback given for a rejected PIN
                            // on this path.
                            showMessageBriefly();
                        }
                    }

                    @Override
                    public void onValidatePinFailed(String message, SmartIdError smartIdError) {
                        validating=false;
                        // String.valueOf turns a null message into the text "null", so err itself
                        // is never null and length() cannot throw here.
                        String err=String.valueOf(smartIdError.getMessage());
                        if(err.length()!=0){
                            ApiHelper.showAlertDialog(Onboarding_Create_6DigitPin.this,err);
                        }
                        else {
                            ApiHelper.showAlertDialog(Onboarding_Create_6DigitPin.this, smartIdError.getMessage());
                        }
                    }
                });
            }

            @Override
            public void onInitServiceFailed(String message, SmartIdError smartIdError) {
                // Logs at verbose level under the tag "failure", keeps the error text in
                // lastError, and unlocks validating before showing the alert.
                Log.v("failure",message);
                validating=false;
                lastError = "error :" + smartIdError;
                String err=String.valueOf(smartIdError.getMessage());
                if(err.length()!=0){
                    ApiHelper.showAlertDialog(Onboarding_Create_6DigitPin.this,err);
                }
                else {
                    ApiHelper.showAlertDialog(Onboarding_Create_6DigitPin.this, smartIdError.getMessage());
                }
            }
        });
    }
    /**
     * Shows a modal, non-cancellable alert built from activity_wronge_image with the given
     * message. Its only button closes every activity in the task with finishAffinity and then ends
     * the process with System.exit, so after this alert the user must restart the app.
     */
    public void showAlertDialog(Context context, String message) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        final TextView title=(TextView)dialog.findViewById(R.id.tv_wrongpin);
        title.setText("Jio SecureID Alert!");
        Button btn_retry = (Button) dialog.findViewById(R.id.btn_proceed);
        Drawable drawable = context.getResources().getDrawable(R.drawable.btn_proceedblue, null);
        btn_retry.setBackground(drawable);
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                finishAffinity();
                System.exit(0);
            }
        });
        final ApiHelper apiHelper=new ApiHelper();
        TextView reason = (TextView) dialog.findViewById(R.id.tv_jioid);
        reason.setText(message);
        dialog.show();
    }
    /**
     * Shows the message icon above its siblings and hides it after 5000 ms through a Handler bound
     * to the calling thread's looper. Each call posts its own hide: calls at 0 s and 3 s both show
     * the icon, but the first hide fires at 5 s, so the second showing lasts only 2 s.
     */
    public void showMessageBriefly(){
        messageIconView.setVisibility(View.VISIBLE);
        messageIconView.bringToFront();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                messageIconView.setVisibility(View.GONE);
            }
        }, 5000);
    }

    // Handles the server response for a submitted request
    @Override
    public void onResult(String resultType, String response) throws UnsupportedEncodingException {
        // The pending request file at ApiHelper.pendingRequestData is deleted first, whatever the
        // outcome, so it is gone before any alert or screen change.
        final ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(ApiHelper.pendingRequestData);
        if(mypath.exists()) mypath.delete();
        // An empty body is treated like a network failure and gets the alert that closes the app.
        if(response.length()==0){
            showAlertDialog(Onboarding_Create_6DigitPin.this,"Something went wrong. Please check your network connection and try again.");
        }
        else {
            // For resultType "success" the body must be JSON with a "status" field. Status SUCCESS
            // with data.message "OK", in any letter case, opens the confirmation screen. SUCCESS
            // with any other message does nothing visible.
            if (resultType.equalsIgnoreCase("success")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("status").equalsIgnoreCase("SUCCESS")) {
                        String data=jsonObject.getJSONObject("data").getString("message");
                        if(data.equalsIgnoreCase("OK")){
                            Intent intent1 = new Intent(Onboarding_Create_6DigitPin.this, Onboarding_JSID_Confirmed.class);
                            startActivity(intent1);
                            finish();
                        }
                    } else {
                        // Any other status puts the "error" field into a non-cancellable dialog
                        // whose button returns to Splash_Screen instead of closing the app.
                        String error=jsonObject.getString("error");
                        final Dialog dialog = new Dialog(Onboarding_Create_6DigitPin.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.activity_wronge_image);
                        final TextView title=(TextView)dialog.findViewById(R.id.tv_wrongpin);
                        title.setText("Jio SecureID Alert!");
                        Button btn_retry = (Button) dialog.findViewById(R.id.btn_proceed);
                        Drawable drawable = getResources().getDrawable(R.drawable.btn_proceedblue, null);
                        btn_retry.setBackground(drawable);
                        btn_retry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                                Intent intent=new Intent(Onboarding_Create_6DigitPin.this,Splash_Screen.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        final ApiHelper apiHelper=new ApiHelper();
                        TextView reason = (TextView) dialog.findViewById(R.id.tv_jioid);
                        reason.setText(error);
                        dialog.show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing "status", "data", "message" or "error" key lands
                    // here and shows the generic alert that closes the app.
                    e.printStackTrace();
                    showAlertDialog(Onboarding_Create_6DigitPin.this,"Something went wrong. Please check your network connection and try again.");
                }
            } else {
                // Non-success bodies are searched as plain text: those naming SSLException or
                // UnknownHostException get the generic network message, and any other body is
                // shown verbatim.
                if (response.contains("SSLException")) {
                    showAlertDialog(Onboarding_Create_6DigitPin.this,"Something went wrong. Please check your network connection and try again.");
                } else if (response.contains("UnknownHostException")) {
                    showAlertDialog(Onboarding_Create_6DigitPin.this,"Something went wrong. Please check your network connection and try again.");
                } else {
                    showAlertDialog(Onboarding_Create_6DigitPin.this, response);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for the soft keyboard to be visible when the window opens, so the focused first PIN
        // field can be typed into at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setContentView(R.layout.activity_create_6_digit_pin);
        messageIconView=(ImageView)findViewById(R.id.iv_msg);
        reEnterErrorView=(TextView)findViewById(R.id.moberror);
        pinErrorView=(TextView)findViewById(R.id.moberror1);
        rePinLabelView=(TextView)findViewById(R.id.tv_renterpin);
        visibilityToggleView=(ImageView)findViewById(R.id.iv_visible);
        pinVisible=false;
        visibilityToggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle acts only when the first field is empty or holds six characters, the
                // same lengths at which the watcher shows the icon; taps at other lengths do
                // nothing.
                if(!pinVisible && (pinEntryView.getText().length()==6 || pinEntryView.getText().length()==0)){
                    // Plain number input shows the digits, and the password variation in the other
                    // branch masks them. setText(pinText) re-applies the current text under the
                    // new type and fires the watcher, which at six characters moves focus to the
                    // re-entry field.
                    pinEntryView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    pinEntryView.setText(pinText);
                    pinVisible=true;
                    visibilityToggleView.setBackground(getDrawable(R.drawable.ic_baseline_visibility_off_24));
                }
                else if(pinVisible && (pinEntryView.getText().length()==6 || pinEntryView.getText().length()==0)){
                    pinEntryView.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD| InputType.TYPE_CLASS_NUMBER);
                    pinEntryView.setText(pinText);
                    pinVisible=false;
                    visibilityToggleView.setBackground(getDrawable(R.drawable.ic_baseline_remove_red_eye_24));
                }
            }
        });

        // Builds a custom toast from custom_toast with the msg_pin1verified background, pinned to
        // the top at full width; it is shown each time onCreate runs.
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_layout));
        LinearLayout ll = layout.findViewById(R.id.ll_msg);
        Drawable drawable = getResources().getDrawable(R.drawable.msg_pin1verified, null);
        ll.setBackground(drawable);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();

        nextButton=(Button) findViewById(R.id.bt_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Proceeds only when both fields hold exactly six characters and are equal.
                // Otherwise the else-if chain reports the first problem in this order: first field
                // blank, first field short, re-entry blank, re-entry short, mismatch. Example:
                // "123456" with "1234" reaches the fourth branch and shows the "less than 6
                // digits" error under the re-entry field.
                if(pinEntryView.getText().toString().length()!=0 && pinEntryView.getText().toString().length()==6 && rePinEntryView.getText().toString().length()!=0 && rePinEntryView.getText().toString().length() ==6 && pinEntryView.getText().toString().equalsIgnoreCase(rePinEntryView.getText().toString())){
                    reEnterErrorView.setVisibility(View.INVISIBLE);
                    pinErrorView.setVisibility(View.INVISIBLE);
                    // Connectivity is checked before validating; with no network, ApiHelper's
                    // force-exit dialog is shown instead.
                    boolean isConnected = NetworkUtils.isNetworkAvailable(Onboarding_Create_6DigitPin.this);
                    if (isConnected) {
                        if(pinEntryView.getText().toString().length()!=0){
                            validatePin(firstPin,pinEntryView.getText().toString());
                        }
                    } else {
                        ApiHelper.showForceExitDialog(Onboarding_Create_6DigitPin.this);
                    }
                }
                else if(pinEntryView.getText().toString().length()==0){
                    pinErrorView.setVisibility(View.VISIBLE);
                    pinErrorView.setText("PIN 2 can’t be blank");
                    reEnterErrorView.setVisibility(View.INVISIBLE);
                }
                else if(pinEntryView.getText().toString().length()<6){
                    pinErrorView.setVisibility(View.VISIBLE);
                    pinErrorView.setText("PIN 2 can’t be less than 6 digits");
                    reEnterErrorView.setVisibility(View.INVISIBLE);
                }
                else if(rePinEntryView.getText().toString().length()==0){
                    pinErrorView.setVisibility(View.INVISIBLE);
                    reEnterErrorView.setVisibility(View.VISIBLE);
                    reEnterErrorView.setText("Re-enter PIN 2 can’t be blank");
                }
                else if(rePinEntryView.getText().toString().length()<6){
                    pinErrorView.setVisibility(View.INVISIBLE);
                    reEnterErrorView.setVisibility(View.VISIBLE);
                    reEnterErrorView.setText("Re-enter PIN 2 can’t be less than 6 digits");
                }
                else if(!pinEntryView.getText().toString().equalsIgnoreCase(rePinEntryView.getText().toString())){
                    // Mismatch: both fields are cleared and focus returns to the first field.
                    // Clearing runs both watchers, which leave blank errors visible. The error
                    // views are then reset and the mismatch text is written last, so it is the
                    // message that remains.
                    pinEntryView.setText("");
                    rePinEntryView.setText("");
                    pinErrorView.setVisibility(View.INVISIBLE);
                    reEnterErrorView.setVisibility(View.VISIBLE);
                    pinEntryView.requestFocus();
                    pinEntryView.setFocusableInTouchMode(true);
                    pinEntryView.setFocusable(true);
                    reEnterErrorView.setText("Re-entered PIN does not match");
                }

            }
        });
        // Reads the first PIN from the extras; without an extras bundle firstPin stays "".
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            firstPin = bundle.getString("Pin1");
        }
        greenTickView=(ImageView)findViewById(R.id.iv_greentick);
        // The click listeners above read pinEntryView and rePinEntryView only when tapped, which
        // is after onCreate returns, so assigning the fields here is early enough. The text
        // watchers below need these lookups done first.
        pinEntryView =(PinEntryEditText) findViewById(R.id.txt_pin_entry);
        pinEntryView.requestFocus();
        pinEntryView.setFocusableInTouchMode(true);
        pinEntryView.setFocusable(true);
        rePinEntryView = (PinEntryEditText) findViewById(R.id.txt_pin_entry1);
        // The re-entry field starts disabled with a grey label; the first field's watcher enables
        // it once six characters are typed.
        rePinEntryView.setEnabled(false);
        rePinLabelView.setTextColor(getResources().getColor(R.color.grey));
        pinEntryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every change, including the programmatic setText calls elsewhere in this
                // class.
                pinText=pinEntryView.getText().toString();
                // Six characters unlock the re-entry field and move focus to it; any other length
                // clears and disables it. Clearing the re-entry field fires its watcher, which
                // shows a blank error, so the error is hidden again right after.
                if(pinEntryView.getText().toString().length()==6){
                    rePinEntryView.setEnabled(true);
                    rePinEntryView.requestFocus();
                    reEnterErrorView.setVisibility(View.INVISIBLE);
                    rePinLabelView.setTextColor(getResources().getColor(R.color.colorblack));
                }
                else {
                    rePinEntryView.setText("");
                    rePinEntryView.setEnabled(false);
                    reEnterErrorView.setVisibility(View.INVISIBLE);
                    rePinLabelView.setTextColor(getResources().getColor(R.color.grey));
                }
                if(pinEntryView.getText().toString().length()!=0){
                    pinErrorView.setVisibility(View.INVISIBLE);
                }
                else {
                    pinErrorView.setVisibility(View.VISIBLE);
                    pinErrorView.setText("PIN 2 can’t be blank");
                }
                // Any length other than six clears the re-entry field. A match here therefore
                // needs the first field set to six characters while the re-entry still equals
                // them, as when the visibility toggle rewrites the same text.
                if(pinEntryView.getText().toString().length()!=0 && pinEntryView.getText().toString().length()==6 && pinEntryView.getText().toString().equalsIgnoreCase(rePinEntryView.getText().toString())){
                    greenTickView.setVisibility(View.VISIBLE);
                }

                else {
                    greenTickView.setVisibility(View.GONE);
                }
                // The visibility icon shows only at lengths 0 and 6, matching the lengths at which
                // the toggle acts.
                if(pinEntryView.getText().toString().length()==0 || pinEntryView.getText().toString().length()==6){
                    visibilityToggleView.setVisibility(View.VISIBLE);
                }
                else {
                    visibilityToggleView.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        pinEntryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Masking with IME_MASK_ACTION keeps only the action bits, so option flags packed
                // into the value do not stop a match with IME_ACTION_NEXT.
                actionId &= EditorInfo.IME_MASK_ACTION;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                        // Six characters move focus to the re-entry field; a blank or short first
                        // field makes the re-entry unfocusable and shows the matching error.
                        if(pinEntryView.getText().toString().length()!=0 && pinEntryView.getText().toString().length()==6){
                            rePinEntryView.requestFocus();
                            rePinEntryView.setFocusableInTouchMode(true);
                            rePinEntryView.setFocusable(true);
                        }
                        else if(pinEntryView.getText().toString().length()==0){
                            rePinEntryView.setFocusableInTouchMode(false);
                            rePinEntryView.setText("");
                            rePinEntryView.setFocusable(false);
                            pinErrorView.setVisibility(View.VISIBLE);
                            pinErrorView.setText("PIN 2 can’t be blank");
                            reEnterErrorView.setVisibility(View.INVISIBLE);
                        }
                        else if(pinEntryView.getText().toString().length()<6){
                            rePinEntryView.setFocusableInTouchMode(false);
                            rePinEntryView.setFocusable(false);
                            rePinEntryView.clearFocus();
                            pinErrorView.setVisibility(View.VISIBLE);
                            pinErrorView.setText("PIN 2 can’t be less than 6 digits");
                            reEnterErrorView.setVisibility(View.INVISIBLE);
                        }
                        break;
                }
                // Returning false leaves the keyboard's default handling of the action in place.
                return false;
            }
        });
        rePinEntryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                actionId &= EditorInfo.IME_MASK_ACTION;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        // Uses the same acceptance rule and error order as the Next button, minus
                        // its short-first-field branch. A first field under six characters has
                        // already had its re-entry cleared by the watcher, so such input reaches
                        // the re-entry blank branch.
                        if(pinEntryView.getText().toString().length()!=0 && pinEntryView.getText().toString().length()==6 && rePinEntryView.getText().toString().length()!=0 && rePinEntryView.getText().toString().length() ==6 && pinEntryView.getText().toString().equalsIgnoreCase(rePinEntryView.getText().toString())){
                            reEnterErrorView.setVisibility(View.INVISIBLE);
                            pinErrorView.setVisibility(View.INVISIBLE);
                            boolean isConnected = NetworkUtils.isNetworkAvailable(Onboarding_Create_6DigitPin.this);
                            if (isConnected) {
                                if(pinEntryView.getText().toString().length()!=0){
                                    validatePin(firstPin,pinEntryView.getText().toString());
                                }
                            } else {
                                ApiHelper.showForceExitDialog(Onboarding_Create_6DigitPin.this);
                            }
                        }
                        else if(pinEntryView.getText().toString().length()==0){
                            pinErrorView.setVisibility(View.VISIBLE);
                            pinErrorView.setText("PIN 2 can’t be blank");
                            reEnterErrorView.setVisibility(View.INVISIBLE);
                        }
                        else if(rePinEntryView.getText().toString().length()==0){
                            pinErrorView.setVisibility(View.INVISIBLE);
                            reEnterErrorView.setVisibility(View.VISIBLE);
                            reEnterErrorView.setText("Re-enter PIN 2 can’t be blank");
                        }
                        else if(rePinEntryView.getText().toString().length()<6){
                            pinErrorView.setVisibility(View.INVISIBLE);
                            reEnterErrorView.setVisibility(View.VISIBLE);
                            reEnterErrorView.setText("Re-enter PIN 2 can’t be less than 6 digits");
                        }
                        else if(!pinEntryView.getText().toString().equalsIgnoreCase(rePinEntryView.getText().toString())){
                            pinEntryView.setText("");
                            rePinEntryView.setText("");
                            pinErrorView.setVisibility(View.INVISIBLE);
                            reEnterErrorView.setVisibility(View.VISIBLE);
                            pinEntryView.requestFocus();
                            pinEntryView.setFocusableInTouchMode(true);
                            pinEntryView.setFocusable(true);
                            reEnterErrorView.setText("Re-entered PIN does not match");
                        }
                        break;
                }
                return false;
            }
        });
        rePinEntryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Six matching characters show the green tick and start validation at once, so
                // typing the last digit is enough. A later Next or Done tap then returns early
                // from validatePin while validating is set. No connectivity check runs on this
                // path.
                if(rePinEntryView.getText().toString().length()!=0 && rePinEntryView.getText().toString().length()==6 && rePinEntryView.getText().toString().equalsIgnoreCase(pinEntryView.getText().toString())){
                    greenTickView.setVisibility(View.VISIBLE);
                    reEnterErrorView.setVisibility(View.INVISIBLE);
                    greenTickView.setBackground(getResources().getDrawable(R.drawable.tickgreen));
                    validatePin(firstPin,pinEntryView.getText().toString());
                }
                else if(rePinEntryView.getText().toString().length()!=0 && rePinEntryView.getText().toString().length()==6 && !rePinEntryView.getText().toString().equalsIgnoreCase(pinEntryView.getText().toString())){
                    greenTickView.setVisibility(View.VISIBLE);
                    greenTickView.setBackground(getResources().getDrawable(R.drawable.redcross));
                    reEnterErrorView.setVisibility(View.VISIBLE);
                    reEnterErrorView.setText("Re-entered PIN does not match");
                }
                else {
                    // Below six characters the tick is hidden. An empty field shows the blank
                    // error, which is also what the programmatic clears elsewhere in this class
                    // trigger.
                    if(rePinEntryView.getText().toString().length()!=0){
                        reEnterErrorView.setVisibility(View.INVISIBLE);
                    }
                    else {
                        reEnterErrorView.setVisibility(View.VISIBLE);
                        reEnterErrorView.setText("Re-enter PIN 2 can’t be blank");
                    }
                    greenTickView.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
