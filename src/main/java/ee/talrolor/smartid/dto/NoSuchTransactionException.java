/*
 * Checked IOException for a missing transaction that carries a caller-supplied numeric error code
 * next to the message. toString puts that code ahead of the standard exception text.
 */
package ee.talrolor.smartid.dto;

import java.io.IOException;

public class NoSuchTransactionException extends IOException {
    private static final long serialVersionUID = -4445289149291157534L;

    private final long errorCode;

    public NoSuchTransactionException(long errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "NoSuchTransactionException{" +
                "errorCode=" + errorCode +
                "} " + super.toString();
    }
}
