/*
 * Carries an identity token, a registration token and the algorithm name for that registration
 * token, all set once by the constructor.
 */
package ee.talrolor.smartid.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

public class SubmitRegistrationInformationParams extends RPCParams {

    private static final long serialVersionUID = 7321219704151476159L;

    private String identityToken;
    private String registrationToken;
    private String registrationTokenAlgorithm;

    /**
     * The argument order is identity token, then registration token, then algorithm. All three are
     * Strings, so the compiler cannot catch a swap.
     */
    public SubmitRegistrationInformationParams(String identityToken, String registrationToken, String registrationTokenAlgorithm) {
        this.identityToken = identityToken;
        this.registrationToken = registrationToken;
        this.registrationTokenAlgorithm = registrationTokenAlgorithm;
    }

    @Override
    public String toString() {
        return "SubmitRegistrationInformationParams{" +
                "identityToken='" + identityToken + '\'' +
                ", registrationToken='" + registrationToken + '\'' +
                ", registrationTokenAlgorithm='" + registrationTokenAlgorithm + '\'' +
                '}';
    }
}
