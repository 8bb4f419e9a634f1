/*
 * Declares one status query by tracking id and user name, answered through a
 * GetAccountStatusListener.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.inter.GetAccountStatusListener;

/**
 * Account status queries
 */

public interface GetAccountStatusManager {

    void getAccountStatus(String trackingID, String userName, GetAccountStatusListener listener);
}
