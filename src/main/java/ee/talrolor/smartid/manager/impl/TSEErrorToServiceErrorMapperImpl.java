/*
 * Converts an error from the TSE layer into a SmartIdError and then tries to complete its account
 * key status. The key UUID is taken from the error's raw JSON data when it is missing. Only after
 * that is the key type looked up from the stored accounts by that UUID, so the two steps must run
 * in this order. Each step that succeeds writes the updated status into the error's extras; a step
 * that cannot proceed leaves the error as it is.
 */
package ee.talrolor.smartid.manager.impl;

import android.text.TextUtils;

import ee.talrolor.smartid.dto.ServiceAccountKeyStatusWrapper;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.ServiceAccountKeyStatus;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.TSEErrorToServiceErrorMapper;
import ee.talrolor.smartid.tse.dto.BaseError;
import ee.talrolor.smartid.util.Log;

import com.google.gson.GsonBuilder;

import java.util.Objects;

public class TSEErrorToServiceErrorMapperImpl implements TSEErrorToServiceErrorMapper {

    private final ServiceAccess serviceAccess;
    private final Log log = Log.getInstance(this);

    public TSEErrorToServiceErrorMapperImpl(ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;
    }

    /**
     * If the key status of the error has no keyUUID, reads it from the JSON rawErrorData
     * (if present there) and stores the updated key status into the error extras.
     */
    void addKeyUUIDIfNeeded(SmartIdError serviceError) {
        // Three early exits, each only logged: there is no key status to update, a key UUID is
        // already present, or there is no raw data to parse.
        if (serviceError.getServiceAccountKeyStatus() == null) {
            log.d("addKeyUUIDToServiceAccountKeyStatusIfNeeded: Impossible to add the keyUUID, the serviceError.getServiceAccountKeyStatus() == null");
        } else {
            if (!TextUtils.isEmpty(serviceError.getServiceAccountKeyStatus().getKeyUUID())) {
                log.d("addKeyUUIDToServiceAccountKeyStatusIfNeeded: No need to add the keyUUID, it is already filled - "
                        + serviceError.getServiceAccountKeyStatus().getKeyUUID());
            } else if (TextUtils.isEmpty(serviceError.getRawErrorData())) {
                log.d("addKeyUUIDToServiceAccountKeyStatusIfNeeded: Impossible to add the keyUUID, the serviceError.getRawErrorData() is empty");
            } else {
                // Gson parses the whole raw error data as a ServiceAccountKeyStatusWrapper.
                // Malformed JSON makes Gson throw, and that is not caught here, so it propagates
                // out of map.
                ServiceAccountKeyStatusWrapper keyStatus = new GsonBuilder().create().fromJson(serviceError.getRawErrorData(), ServiceAccountKeyStatusWrapper.class);
                if (!keyStatus.hasKeyInfo()) {
                    log.d("addKeyUUIDToServiceAccountKeyStatusIfNeeded: Unable to find the keyUUID from SmartIdError extras");
                } else {
                    // The existing status object is modified in place and then stored again in the
                    // extras, so the extras entry carries the added key UUID.
                    ServiceAccountKeyStatus newKeyStatusInfo = serviceError.getServiceAccountKeyStatus();
                    newKeyStatusInfo.setKeyUUID(keyStatus.getKeyUUID());

                    serviceError.createOrGetExtras()
                            .putSerializable("ee.talrolor.smartid.EXTRA_SERVICE_ACCOUNT_KEY_STATUS_INFO", newKeyStatusInfo);

                    log.d("addKeyUUIDToServiceAccountKeyStatusIfNeeded: Added keyUUID " + keyStatus.getKeyUUID() + " to error " + serviceError.getHumanReadableErrorCodeName());
                }
            }
        }
    }

    /**
     * Acts only when a key status exists, its key type is empty and its key UUID is present. After
     * addKeyUUIDIfNeeded, that UUID may be one just taken from the raw data. An empty or null type
     * from the stored account manager leaves the error unchanged.
     */
    void addKeyTypeIfNeeded(SmartIdError serviceError) {
        if (serviceError.getServiceAccountKeyStatus() != null
                && TextUtils.isEmpty(serviceError.getServiceAccountKeyStatus().getKeyType())
                && !TextUtils.isEmpty(serviceError.getServiceAccountKeyStatus().getKeyUUID())) {
            // The emptiness check above already rules out null, so requireNonNull here cannot
            // throw.
            final String keyUUID = Objects.requireNonNull(serviceError.getServiceAccountKeyStatus().getKeyUUID());
            String keyType = serviceAccess.getStoredAccountManager().getKeyTypeForKeyUUID(keyUUID);

            if (!TextUtils.isEmpty(keyType)) {
                ServiceAccountKeyStatus newKeyStatusInfo = serviceError.getServiceAccountKeyStatus();
                // The type is known to be non-empty at this point. The status is updated and
                // written to the extras under the same key that addKeyUUIDIfNeeded uses, replacing
                // that entry.
                newKeyStatusInfo.setKeyType(Objects.requireNonNull(keyType));

                serviceError.createOrGetExtras()
                        .putSerializable("ee.talrolor.smartid.EXTRA_SERVICE_ACCOUNT_KEY_STATUS_INFO", newKeyStatusInfo);

                log.d("addKeyTypeToServiceAccountKeyStatusIfNeeded: Added keyType " + keyType + " to error " + serviceError.getHumanReadableErrorCodeName()
                        + " for key with UUID " + keyUUID);
            }
        }
    }

    @Override
    public SmartIdError map(BaseError tseError) {

        // Nothing in map catches exceptions, so anything thrown while creating or enriching the
        // error propagates to its caller.
        SmartIdError serviceError = SmartIdError.from(serviceAccess, tseError);

        /**
         * Step-1: Try to add the keyUUID
         */
        addKeyUUIDIfNeeded(serviceError);

        /**
         * Step-2: Try to add the keyType if we know the keyUUID
         */
        addKeyTypeIfNeeded(serviceError);

        return serviceError;

    }
}
