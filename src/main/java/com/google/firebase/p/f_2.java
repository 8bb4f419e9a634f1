package com.google.firebase.p;

import j.b;

public final class f_2 {
    public static String a() {
        // Returns null instead of throwing when class b cannot be loaded at runtime.
        try {
            return b.n.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
