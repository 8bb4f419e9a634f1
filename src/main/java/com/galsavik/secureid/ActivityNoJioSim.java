/*
 * Screen for either account recovery or account creation, chosen by the "Recovery" extra. When
 * that extra equals "Recovery" (in any case), the heading and body texts speak of recovery and the
 * next button opens ActivityRecoverDevice; otherwise they speak of creating an account and the
 * button opens Onboarding_Enter_Mobile. In both cases the mode is passed on as the "Recovery"
 * extra. Two helpers request READ_SMS and RECEIVE_SMS with request code 101.
 * onRequestPermissionsResult runs the helper for the device's API level again and moves on the
 * same way as the next button once that helper returns true. The back key always goes to
 * Onboarding_Create_Account.
 */
package com.galsavik.secureid;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class ActivityNoJioSim extends IdleTimeoutActivity {

  /**
   * Returns true only when both SMS permissions were already granted at the time of the call. On
   * API 23 and above, each missing permission starts its own request with code 101 and makes the
   * result false. Example: READ_SMS granted and RECEIVE_SMS not gives one request and false. Below
   * API 23, where permissions are granted at install time, the method returns true.
   */
  public Boolean requestSmsPermissions() {
    Boolean isReadSmsPermissionGranted = true;
    Boolean isRecieveSmsPermissionGranted = true;
    if (Build.VERSION.SDK_INT >= 23) {
      if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
        isReadSmsPermissionGranted = false;
        // Both permissions are requested with code 101, the only code that
        // onRequestPermissionsResult acts on.
        requestPermissions(new String[] {Manifest.permission.READ_SMS}, 101);
      } else {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
            != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_SMS}, 101);
          isReadSmsPermissionGranted = false;
        }
      }
    }

    if (Build.VERSION.SDK_INT >= 23) {
      if (checkSelfPermission(Manifest.permission.RECEIVE_SMS)
          != PackageManager.PERMISSION_GRANTED) {
        isRecieveSmsPermissionGranted = false;
        requestPermissions(new String[] {Manifest.permission.RECEIVE_SMS}, 101);
      } else {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
            != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(
              this, new String[] {Manifest.permission.RECEIVE_SMS}, 101);
          isRecieveSmsPermissionGranted = false;
        }
      }
    } else {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
          != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECEIVE_SMS}, 101);
      }
    }

    return (isReadSmsPermissionGranted && isRecieveSmsPermissionGranted);
  }

  /**
   * Variant for devices below API 23. It checks each permission and also asks
   * shouldShowRequestPermissionRationale. It requests a missing permission only when no rationale
   * is due, and returns false for each permission it requests.
   */
  public Boolean requestSmsPermissionsLegacy() {
    Boolean isReadSmsPermissionGranted = true;
    Boolean isRecieveSmsPermissionGranted = true;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
            != PackageManager.PERMISSION_GRANTED
        && !ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.READ_SMS)) {
      isReadSmsPermissionGranted = false;
      ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_SMS}, 101);
    }

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
            != PackageManager.PERMISSION_GRANTED
        && !ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.RECEIVE_SMS)) {
      isRecieveSmsPermissionGranted = false;
      ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECEIVE_SMS}, 101);
    }
    return (isReadSmsPermissionGranted && isRecieveSmsPermissionGranted);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only code 101 is handled, and only grantResults[0] is read, because each request above
    // carries a single permission. An empty result array, as when the request is interrupted, does
    // nothing.
    if (requestCode == 101) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (Build.VERSION.SDK_INT >= 23) {
          // Running the helper again checks both permissions as they are now. If the other one is
          // still missing, the helper requests it and returns false, so moving on waits for the
          // next callback. Example: the user grants READ_SMS, the helper requests RECEIVE_SMS and
          // returns false; once that is granted, the next callback gets true and the screen moves
          // on.
          if (requestSmsPermissions()) {
            if (recoveryMode.equalsIgnoreCase("Recovery")) {
              Intent intent = new Intent(ActivityNoJioSim.this, ActivityRecoverDevice.class);
              intent.putExtra("Recovery", recoveryMode);
              startActivity(intent);
              finish();
            } else {
              Intent intent = new Intent(ActivityNoJioSim.this, Onboarding_Enter_Mobile.class);
              intent.putExtra("Recovery", recoveryMode);
              startActivity(intent);
              finish();
            }
          }

        } else {
          if (requestSmsPermissionsLegacy()) {
            if (recoveryMode.equalsIgnoreCase("Recovery")) {
              Intent intent = new Intent(ActivityNoJioSim.this, ActivityRecoverDevice.class);
              intent.putExtra("Recovery", recoveryMode);
              startActivity(intent);
              finish();
            } else {
              Intent intent = new Intent(ActivityNoJioSim.this, Onboarding_Enter_Mobile.class);
              intent.putExtra("Recovery", recoveryMode);
              startActivity(intent);
              finish();
            }
          }
        }
      }
    }
  }

  /**
   * Defaults to "" so the comparisons with "Recovery" pick the creation flow when the intent has
   * no extras.
   */
  String recoveryMode = "";

  /**
   * Back always leads to Onboarding_Create_Account and closes this screen, whatever the mode.
   */
  @Override
  public void onBackPressed() {
    Intent intent = new Intent(ActivityNoJioSim.this, Onboarding_Create_Account.class);
    startActivity(intent);
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_number_no_jio_sim);
    TextView noJioSimText = (TextView) findViewById(R.id.nojiosim);
    TextView heading = (TextView) findViewById(R.id.tv_title);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // The value "Recovery", in any case, selects the recovery texts; any other value selects the
      // creation texts.
      recoveryMode = extras.getString("Recovery");

      if (recoveryMode.equalsIgnoreCase("Recovery")) {
        // Html.fromHtml turns the font tags into styled text, so the heading is drawn in two
        // colours.
        noJioSimText.setText(Html.fromHtml(getString(R.string.recover2)));
        heading.setText(
            Html.fromHtml(
                "<font color=#224797>Select your Acme KeyGuard number </font> <font"
                    + " color=#000000>to recover your account</font>"));
      } else {
        heading.setText(
            Html.fromHtml(
                "<font color=#224797>Select mobile number</font> <font color=#000000>for creation"
                    + " of Acme KeyGuard account</font>"));
        noJioSimText.setText(Html.fromHtml(getString(R.string.any_text)));
      }
    } else {
      // With no extras the creation texts are used and recoveryMode stays "".
      heading.setText(
          Html.fromHtml(
              "<font color=#224797>Select mobile number</font> <font color=#000000>for creation"
                  + " of Acme KeyGuard account</font>"));
      noJioSimText.setText(Html.fromHtml(getString(R.string.any_text)));
    }

    ((Button) findViewById(R.id.bt_next))
        .setOnClickListener(
            new View.OnClickListener() {

              @Override
              public void onClick(View v) {

                // Same routing as in onRequestPermissionsResult. The mode is passed on so the next
                // screen knows the flow, and finish() removes this screen from the back stack.
                if (recoveryMode.equalsIgnoreCase("Recovery")) {
                  Intent intent = new Intent(ActivityNoJioSim.this, ActivityRecoverDevice.class);
                  intent.putExtra("Recovery", recoveryMode);
                  startActivity(intent);
                  finish();
                } else {
                  Intent intent =
                      new Intent(ActivityNoJioSim.this, Onboarding_Enter_Mobile.class);
                  intent.putExtra("Recovery", recoveryMode);
                  startActivity(intent);
                  finish();
                }
              }
            });
  }
}
