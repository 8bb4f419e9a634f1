/*
 * IOException that reports an unrecognised key type. Both constructors fix the error code at 1033,
 * which getErrorCode exposes and toString puts in front of the standard exception text.
 */
package ee.talrolor.smartid.dto;

import java.io.IOException;

public class UnknownKeyTypeException extends IOException {

    private static final long serialVersionUID = -7293687826735360129L;

    private final long errorCode;

    public UnknownKeyTypeException() {
        super("Unknown key type!");
        this.errorCode = 1033;
    }

    public UnknownKeyTypeException(String detailMessage) {
        super(detailMessage);
        this.errorCode = 1033;
    }

    public long getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "UnknownKeyTypeException{"
               + "errorCode=" + errorCode
               + "} "
               + super.toString();
    }

}
