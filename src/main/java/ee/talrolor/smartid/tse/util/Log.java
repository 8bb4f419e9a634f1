package ee.talrolor.smartid.tse.util;

import ee.talrolor.smartid.tse.inter.LogAccess;

/**
 * Log facade that forwards messages to the configured {@link LogAccess} implementation.
 * Nothing is logged if no implementation has been set.
 */
public class Log implements LogAccess {

    /**
     * Implementation of LogAccess
     */
    private static volatile LogAccess impl;

    /**
     * Tag of this logger
     */
    private String tag;

    /**
     * Default Constructor
     *
     * @param tag tag of this logger
     */
    private Log(String tag) {
        this.tag = tag;
    }

    /***
     * Returns instance of Log with simple class name of passed object
     * @param object - is used for get simple class name
     * @return instance of Log with simple class name of passed object
     */
    public static Log getInstance(Object object) {
        // The object must not be null, because its class is read to build the tag.
        return getInstance(object.getClass());
    }

    /***
     * Returns instance of Log with simple class name
     * @param clazz - class used for get simple name
     * @return instance of Log with simple class name
     */
    public static Log getInstance(Class clazz) {
        // For an anonymous class getSimpleName returns an empty string, so the tag is empty.
        return getInstance(clazz.getSimpleName());
    }

    /***
     * Returns instance of Log
     * @param tag - tag for log messages
     * @return instance of Log
     */
    public static Log getInstance(String tag) {
        // Each call creates a new Log; instances are never cached or shared.
        return new Log(tag);
    }

    /***
     * Sets the implementation all messages are forwarded to
     */
    public static void setImpl(LogAccess impl) {
        // Static and volatile, so it applies at once to every Log instance, including ones created
        // earlier, and is seen by all threads.
        Log.impl = impl;
    }

    @Override
    public void d(String message) {
        d(message, null);
    }

    @Override
    public void d(String message, Throwable tr) {
        d(tag, message, tr);
    }

    @Override
    public void d(String tag, String message, Throwable tr) {
        // Before setImpl is called, every message is dropped silently.
        if (impl == null) return;
        // The tag is passed on together with the message and throwable.
        impl.d(tag, message, tr);
    }

    @Override
    public void e(String message) {
        e(message, null);
    }

    @Override
    public void e(String message, Throwable tr) {
        e(tag, message, tr);
    }

    @Override
    public void e(String tag, String message, Throwable tr) {
        if (impl == null) return;
        impl.e(tag, message, tr);
    }

    @Override
    public void i(String message) {
        i(message, null);
    }

    @Override
    public void i(String message, Throwable tr) {
        i(tag, message, tr);
    }

    @Override
    public void i(String tag, String message, Throwable tr) {
        if (impl == null) return;
        impl.i(tag, message, tr);
    }

    @Override
    public void w(String message) {
        w(message, null);
    }

    @Override
    public void w(String message, Throwable tr) {
        w(tag, message, tr);
    }

    @Override
    public void w(String tag, String message, Throwable tr) {
        if (impl == null) return;
        impl.w(tag, message, tr);
    }

    @Override
    public void wtf(String message) {
        wtf(message, null);
    }

    @Override
    public void wtf(String message, Throwable tr) {
        wtf(tag, message, tr);
    }

    @Override
    public void wtf(String tag, String message, Throwable tr) {
        if (impl == null) return;
        impl.wtf(tag, message, tr);
    }
}
