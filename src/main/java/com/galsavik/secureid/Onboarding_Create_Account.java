/*
 * Runs the entry screen of onboarding. It clears the session state and the shared cookie store,
 * then offers login or account creation. Account creation needs a network and the READ_PHONE_STATE
 * permission. When the permission is missing, the check methods request it with code 101 and
 * return false, and onRequestPermissionsResult resumes the move to the mobile-number screen once
 * it is granted. Back asks for confirmation before the whole app exits.
 */
package com.galsavik.secureid;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;

import java.net.CookieManager;

public class Onboarding_Create_Account extends AppCompatActivity {
    private Button createButton;
    private TextView loginText;
    /**
     * It is passed to unregisterReceiver on exit; any exception from that call is swallowed, so
     * the exit still completes.
     */
    private BroadcastReceiver exitReceiver = null;
    private Context context;

    /**
     * <p>
     * Check If permission present- Return true | Otherwise Request
     * </p>
     */
    public Boolean checkPhoneStatePermission() {
        // On API levels below M, permissions are granted at install time, so the flag stays true
        // and the method returns true without asking.
        Boolean permissionFlag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If the permission is not granted, the method asks for it and returns false. The
            // result of that request arrives asynchronously in onRequestPermissionsResult under
            // the same code 101.
            int result = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionFlag = false;
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
            } else {
                // This second check repeats the one above through the compat helpers; if it still
                // reports the permission as denied, the permission is requested again and false is
                // returned.
                if (ContextCompat.checkSelfPermission(Onboarding_Create_Account.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Onboarding_Create_Account.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
                    permissionFlag = false;
                }
            }
        }
        if (permissionFlag) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Follows the same decision path as checkPhoneStatePermission and requests the permission with
     * the same code 101. It also fetches the TelephonyManager once the permission is granted.
     */
    public Boolean checkPhoneStatePermissionWithTelephony() {
        Boolean permissionFlag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionFlag = false;
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                if (ContextCompat.checkSelfPermission(Onboarding_Create_Account.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Onboarding_Create_Account.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
                    permissionFlag = false;
                }
            }
        }
        if (permissionFlag) {
            return true;
        } else {
            return false;
        }
    }
    @Override
    public void onBackPressed() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so a back press or outside tap does not close the dialog; only cancel or
        // proceed does.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_alert);
        TextView txt = (TextView) dialog.findViewById(R.id.tv_msg);
        txt.setText("Are you sure you want to exit Vaultline ID application!");
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        cancel.setPaintFlags(cancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button sendButton = (Button) dialog.findViewById(R.id.btn_proceed);
        sendButton.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    unregisterReceiver(exitReceiver);
                } catch (Exception e) {
                }
                // finishAffinity closes every activity of this task, and System.exit(0) then ends
                // the process, so no screen is left to resume.
                finishAffinity();
                System.exit(0);
            }
        });
        dialog.show();
    }

    /**
     * <p>
     * onCreate -- Method used to initiate JSID Create account screen.
     * </p>
     * <p>
     * createButton - With network and phone state permission, opens the mobile number entry screen.
     * </p>
     * <p>
     * loginText - Add_Login_JSID screen can be redirected on clicking this text.
     * </p>
     */

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        // Clears session state and swaps the static ApiHelper cookie store for a new, empty
        // CookieManager, so the cookies of an earlier session do not reach the new flow.
        new ApiHelper().resetSessionState();
        context = this;
        ApiHelper.cookieManager = new CookieManager();
        loginText = (TextView) findViewById(R.id.tv_login);
        loginText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Onboarding_Create_Account.this, Add_Login_JSID.class);
                startActivity(intent);
                // Finishing here keeps this screen off the back stack behind the login screen.
                finish();
            }
        });
        try {
            int targetSdkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        createButton = (Button) findViewById(R.id.bt_create);
        createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(Onboarding_Create_Account.this)) {
                    Boolean permissionFlag = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On M and above, a false result means a permission dialog is now showing.
                        // Navigation then waits for onRequestPermissionsResult.
                        permissionFlag = checkPhoneStatePermission();
                    } else {
                        // Below M, the checks inside this method are skipped by their version
                        // guard, so it returns true and navigation proceeds at once.
                        permissionFlag = checkPhoneStatePermissionWithTelephony();
                    }
                    if (permissionFlag) {

                        Intent intent = new Intent(Onboarding_Create_Account.this, Onboarding_Enter_Mobile.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Without a network neither path is taken and the force-exit dialog is shown
                    // instead.
                    ApiHelper.showForceExitDialog(Onboarding_Create_Account.this);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                // An empty grantResults array means the request was interrupted, so it is handled
                // like a denial. On a grant, the permission is checked again; that check now
                // passes and opens the mobile-number screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Boolean permissionFlag = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        permissionFlag = checkPhoneStatePermission();
                    } else {
                        permissionFlag = checkPhoneStatePermissionWithTelephony();
                    }
                    if (permissionFlag) {

                        Intent intent = new Intent(Onboarding_Create_Account.this, Onboarding_Enter_Mobile.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    String message1 = "Access to your phone features is required to provide secure and convenient service.";
                    String message2 = "Please click on 'Accept/Allow' on the pop-up window after clicking 'Create Account' or grant permission from the setting panel in your device. (Path: Setting --> Apps)";
                    // On a denial, the user is told why the permission is needed and where to
                    // grant it; the screen stays open so they can tap create again.
                    ApiHelper.showPermissionInfoDialog(Onboarding_Create_Account.this, message1, message2);
                }

                break;
        }
    }
}
