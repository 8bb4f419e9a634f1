/*
 * Describes the outcome of submitting a signature: a result code string, key status info and the
 * inherited response data. The code is mapped to a numeric error code and to a localized message,
 * and isSuccessfullySigned checks for the OK code.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.result;

import android.content.Context;
import android.text.TextUtils;

import ee.talrolor.smartid.tse.R;
import ee.talrolor.smartid.tse.dto.jsonrpc.AccountKeyStatus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Result part of JSON-RPC response
 * <p/>
 */

public class SubmitSignatureResult extends RefreshCloneDetectionResult {

    private static final long serialVersionUID = 6436816324106557260L;

    /**
     * Codes are matched by exact, case-sensitive equality, so "ok" or "TIME_LOCKED" fall to the
     * default branches.
     */
    public static final String SUBMIT_SIGNATURE_RESULT_CODE_OK = "OK";
    public static final String SUBMIT_SIGNATURE_RESULT_CODE_WRONG_PIN = "WRONG_PIN";
    public static final String SUBMIT_SIGNATURE_RESULT_CODE_TIME_LOCKED = "TIMELOCKED";

    public SubmitSignatureResult() {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SubmitSignatureResultCode {
    }

    private String result;

    private AccountKeyStatus keyInfo;

    /**
     * OK and any unknown code both map to 0. For example, "WRONG_PIN" yields -31008 and
     * "TIMELOCKED" yields -31019. result must be non-null, because a switch on a null String
     * throws NullPointerException.
     */
    public long getErrorCodeForResult() {
        switch (result) {
            case SUBMIT_SIGNATURE_RESULT_CODE_OK:
            default:
                return 0;
            case SUBMIT_SIGNATURE_RESULT_CODE_WRONG_PIN:
                return -31008L;
            case SUBMIT_SIGNATURE_RESULT_CODE_TIME_LOCKED:
                return -31019L;
        }
    }

    /**
     * OK shares the default branch, so it returns the unknown-error string. The same non-null
     * requirement on result applies here.
     */
    public String getErrorMessageForResult(Context context) {
        switch (result) {
            case SUBMIT_SIGNATURE_RESULT_CODE_OK:
            default:
                return context.getString(R.string.err_unknown);
            case SUBMIT_SIGNATURE_RESULT_CODE_WRONG_PIN:
                return context.getString(R.string.err_wrong_pin);
            case SUBMIT_SIGNATURE_RESULT_CODE_TIME_LOCKED:
                return context.getString(R.string.err_key_unusable);
        }
    }

    public AccountKeyStatus getKeyInfo() {
        return keyInfo;
    }

    public String getResult() {
        return result;
    }

    /**
     * TextUtils.equals accepts null, so a missing result gives false here instead of throwing.
     */
    public boolean isSuccessfullySigned() {
        return TextUtils.equals(result, SUBMIT_SIGNATURE_RESULT_CODE_OK);
    }

    @Override
    public String toString() {
        return "SubmitSignatureResult{" +
                "result='" + result + '\'' +
                ", keyInfo=" + keyInfo +
                "} " + super.toString();
    }

    /**
     * Value-filling constructor
     */
    public SubmitSignatureResult(String responseData, String responseDataEncoding, String result, AccountKeyStatus keyInfo) {
        super(responseData, responseDataEncoding);
        this.result = result;
        this.keyInfo = keyInfo;
    }
}
