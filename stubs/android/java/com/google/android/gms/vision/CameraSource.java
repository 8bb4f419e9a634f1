/*
 * Stand-in for com.google.android.gms.vision.CameraSource (play-services-vision): the camera is a
 * device. The device has one camera; the source started last holds it until stop() or release().
 * The host shows the camera a frame with showFrame, which goes to that source's detector on a
 * frame thread of its own, not the caller's, as a camera frame does on a device.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    private static final String TAG = "CameraSource";
    /** The source that holds the device's camera, if any. */
    private static CameraSource running;

    private final Detector<?> detector;
    private final int previewWidth;
    private final int previewHeight;
    private final boolean autoFocus;

    private CameraSource(Builder builder) {
        detector = builder.detector;
        previewWidth = builder.width;
        previewHeight = builder.height;
        autoFocus = builder.autoFocus;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (CameraSource.class) {
            running = this;
        }
        Log.d(TAG, "Camera started, preview " + previewWidth + "x" + previewHeight + ", autofocus " + autoFocus);
        return this;
    }

    public void stop() {
        synchronized (CameraSource.class) {
            if (running == this) {
                running = null;
                Log.d(TAG, "Camera stopped");
            }
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    /**
     * Host side of the stand-in: the camera sees the given things (e.g. a Barcode) in the next
     * frame. Returns false when no source has the camera started, so no frame is taken. Returns
     * once the frame thread has handed the frame to the detector.
     */
    public static boolean showFrame(Object... inView) {
        CameraSource source;
        synchronized (CameraSource.class) {
            source = running;
        }
        if (source == null) {
            return false;
        }
        final Detector<?> detector = source.detector;
        Thread frameThread = new Thread(() -> detector.receiveFrame(inView), "CameraSource frame");
        frameThread.start();
        try {
            frameThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    public static class Builder {
        private final Detector<?> detector;
        private int width = 1024;
        private int height = 768;
        private boolean autoFocus;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            this.autoFocus = autoFocusEnabled;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
