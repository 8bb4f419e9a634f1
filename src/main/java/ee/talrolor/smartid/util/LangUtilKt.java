/*
 * Kotlin-style helpers: className returns the runtime class name of a receiver that must be
 * non-null, and getExhaustive returns its argument unchanged.
 */
package ee.talrolor.smartid.util;

import kotlin.jvm.internal.Intrinsics;

public final class LangUtilKt {
    public static final String className(Object receiver) {
        Intrinsics.checkNotNullParameter(receiver, "<this>");
        String className = receiver.getClass().getName();
        Intrinsics.checkNotNullExpressionValue(className, "this::class.java.name");
        return className;
    }

    public static final <T> T getExhaustive(T t) {
        return t;
    }
}
