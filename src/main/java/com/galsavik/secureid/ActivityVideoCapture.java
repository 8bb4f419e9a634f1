/*
 * Sets up the video capture layout and, on first creation, places a CameraFragment in its
 * container, passing it a label derived from the screen height in pixels.
 */
package com.galsavik.secureid;

import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatDelegate;

import com.galsavik.secureid.CameraSource.CameraFragment;

public class ActivityVideoCapture extends IdleTimeoutActivity {
    String heightBucket = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityvideofragment);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().
                getDefaultDisplay().
                getMetrics(displayMetrics);

        // Screen height in pixels
        int height = displayMetrics.heightPixels;

        // Heights from 2206 to 2210 map to "2206", taller screens to "2210" and the rest to
        // "less". For example, 2208 gives "2206" and 2400 gives "2210".
        if (height >= 2206 && height <= 2210) {
            heightBucket = "2206";
        } else if (height > 2210) {
            heightBucket = "2210";
        } else {
            heightBucket = "less";
        }


        // This runs only on first creation; after recreation the framework restores the existing
        // fragment, so it is not replaced again.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, CameraFragment.newInstance(
                            heightBucket))
                    .commit();

        }
    }
}
