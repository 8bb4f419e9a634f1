/*
 * Converts a pre-6 account state into the current AccountState layout. fromPreV6 copies the
 * account id, CSR transaction ids, key references, second-part states and last error one to one.
 * It then rebuilds the identity data by writing the old names and government id into a JSON object
 * of the new shape and letting Gson build IdentityData from it.
 */
package ee.talrolor.smartid.dto.upgrade.v6;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ee.talrolor.smartid.dto.AccountState;
import ee.talrolor.smartid.dto.jsonrpc.IdentityData;
import ee.talrolor.smartid.dto.jsonrpc.PersonalIdentifier;
import ee.talrolor.smartid.dto.upgrade.v5.MDv2GovID;
import ee.talrolor.smartid.dto.upgrade.v5.MDv2IdentityData;

/**
 * An account state as stored from version 6 on (the AccountState layout), made from a
 * PreV6AccountState. Pending submitClientSecondPart listener tags are not carried over: their
 * listeners belonged to the process that stored them.
 */
public class V6AccountState extends AccountState {

    /**
     * The same value as PreV6AccountState's, set by hand rather than computed.
     */
    private static final long serialVersionUID = 4233767825393649957L;

    /**
     * Private so that instances come only from fromPreV6.
     */
    private V6AccountState(String accountUUID, String registrationState, String initiationType) {
        super(accountUUID, registrationState, initiationType);
    }

    public static V6AccountState fromPreV6(PreV6AccountState old) {
        final V6AccountState state = new V6AccountState(old.getAccountUUID(),
                old.getRegistrationState(), old.getInitiationType());
        state.setAuthCSRTransactionUUID(old.getAuthCSRTransactionUUID());
        state.setSignCSRTransactionUUID(old.getSignCSRTransactionUUID());
        state.setAuthKeyReference(old.getAuthKeyReference());
        state.setSignKeyReference(old.getSignKeyReference());
        state.setAuthSubmitClientSecondPartState(old.getAuthSubmitClientSecondPartState());
        state.setSignSubmitClientSecondPartState(old.getSignSubmitClientSecondPartState());
        state.setLastSubmitClientSecondPartError(old.getLastSubmitClientSecondPartError());
        // A null old identity gives null here.
        state.setIdentityDataFromRegistration(toIdentityData(old.getIdentityDataFromRegistration()));
        return state;
    }

    /**
     * IdentityData is filled only by deserialization, so it is built from its JSON form. The
     * government id (type "PNO", country "EE", value "1") becomes the personal identifier with
     * scheme "ETSI_PNO", issuer "EE", value "1" and semantics id "PNOEE-1"; a type without an ETSI
     * scheme becomes "PRIVATE".
     */
    private static IdentityData toIdentityData(MDv2IdentityData old) {
        if (old == null) {
            return null;
        }
        final JsonObject identity = new JsonObject();
        identity.addProperty("surname", old.getSurname());
        identity.addProperty("givenName", old.getGivenName());

        final MDv2GovID govID = old.getGovID();
        if (govID != null) {
            // Prefixing the type gives the candidate scheme, so PNO becomes ETSI_PNO; that scheme
            // is kept only if it equals the IDC, PAS or PNO constant.
            final String etsiScheme = "ETSI_" + govID.getType();
            final JsonObject id = new JsonObject();
            id.addProperty("scheme",
                    PersonalIdentifier.PERSONAL_IDENTIFIER_SCHEME_ETSI_IDC.equals(etsiScheme)
                            || PersonalIdentifier.PERSONAL_IDENTIFIER_SCHEME_ETSI_PAS.equals(etsiScheme)
                            || PersonalIdentifier.PERSONAL_IDENTIFIER_SCHEME_ETSI_PNO.equals(etsiScheme)
                            ? etsiScheme : PersonalIdentifier.PERSONAL_IDENTIFIER_SCHEME_PRIVATE);
            id.addProperty("issuer", govID.getCountry());
            id.addProperty("value", govID.getValue());
            // Built from the raw type rather than the chosen scheme, so a PRIVATE identifier still
            // carries its original type here, and a null part appears as the text null.
            id.addProperty("personSemanticID",
                    govID.getType() + govID.getCountry() + "-" + govID.getValue());
            identity.add("id", id);
        }
        // With no government id, the result holds only the names and its id stays unset.
        return new Gson().fromJson(identity, IdentityData.class);
    }
}
