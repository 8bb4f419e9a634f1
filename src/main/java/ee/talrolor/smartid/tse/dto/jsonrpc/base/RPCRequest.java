/*
 * A Serializable value object that becomes the JSON body posted by SmartIdAPI. All fields are
 * final and are set once at construction.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.base;

import ee.talrolor.smartid.tse.util.Util;

import java.io.Serializable;

/**
 * One JSON-RPC 2.0 request. Each request gets a fresh id, which the response must echo (see
 * {@link RPCResponse#isResponseFor(String)}).
 */
public class RPCRequest implements Serializable {
    private static final long serialVersionUID = 5392095870779827156L;

    private final String jsonrpc = "2.0";
    private final String id;
    private final String method;
    private final RPCParams params;

    public RPCRequest(String method, RPCParams params) {
        // A new UUID is drawn at every construction. Building the request again, for example for a
        // retry, gives a different id, and the response must echo that new id.
        this.id = Util.generateUUID();
        this.method = method;
        this.params = params;
    }

    public String getId() {
        return id;
    }

    public String getMethod() {
        return method;
    }

    public RPCParams getParams() {
        return params;
    }
}
