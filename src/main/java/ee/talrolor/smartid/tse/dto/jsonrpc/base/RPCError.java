/*
 * Models the error object of a JSON-RPC response: a numeric code, a message, and optional data
 * held as ResultWithRawJson. Callers can get that data either as parsed RPCErrorData or as its raw
 * JSON text.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.base;

import ee.talrolor.smartid.tse.dto.ResultWithRawJson;

import java.io.Serializable;

public class RPCError implements Serializable {
    private static final long serialVersionUID = 5970647475801687203L;

    private long code;
    private String message;
    private ResultWithRawJson<RPCErrorData> data;

    /**
     * Defaults to code 0 with no message and no data, so both data getters then return null.
     */
    public RPCError() {
        this(0, null, null);
    }

    public RPCError(long code, String message, ResultWithRawJson<RPCErrorData> data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public long getCode() {
        return code;
    }

    public RPCErrorData getData() {
        return data == null ? null : data.getDeserialized();
    }

    public String getDataRaw() {
        return data == null ? null : data.getSerialized();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "RPCError{" +
            "code=" + code +
            ", message='" + message + '\'' +
            ", data=" + data +
            '}';
    }
}
