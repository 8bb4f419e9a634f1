/*
 * Collects a name, an email address and a comment, checks them as the user types, and submits them
 * with a stored token through SecureIdRequester. The server reply comes back in onResult. Each
 * field has a FieldTextWatcher that runs after every edit and picks the validate method for that
 * field by the view's id. Each validate method shows or hides its own error label and works out
 * again whether the submit button is enabled and which background it shows. The "from" extra read
 * in onCreate is kept in source and passed on to ActivityFeedbackSubmitted after a successful
 * submit.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;
import com.galsavik.secureid.api.NetworkUtils;
import com.galsavik.secureid.api.SecureIdRequester;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * The activity is its own Callback: it passes itself as the listener to sendFeedback, so the
 * server reply arrives in onResult below.
 */
public class ActivityFeedback extends AppCompatActivity implements Callback {
  ImageView backButton;
  public Button nextButton;
  private static boolean isValidEmail(String email) {
    return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
  }

  public TextView nameError;
  public TextView emailError;
  public TextView commentError;
  public AutoCompleteTextView emailField;
  public AutoCompleteTextView nameField;
  public AutoCompleteTextView commentField;

  Bundle extras;
  /**
   * Holds the "from" extra. It stays null when the intent has no extras or no such key, and that
   * null decides whether "from" is passed on after a successful submit.
   */
  String source;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_feedback);

    nameError = (TextView) findViewById(R.id.nameerror);
    emailError = (TextView) findViewById(R.id.emailerror);
    commentError = (TextView) findViewById(R.id.commenterror);
    nameField = (AutoCompleteTextView) findViewById(R.id.name);

    backButton = (ImageView) findViewById(R.id.btn_back);
    backButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        });

    emailField = (AutoCompleteTextView) findViewById(R.id.email);
    commentField = (AutoCompleteTextView) findViewById(R.id.comment);

    // Every validate method reads all three fields and also sets nextButton, which is only
    // assigned further down in onCreate. So these watchers rely on no text change happening before
    // that assignment.
    nameField.addTextChangedListener(new ActivityFeedback.FieldTextWatcher(nameField));
    emailField.addTextChangedListener(new ActivityFeedback.FieldTextWatcher(emailField));
    commentField.addTextChangedListener(new ActivityFeedback.FieldTextWatcher(commentField));

    // getExtras returns null when the intent carries no extras, hence the check before reading
    // "from".
    extras = getIntent().getExtras();
    if (extras != null) {
      source = extras.getString("from");
    }

    nextButton = (Button) findViewById(R.id.bt_next);
    nextButton.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // The click does nothing while any field is empty. This test uses untrimmed lengths,
            // so whitespace-only text passes it, but the validators trim the name and comment and
            // disable the button in that case.
            if (nameField.getText().toString().length() == 0
                || emailField.getText().toString().length() == 0
                || commentField.getText().toString().length() == 0) {

            } else {
              // The network is checked before the token is read or a request is built. The token
              // comes from ApiHelper's stored preference under TOKEN_KEY, and the texts are passed
              // in the order comment, email, name.
              if (NetworkUtils.isNetworkAvailable(ActivityFeedback.this)) {
                String tokenValue =
                    new ApiHelper().getPreference(ActivityFeedback.this, ApiHelper.TOKEN_KEY);
                new SecureIdRequester()
                    .sendFeedback(
                        ActivityFeedback.this,
                        tokenValue,
                        commentField.getText().toString(),
                        emailField.getText().toString(),
                        nameField.getText().toString(),
                        ActivityFeedback.this);
              } else {
                // With no network no request is sent; only ApiHelper's network error dialog is
                // shown.
                ApiHelper.showNetworkErrorDialog(ActivityFeedback.this);
              }
            }
          }
        });
  }

  /**
   * Keeps the view it was created for, so one class can serve all three fields. Only
   * afterTextChanged does any work, and it runs once the edit has been applied, so the validators
   * read the new text.
   */
  private class FieldTextWatcher implements TextWatcher {

    private View view;

    private FieldTextWatcher(View view) {
      this.view = view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable editable) {
      // Ids other than the three field ids fall through to default and change nothing.
      switch (view.getId()) {
        case R.id.name:
          validateName();
          break;

        case R.id.email:
          validateEmail();
          break;
        case R.id.comment:
          validateComment();
          break;
        default:
          break;
      }
    }
  }

  private boolean validateName() {
    if (nameField.getText().toString().trim().isEmpty()) {
      nameError.setVisibility(View.VISIBLE);
      focusView(nameField);
      if (nameField.getText().toString().trim().length() == 0
          || isValidEmail(emailField.getText().toString()) == false
          || emailField.getText().toString().length() == 0
          || commentField.getText().toString().trim().length() == 0) {
        nextButton.setEnabled(false);
        nextButton.setBackgroundResource(R.drawable.btn_submitfeedbackgrey);
      } else {
        nextButton.setEnabled(true);
        nextButton.setBackgroundResource(R.drawable.btn_submitfeedback);
      }
      return false;
    } else {
      nameError.setVisibility(View.GONE);
      if (nameField.getText().toString().trim().length() == 0
          || isValidEmail(emailField.getText().toString()) == false
          || emailField.getText().toString().length() == 0
          || commentField.getText().toString().trim().length() == 0) {
        nextButton.setEnabled(false);
        nextButton.setBackgroundResource(R.drawable.btn_submitfeedbackgrey);
      } else {
        nextButton.setEnabled(true);
        nextButton.setBackgroundResource(R.drawable.btn_submitfeedback);
      }
    }
    return true;
  }

  /**
   * Trims the email before the check, then shows or hides emailError. In the valid branch the
   * email has already passed the pattern, so only non-empty raw lengths of the three fields decide
   * whether the button is enabled.
   */
  private boolean validateEmail() {
    String email = emailField.getText().toString().trim();

    if (email.isEmpty() || !isValidEmail(email)) {
      emailError.setVisibility(View.VISIBLE);
      focusView(emailField);
      if (nameField.getText().toString().length() == 0
          || isValidEmail(emailField.getText().toString()) == false
          || emailField.getText().toString().length() == 0
          || commentField.getText().toString().length() == 0) {
        nextButton.setEnabled(false);
        nextButton.setBackgroundResource(R.drawable.btn_submitfeedbackgrey);
      } else {
        nextButton.setEnabled(true);
        nextButton.setBackgroundResource(R.drawable.btn_submitfeedback);
      }
      return false;
    } else {
      emailError.setVisibility(View.GONE);
      if (nameField.getText().toString().length() == 0
          || emailField.getText().toString().length() == 0
          || commentField.getText().toString().length() == 0) {
        nextButton.setEnabled(false);
        nextButton.setBackgroundResource(R.drawable.btn_submitfeedbackgrey);
      } else {
        nextButton.setEnabled(true);
        nextButton.setBackgroundResource(R.drawable.btn_submitfeedback);
      }
    }

    return true;
  }

  /**
   * Works like validateName, but for the comment field: its own error label and focus, and the
   * same rule for the button.
   */
  private boolean validateComment() {
    if (commentField.getText().toString().trim().isEmpty()) {
      commentError.setVisibility(View.VISIBLE);
      focusView(commentField);
      if (nameField.getText().toString().trim().length() == 0
          || isValidEmail(emailField.getText().toString()) == false
          || emailField.getText().toString().length() == 0
          || commentField.getText().toString().trim().length() == 0) {
        nextButton.setEnabled(false);
        nextButton.setBackgroundResource(R.drawable.btn_submitfeedbackgrey);
      } else {
        nextButton.setEnabled(true);
        nextButton.setBackgroundResource(R.drawable.btn_submitfeedback);
      }
      return false;
    } else {
      commentError.setVisibility(View.GONE);
      if (nameField.getText().toString().trim().length() == 0
          || isValidEmail(emailField.getText().toString()) == false
          || emailField.getText().toString().length() == 0
          || commentField.getText().toString().trim().length() == 0) {
        nextButton.setEnabled(false);
        nextButton.setBackgroundResource(R.drawable.btn_submitfeedbackgrey);
      } else {
        nextButton.setEnabled(true);
        nextButton.setBackgroundResource(R.drawable.btn_submitfeedback);
      }
    }
    return true;
  }

  /**
   * Sets the soft input mode to keep the keyboard visible only when the view actually took focus.
   * Because the validators call this on every edit that leaves a field invalid, focus moves to the
   * field that failed.
   */
  private void focusView(View view) {
    if (view.requestFocus()) {
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
  }

  /**
   * Shows a dialog with no title that cannot be cancelled, with a fixed heading and the given
   * message. Its only way out is the button, which closes the dialog, finishes every activity in
   * the task and then ends the process. So every error result from onResult closes the app.
   */
  public void showAlertDialog(Context context, String message) {
    final Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.activity_wronge_image);

    TextView heading = (TextView) dialog.findViewById(R.id.tv_wrongpin);
    heading.setText("Acme KeyGuard Alert!");
    Button okBt = (Button) dialog.findViewById(R.id.btn_proceed);
    okBt.setBackground(context.getResources().getDrawable(R.drawable.btn_proceedblue, null));
    okBt.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            dialog.cancel();
            finishAffinity();
            System.exit(0);
          }
        });

    TextView jio_id = (TextView) dialog.findViewById(R.id.tv_jioid);
    jio_id.setText(message);
    dialog.show();
  }

  @Override
  public void onResult(String result, String jsonString) throws UnsupportedEncodingException {

    if (result.equalsIgnoreCase("error")) {
      if (jsonString.contains("SSLException")) {
        showAlertDialog(
            this,
            "Something went wrong. Please check your network connection and try" + " again.");
      } else if (jsonString.contains("UnknownHostException")) {
        showAlertDialog(
            this,
            "Something went wrong. Please check your network connection and try" + " again.");
      } else {
        showAlertDialog(this, jsonString);
      }
    } else if (result.equalsIgnoreCase("success")) {
      try {
        // Example: {"status":"success","data":{"message":"ok"}} reaches the navigation below,
        // because both comparisons ignore case; a missing "data" object throws and lands in the
        // catch block.
        JSONObject object = new JSONObject(jsonString);

        String status = object.getString("status");
        if (status.equalsIgnoreCase("SUCCESS")) {
          JSONObject subobj = object.getJSONObject("data");
          String status2 = subobj.getString("message");
          if (status2.equalsIgnoreCase("OK")) {
            // Passing source on lets the next screen's button choose between opening Splash_Screen
            // and simply closing. finish() removes the form from the back stack.
            if (source != null) {
              Intent intent = new Intent(this, ActivityFeedbackSubmitted.class);
              intent.putExtra("from", source);
              startActivity(intent);
              finish();
            } else {
              Intent intent = new Intent(this, ActivityFeedbackSubmitted.class);

              startActivity(intent);
              finish();
            }
          }
        }
      } catch (Exception e) {

      }
    }
  }
}
