/*
 * Groups a device description and account registration data into one registration call, each set
 * through its own setter. toString nests the two objects' own toString output.
 */
package ee.talrolor.smartid.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

public class RegisterDeviceParams extends RPCParams {

    private static final long serialVersionUID = 1124935777333614284L;

    private RegisterDeviceData deviceData;
    private AccountRegistrationDataParams accountRegistrationData;

    /**
     * Stores the reference as given, so later changes made through the caller's
     * AccountRegistrationDataParams still show up here.
     */
    public void setAccountRegistrationData(AccountRegistrationDataParams accountRegistrationData) {
        this.accountRegistrationData = accountRegistrationData;
    }

    public void setDeviceData(RegisterDeviceData deviceData) {
        this.deviceData = deviceData;
    }

    @Override
    public String toString() {
        // The nested objects format themselves, so the result also contains their superclass text.
        // A field that was never set prints as null.
        return "RegisterDeviceParams{" +
                "deviceData=" + deviceData +
                ", accountRegistrationData=" + accountRegistrationData +
                '}';
    }
}
