/*
 * Generic JSON-RPC response envelope: a result typed as T or an error, plus the id that pairs it
 * with its request. isError checks only whether error is set. isResponseFor compares ids with
 * TextUtils.equals, which treats two nulls as equal, so an id-less response matches a null id.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.base;

import android.text.TextUtils;

import java.io.Serializable;

public class RPCResponse<T> implements Serializable {
    private static final long serialVersionUID = 8704977188565975466L;

    private String jsonrpc;
    private String id;
    private RPCError error;
    private T result;

    public RPCError getError() {
        return error;
    }

    public String getId() {
        return id;
    }

    public T getResult() {
        return result;
    }

    /**
     * A response holding both an error and a result counts as an error; one holding neither does
     * not.
     */
    public boolean isError() {
        return error != null;
    }

    public boolean isResponseFor(String id) {
        return TextUtils.equals(id, this.id);
    }

    public void setError(RPCError error) {
        this.error = error;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setResult(T result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "RPCResponse{" +
            "jsonrpc='" + jsonrpc + '\'' +
            ", id='" + id + '\'' +
            ", error=" + error +
            ", result=" + result +
            '}';
    }
}
