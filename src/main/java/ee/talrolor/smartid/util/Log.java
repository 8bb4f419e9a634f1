/*
 * Implements LogAccess by forwarding every message to Timber under a tag fixed when the instance
 * is made. The one- and two-argument methods pass a null throwable down to the three-argument
 * forms. Those forms set the tag, then pick Timber's plain or throwable overload at the matching
 * priority.
 */
package ee.talrolor.smartid.util;

import ee.talrolor.smartid.tse.inter.LogAccess;

import timber.log.Timber;

public class Log implements LogAccess {
    private String tag;

    private Log(String tag) {
        this.tag = tag;
    }

    /**
     * The tag is the simple class name, so a logger made inside AccountFinder logs as
     * "AccountFinder". Each call creates a new instance rather than reusing one.
     */
    public static Log getInstance(Object instance) {
        return Log.getInstance(instance.getClass());
    }

    public static Log getInstance(Class clazz) {
        return Log.getInstance(clazz.getSimpleName());
    }

    public static Log getInstance(String tag) {
        return new Log(tag);
    }

    @Override
    public void d(String message) {
        this.d(message, (Throwable)null);
    }

    @Override
    public void d(String message, Throwable tr) {
        d(this.tag, message, tr);
    }

    @Override
    public void e(String message) {
        this.e(message, (Throwable)null);
    }

    @Override
    public void e(String message, Throwable tr) {
        e(this.tag, message, tr);
    }

    @Override
    public void i(String message) {
        this.i(message, (Throwable)null);
    }

    @Override
    public void i(String message, Throwable tr) {
        i(this.tag, message, tr);
    }

    @Override
    public void w(String message) {
        this.w(message, (Throwable)null);
    }

    @Override
    public void w(String message, Throwable tr) {
        w(this.tag, message, tr);
    }

    @Override
    public void wtf(String message) {
        this.wtf(message, (Throwable)null);
    }

    @Override
    public void wtf(String message, Throwable tr) {
        this.wtf(this.tag, message, tr);
    }

    @Override
    public void d(String tag, String message, Throwable tr) {
        // Timber.tag applies only to the next logging call on the current thread, so it must come
        // right before the log call. The explicit tag argument overrides this instance's own tag.
        Timber.tag(tag);
        if (tr == null) {
            Timber.d(message);
        } else {
            Timber.d(tr, message);
        }

    }

    @Override
    public void e(String tag, String message, Throwable tr) {
        Timber.tag(tag);
        if (tr == null) {
            Timber.e(message);
        } else {
            Timber.e(tr, message);
        }

    }

    @Override
    public void i(String tag, String message, Throwable tr) {
        Timber.tag(tag);
        if (tr == null) {
            Timber.i(message);
        } else {
            Timber.i(tr, message);
        }

    }

    @Override
    public void w(String tag, String message, Throwable tr) {
        Timber.tag(tag);
        if (tr == null) {
            Timber.w(message);
        } else {
            Timber.w(tr, message);
        }

    }

    @Override
    public void wtf(String tag, String message, Throwable tr) {
        // Same tag-then-log sequence as d; wtf is Timber's assert-level priority.
        Timber.tag(tag);
        if (tr == null) {
            Timber.wtf(message);
        } else {
            Timber.wtf(tr, message);
        }

    }
}
