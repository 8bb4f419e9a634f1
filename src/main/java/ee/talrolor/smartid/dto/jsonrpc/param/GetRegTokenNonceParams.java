/*
 * Carries the algorithm and registration method for a registration-token nonce call. The two
 * modulus values are optional extras that a caller adds through setters after construction. Until
 * a setter runs, the matching field stays null, and toString prints it as null.
 */
package ee.talrolor.smartid.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

public class GetRegTokenNonceParams extends RPCParams {

    private static final long serialVersionUID = 7039008505278800326L;
    private final String algorithm;
    private final String registrationMethod;
    private String clientAuthModulus;
    private String clientSignModulus;

    /**
     * Only algorithm and registrationMethod are required at construction. Both are final, so they
     * cannot be replaced later.
     */
    public GetRegTokenNonceParams(String algorithm, String registrationMethod) {
        this.algorithm = algorithm;
        this.registrationMethod = registrationMethod;
    }

    public void setClientAuthModulus(String clientAuthModulus) {
        this.clientAuthModulus = clientAuthModulus;
    }

    public void setClientSignModulus(String clientSignModulus) {
        this.clientSignModulus = clientSignModulus;
    }

    @Override
    public String toString() {
        return "GetRegTokenNonceParams{" +
                "algorithm='" + algorithm + '\'' +
                ", registrationMethod='" + registrationMethod + '\'' +
                ", clientAuthModulus='" + clientAuthModulus + '\'' +
                ", clientSignModulus='" + clientSignModulus + '\'' +
                "} " + super.toString();
    }
}
