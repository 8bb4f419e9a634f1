/*
 * Carries only a device description for a device update, set through its single setter.
 */
package ee.talrolor.smartid.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

public class UpdateDeviceParams extends RPCParams {
    private static final long serialVersionUID = -6246870893110539070L;

    private RegisterDeviceData deviceData;

    /**
     * Keeps the caller's RegisterDeviceData reference. To send a detached snapshot, pass a copy
     * made with the RegisterDeviceData copy constructor.
     */
    public void setDeviceData(RegisterDeviceData deviceData) {
        this.deviceData = deviceData;
    }

    @Override
    public String toString() {
        return "UpdateDeviceParams{" +
                "deviceData=" + deviceData +
                '}';
    }

}
