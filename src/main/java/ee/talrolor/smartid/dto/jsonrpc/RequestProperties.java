/*
 * Holds no fields and always prints "RequestProperties{}", acting only as an empty serializable
 * value.
 */
package ee.talrolor.smartid.dto.jsonrpc;

import java.io.Serializable;

public class RequestProperties implements Serializable {
    private static final long serialVersionUID = -4819953487718246583L;

    public String toString() {
        return "RequestProperties{}";
    }
}
