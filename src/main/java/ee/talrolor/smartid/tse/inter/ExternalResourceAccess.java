package ee.talrolor.smartid.tse.inter;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.Triple;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.SubmitClientSecondPartResp;

import java.util.ArrayList;

/**
 * External data provider
 * <p/>
 * Provides the SubmitClientSecondPart callbacks and data such as appVersion, accountUUIDs, keyIds, platform and libraryVersion.
 */
public interface ExternalResourceAccess {

    /*
     * Call back listener
     */

    void onSubmitClientSecondPartSuccess(String requestId, SubmitClientSecondPartResp resp);

    /**
     * Mirrors SubmitClientSecondPartListener, so this provider can receive second-part results
     * directly.
     */
    void onSubmitClientSecondPartFailed(String requestId, TSEError error);

    /*
     * Data provider part
     */
    String getAppVersion();

    String getLibraryVersion();

    int getAppStorageVersion();

    ArrayList<String> getAccountUUIDs();

    ArrayList<String> getKeyIds();

    /**
     * Keeps each key's three strings in one entry, so they cannot drift apart across separate
     * lists.
     */
    ArrayList<Triple<String, String, String>> getKeyIdsWithAccountUUIDAndKeyType();

    String[] getKeyTypes();

    String getPlatform();

    String getDeviceFingerPrint();
}
