package com.google.firebase.platforminfo;

import kotlin.KotlinVersion;

public final class f_2 {
    public static String a() {
        // Returns null instead of throwing when class KotlinVersion cannot be loaded at runtime.
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
