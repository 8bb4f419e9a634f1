/*
 * Shows the scanner layout. The flashlight button gets a click handler that calls toggleFlashlight
 * only when the device reports a camera flash; otherwise the button is removed from the layout.
 */
package com.galsavik.secureid;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class ScannerActivity extends AppCompatActivity {

    private Button flashlightButton;

    /**
     * Asks the package manager for the camera-flash system feature, and the result decides whether
     * the button is shown.
     */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        flashlightButton = findViewById(R.id.switch_flashlight);

        if (!hasFlash()) {
            // if the device doesn't have a flash, hide the flashlight button
            flashlightButton.setVisibility(View.GONE);
        } else {
            flashlightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFlashlight();
                }
            });
        }
    }


    public void toggleFlashlight() {
    }
}
