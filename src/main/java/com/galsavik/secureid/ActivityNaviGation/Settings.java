/*
 * Lets the user turn the biometric app lock on or off and stores the choice as the "isEnabled"
 * preference through ApiHelper. onCreate reads that preference to set the switch and the info
 * text, logs a screen view, and only then attaches the switch listener. Turning the switch on
 * takes one of two paths by SDK level. API 23 to 28 checks fingerprints through
 * FingerprintManagerCompat. Newer devices ask BiometricManager, and when nothing is enrolled they
 * open the system enrollment screen and check again in onActivityResult. Turning it off saves
 * "no".
 */
package com.galsavik.secureid.ActivityNaviGation;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galsavik.secureid.R;
import com.galsavik.secureid.api.ApiHelper;

public class Settings extends AppCompatActivity {

    ImageView backButton;
    Switch biometricSwitch;
    TextView appLockInfo;
    /**
     * Read once in onCreate. Later toggles write the preference but leave this field unchanged.
     */
    String savedStatus;

    private FirebaseAnalytics analytics;

    public void enableBiometricLogin() {

        // Accepts BIOMETRIC_WEAK authenticators. The same query is repeated in onActivityResult
        // after enrollment.
        int canAuthenticate = BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);

        // Only these four results are handled. Any other result from canAuthenticate does nothing,
        // and nothing is saved.
        switch (canAuthenticate) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                ApiHelper helper = new ApiHelper();
                // "yes" is the value onCreate compares against, case-insensitively, when the
                // screen is opened again.
                helper.savePreference(Settings.this, "isEnabled", "yes");
                // If the user just switched it on, the switch is already checked, so this does not
                // fire the change listener a second time.
                biometricSwitch.setChecked(true);
                appLockInfo.setVisibility(View.GONE);
                ApiHelper.showDismissFinishDialog(Settings.this, "You must scan your fingerprint or face to open the Jio SecureID app next time onwards");

                break;

            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                ApiHelper.showDismissFinishDialog(Settings.this, "No biometric features available on this device.");
                break;

            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                ApiHelper.showDismissFinishDialog(Settings.this, "Biometric features are currently unavailable.");
                break;

            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                // Prompts the user to create credentials that your app accepts.
                final Intent enrollIntent;
                // On API 30 and above, the enroll intent can name the accepted authenticator
                // class. Older levels fall back to the fingerprint enrollment action.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    enrollIntent = new Intent(android.provider.Settings.ACTION_BIOMETRIC_ENROLL);
                    enrollIntent.putExtra(android.provider.Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BiometricManager.Authenticators.BIOMETRIC_WEAK);
                } else {
                    enrollIntent = new Intent(android.provider.Settings.ACTION_FINGERPRINT_ENROLL);
                }
                // The request code 1111 is what onActivityResult matches to recognise the return
                // from enrollment.
                startActivityForResult(enrollIntent, 1111);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1111) {
            // Enrollment may have been cancelled, so the result code is ignored and the device is
            // asked again. On success, enableBiometricLogin runs and saves "yes".
            if (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                enableBiometricLogin();
            } else {
                // If the switch is still checked, unchecking it fires the change listener, which
                // saves "no" and shows the info text.
                biometricSwitch.setChecked(false);
            }
        }
    }

    public void enableLegacyFingerprint() {
        // Guards against being called outside API 23 to 28, where FingerprintManagerCompat is the
        // path used here.
        if (!isLegacyBiometricRange()) {
            return;
        }

        // Both checks must hold to save "yes". Otherwise the first failing check picks which
        // message is shown.
        if (hasFingerprintHardware(this) && hasEnrolledFingerprints(this)) {
            ApiHelper helper = new ApiHelper();
            helper.savePreference(Settings.this, "isEnabled", "yes");
            biometricSwitch.setChecked(true);
            appLockInfo.setVisibility(View.GONE);
            ApiHelper.showDismissFinishDialog(Settings.this, "You must scan your fingerprint or face to open the Jio SecureID app next time onwards");
        } else if (!hasFingerprintHardware(this)) {
            ApiHelper.showDismissFinishDialog(Settings.this, "No biometric features available on this device.");
        } else if (!hasEnrolledFingerprints(this)) {
            ApiHelper.showDismissFinishDialog(Settings.this, "Biometric features are currently unavailable.");
        }
    }

    boolean hasEnrolledFingerprints(Context context) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        return manager.hasEnrolledFingerprints();
    }

    public boolean hasFingerprintHardware(Context context) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        return manager.isHardwareDetected();
    }

    boolean isLegacyBiometricRange() {
        int sdk = Build.VERSION.SDK_INT;
        // Range is inclusive of both ends, M (23) to P (28). For example, SDK 28 returns true and
        // SDK 29 returns false.
        if (sdk >= Build.VERSION_CODES.M && sdk <= Build.VERSION_CODES.P) {
            // allow fingerprints
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        biometricSwitch = findViewById(R.id.simpleSwitch);
        TextView enabledStatus = findViewById(R.id.tv_enableDisable);
        appLockInfo = findViewById(R.id.applockInfo);

        backButton = findViewById(R.id.iv_back);
        ApiHelper apiHelper = new ApiHelper();
        savedStatus = apiHelper.getStoredPreference(this, "isEnabled");
        // A null value means the preference was never saved and is treated as off. Any case of
        // "yes", such as "YES", counts as on.
        if (savedStatus != null && (savedStatus.equalsIgnoreCase("yes"))) {
            // Set before the listener is attached at the end of onCreate, so restoring the state
            // here saves nothing.
            biometricSwitch.setChecked(true);
            appLockInfo.setVisibility(View.GONE);
        } else {
            biometricSwitch.setChecked(false);
            appLockInfo.setVisibility(View.VISIBLE);
        }

        analytics = FirebaseAnalytics.getInstance(Settings.this);
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "Settings");
        bundle.putString("screen_class", "Settings");
        analytics.logEvent("screen_view", bundle);
        biometricSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean toggleOn) {

                if (toggleOn) {

                    // Same range as isLegacyBiometricRange. Below API 23 neither branch runs, so
                    // switching on saves nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        enableLegacyFingerprint();
                    } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        enableBiometricLogin();
                    }
                } else {
                    // Only the off path writes here. The on paths save "yes" only after their
                    // checks pass.
                    apiHelper.savePreference(Settings.this, "isEnabled", "no");
                    appLockInfo.setVisibility(View.VISIBLE);

                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
