/*
 * Stand-in for com.google.android.gms.vision.Detector (play-services-vision): the real detector
 * reads camera frames on the device. Here a frame comes from the host through
 * CameraSource.showFrame, given as the things in view; detect() picks what this detector finds
 * among them and the result goes to the processor, as receiveFrame does in the real one.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private final Object processorLock = new Object();
    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        synchronized (processorLock) {
            this.processor = processor;
        }
    }

    public void release() {
        synchronized (processorLock) {
            if (processor != null) {
                processor.release();
                processor = null;
            }
        }
    }

    /** What this detector finds among the things in view, keyed by item id. */
    protected abstract SparseArray<T> detect(Object[] inView);

    void receiveFrame(Object[] inView) {
        synchronized (processorLock) {
            if (processor == null) {
                throw new IllegalStateException("Detector processor must first be set with setProcessor in order to receive detection results.");
            }
            processor.receiveDetections(new Detections<>(detect(inView)));
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
