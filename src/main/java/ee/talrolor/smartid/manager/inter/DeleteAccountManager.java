/*
 * Declares deletion of an account by UUID, with a reason, a message, a force flag and a
 * DeleteAccountListener for the result.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.inter.DeleteAccountListener;

/**
 * Account deletion
 */

public interface DeleteAccountManager {

    void deleteAccount(String requestId, String accountUUID, String reason, String accountMessage, boolean useForce, DeleteAccountListener theDlistener);
}
