/*
 * Declares account registration through addAccount with an AddAccountListener, and the two entry
 * points that receive the SubmitClientSecondPart outcome: one with a TSEError, one with an
 * AccountState.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.dto.AccountState;
import ee.talrolor.smartid.inter.AddAccountListener;
import ee.talrolor.smartid.tse.dto.TSEError;

/**
 * Account registration (addAccount) and the handling of its SubmitClientSecondPart results
 */

public interface AccountCreationManager {

    void addAccount(String tagPublic, String registrationType, String tokenAlgorithm, String keyToken, String identityToken, String keyReferenceAuth, String keyReferenceSign, AddAccountListener callback);

    void handleSCSPResultForAddAccount(String tagTSE, String keyId, String csrTransactionUUID, TSEError error);

    void handleSCSPStateCheckForAddAccount(AccountState newAccount);
}
