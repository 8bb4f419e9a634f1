/*
 * Platform logging facade with five levels (e, w, i, d and wtf), each offered in three forms:
 * message only, message with a Throwable, and tag with message and Throwable.
 */
package ee.talrolor.smartid.tse.inter;

/**
 * Interface that allows to access platform dependent log facilities
 */
public interface LogAccess {

    void e(String msg);

    void e(String msg, Throwable tr);

    void e(String tag, String msg, Throwable tr);

    void w(String msg);

    void w(String msg, Throwable tr);

    void w(String tag, String msg, Throwable tr);

    void i(String msg);

    void i(String msg, Throwable tr);

    void i(String tag, String msg, Throwable tr);

    void d(String msg);

    void d(String msg, Throwable tr);

    void d(String tag, String msg, Throwable tr);

    void wtf(String msg);

    void wtf(String msg, Throwable tr);

    void wtf(String tag, String msg, Throwable tr);
}
