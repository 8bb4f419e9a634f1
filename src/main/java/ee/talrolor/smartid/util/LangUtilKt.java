package ee.talrolor.smartid.util;

import j.k.b.b;

public final class LangUtilKt {
    /**
     * Returns the fully qualified runtime class name, not the simple name.
     */
    public static final String className(Object receiver) {
        b.e(receiver, "<this>");
        String className = receiver.getClass().getName();
        b.d(className, "this::class.java.name");
        return className;
    }

    public static final <T> T getExhaustive(T t) {
        return t;
    }
}
