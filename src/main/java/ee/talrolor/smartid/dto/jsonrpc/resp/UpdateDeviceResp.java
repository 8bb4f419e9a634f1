/*
 * Response that carries the message of a device update together with the tag passed to BaseResp.
 * The three public constants name message values. The annotation has RetentionPolicy.SOURCE, so
 * the compiler drops it and it has no effect at run time.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UpdateDeviceResp extends BaseResp {
    private static final long serialVersionUID = -5011394657657171320L;

    @Retention(RetentionPolicy.SOURCE)
    public @interface UpdateDeviceResultMessage { }

    public static final String MESSAGE_OK_SENT = "OK";
    public static final String MESSAGE_OK_NOT_REGISTERED_YET = "NO_UPDATE_NEEDED_DEVICE_NOT_REGISTERED_YET";
    public static final String MESSAGE_OK_NO_UPDATE_NEEDED_DATA_NOT_CHANGED = "NO_UPDATE_NEEDED_DATA_NOT_CHANGED";

    /**
     * The constructor does not compare this with the constants, so any string, including null, is
     * stored.
     */
    private final String message;

    public UpdateDeviceResp(String tag, String message) {
        super(tag);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // super.toString() is not appended, so the tag is not printed.
        return "UpdateDeviceResp{" +
                "message='" + message + '\'' +
                '}';
    }
}
