/*
 * Holds the account-registration values that are sent inside a device registration call. The
 * values arrive through setters, and only registrationType can be read back. Apart from toString,
 * nothing here reads the other fields. Every field is a plain String except knownServerKeys, which
 * is a list of Strings, so none of the key or token text is checked or parsed here.
 */
package ee.talrolor.smartid.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

import java.util.ArrayList;

public class AccountRegistrationDataParams extends RPCParams {
    private static final long serialVersionUID = 3121694188723277752L;
    /**
     * Neither constant is read in this class, and setRegistrationType accepts any String, so
     * nothing here limits registrationType to these two values.
     */
    public static final String INITIATION_TYPE_KEY_TOKEN = "KEYTOKEN";
    public static final String INITIATION_TYPE_IDENTITY_TOKEN = "IDENTITYTOKEN";

    private String registrationType;
    private String registrationTokenFromBackend;
    private String registrationTokenAlgorithm;
    /**
     * The setter stores the caller's list itself, not a copy, so later changes to that list also
     * appear in this object and in its toString output.
     */
    private ArrayList<String> knownServerKeys;
    private String clientAuthModulus;
    private String clientAuthDhPublicKey;
    private String clientSignModulus;
    private String clientSignDhPublicKey;

    public String getRegistrationType() {
        return registrationType;
    }

    public void setClientAuthDhPublicKey(String clientAuthDhPublicKey) {
        this.clientAuthDhPublicKey = clientAuthDhPublicKey;
    }

    public void setClientAuthModulus(String clientAuthModulus) {
        this.clientAuthModulus = clientAuthModulus;
    }

    public void setClientSignDhPublicKey(String clientSignDhPublicKey) {
        this.clientSignDhPublicKey = clientSignDhPublicKey;
    }

    public void setClientSignModulus(String clientSignModulus) {
        this.clientSignModulus = clientSignModulus;
    }

    public void setKnownServerKeys(ArrayList<String> knownServerKeys) {
        this.knownServerKeys = knownServerKeys;
    }

    /**
     * The setter name leaves out the "FromBackend" suffix of the field it writes, so searches for
     * the field name will not find this method.
     */
    public void setRegistrationToken(String registrationTokenFromBackend) {
        this.registrationTokenFromBackend = registrationTokenFromBackend;
    }

    public void setRegistrationTokenAlgorithm(String registrationTokenAlgorithm) {
        this.registrationTokenAlgorithm = registrationTokenAlgorithm;
    }

    public void setRegistrationType(String registrationType) {
        this.registrationType = registrationType;
    }

    @Override
    public String toString() {
        // Builds the text by plain concatenation, so a field that was never set prints as null.
        // The list prints through ArrayList.toString, and the text from the RPCParams superclass
        // is appended after the closing brace.
        return "AccountRegistrationDataParams{" +
                "registrationType='" + registrationType + '\'' +
                ", registrationTokenFromBackend='" + registrationTokenFromBackend + '\'' +
                ", registrationTokenAlgorithm='" + registrationTokenAlgorithm + '\'' +
                ", knownServerKeys=" + knownServerKeys +
                ", clientAuthModulus='" + clientAuthModulus + '\'' +
                ", clientAuthDhPublicKey='" + clientAuthDhPublicKey + '\'' +
                ", clientSignModulus='" + clientSignModulus + '\'' +
                ", clientSignDhPublicKey='" + clientSignDhPublicKey + '\'' +
                "} " + super.toString();
    }
}
