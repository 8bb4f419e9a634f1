/*
 * Carries response data and its encoding from a JSON-RPC result. The client second part and
 * signature results extend it, inheriting its fields and its isValid check.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.result;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Result part of JSON-RPC response
 * <p/>
 */

public class RefreshCloneDetectionResult implements Serializable {

    private static final long serialVersionUID = 263239490941166300L;

    protected String responseData;

    protected String responseDataEncoding;

    /**
     * Constructor
     */
    public RefreshCloneDetectionResult() {
        // This constructor leaves both fields null, so isValid returns false until they are
        // filled.
        super();
    }

    /**
     * Getter
     *
     * @return responseData
     */
    public String getResponseData() {
        return responseData;
    }

    /**
     * Getter
     *
     * @return responseDataEncoding
     */
    public String getResponseDataEncoding() {
        return responseDataEncoding;
    }

    /**
     * Both fields must be non-empty. For example, data "abc" with a null encoding is invalid, and
     * so is an empty data string with any encoding.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(responseData) && !TextUtils.isEmpty(responseDataEncoding);
    }

    @Override
    public String toString() {
        return "RefreshCloneDetectionResult{" +
                "responseData='" + responseData + '\'' +
                ", responseDataEncoding='" + responseDataEncoding + '\'' +
                '}';
    }

    /**
     * Value-filling constructor
     *
     * @param responseData
     * @param responseDataEncoding
     */
    public RefreshCloneDetectionResult(String responseData, String responseDataEncoding) {
        super();
        // Values are stored as given, with no check here; isValid is where emptiness is judged.
        this.responseData = responseData;
        this.responseDataEncoding = responseDataEncoding;
    }
}
