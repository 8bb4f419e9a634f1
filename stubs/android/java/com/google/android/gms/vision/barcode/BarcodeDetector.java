/*
 * Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector (play-services-vision, whose
 * detector runs on the device's camera frames). It finds the Barcodes in a frame the host shows
 * (CameraSource.showFrame) whose format was asked for, keyed by the hash of their raw value.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public final class BarcodeDetector extends Detector<Barcode> {
    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    protected SparseArray<Barcode> detect(Object[] inView) {
        SparseArray<Barcode> found = new SparseArray<>();
        for (Object thing : inView) {
            if (thing instanceof Barcode) {
                Barcode barcode = (Barcode) thing;
                if (formats == Barcode.ALL_FORMATS || (formats & barcode.format) != 0) {
                    found.put(String.valueOf(barcode.rawValue).hashCode(), barcode);
                }
            }
        }
        return found;
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
