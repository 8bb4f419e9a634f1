/*
 * IOException that carries a numeric error code supplied by the caller alongside the message;
 * toString puts the code in front of the standard Throwable text.
 */
package ee.talrolor.smartid.dto;

import java.io.IOException;

public class VerificationCodeException extends IOException {
    /**
     * Has the same serialVersionUID value as UnknownKeyTypeException; Java serialization still
     * tells the two apart by class name.
     */
    private static final long serialVersionUID = -7293687826735360129L;

    private final long        errorCode;

    public VerificationCodeException(final long errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "VerificationCodeException{"
               + "errorCode=" + errorCode
               + "} "
               + super.toString();
    }

}
