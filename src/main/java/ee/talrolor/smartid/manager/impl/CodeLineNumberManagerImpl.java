/*
 * Returns the source line number of a stack frame counted upward from this method's own frame on
 * the current thread. The method's name is looked up in the stack trace, and the frame
 * theStartIndex + 1 above it is read. If the name is not found, fixed index 2, 1 or 0 is used
 * depending on the stack depth. 0 is returned when the needed frame does not exist.
 */
package ee.talrolor.smartid.manager.impl;

import android.text.TextUtils;

import ee.talrolor.smartid.manager.inter.CodeLineNumberManager;

import java.lang.reflect.Method;

public class CodeLineNumberManagerImpl implements CodeLineNumberManager {
    @Override
    public int getCurrentCallLineNumber_uf8zWAT56FaG6Afn(final int theStartIndex) {
        int index = -1;
        int callerIndex = -1;
        int startIndex = theStartIndex + 1;

        // The name comes from the helper class's enclosing method when it reports one, and from
        // the fixed string otherwise.
        final Method currMethod = CodeLineNumberManagerImpl$1.class.getEnclosingMethod();
        final String currMethodName = currMethod != null && !TextUtils.isEmpty(currMethod.getName())
                ? currMethod.getName()
                : "getCurrentCallLineNumber_uf8zWAT56FaG6Afn";

        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();

        for (int i = 0; i < ste.length; i++) {
            if (ste[i].getMethodName().equals(currMethodName)) {
                index = i;
                break;
            }
        } // for ste

        // If the current method call couldn't be found on the stack, use start index 2, 1 or 0
        if (index == -1) {
            if (ste.length > startIndex + 2) {
                index = 2;
            } else if (ste.length > startIndex + 1) {
                index = 1;
            } else if (ste.length > startIndex) {
                index = 0;
            } else {
                return 0;
            }
        }

        // With theStartIndex 0 and this method found at index 2, callerIndex is 3, the frame of
        // the method that called this one.
        callerIndex = index + startIndex;

        return ste.length > callerIndex
                ? ste[callerIndex].getLineNumber()
                : 0;
    }
}
