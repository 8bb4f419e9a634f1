/*
 * Returns the service's ServiceProperties for a request id. The properties object is held by
 * reference, and toString prints it through its own toString, followed by the base response's
 * text.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.dto.jsonrpc.ServiceProperties;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

public class GetServicePropertiesResp extends BaseResp {

    private static final long serialVersionUID = 4097869293956782264L;

    private final ServiceProperties properties;

    public GetServicePropertiesResp(String id, ServiceProperties properties) {
        super(id);
        this.properties = properties;
    }

    public ServiceProperties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "GetServicePropertiesResp{" +
                "properties=" + properties +
                "} " + super.toString();
    }
}
