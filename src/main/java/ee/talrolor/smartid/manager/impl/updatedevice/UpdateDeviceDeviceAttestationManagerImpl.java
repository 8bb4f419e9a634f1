/*
 * Decides whether device attestation results must be sent again with an updateDevice request. It
 * compares two SHA-1 fingerprints separately for SafetyNet and SafetyDetect: one for what was last
 * sent, kept in crypto-lib storage, and one computed from the attestation currently held in
 * memory. setLastDeviceAttestation fills the in-memory state,
 * setDeviceAttestationFromLastSentToServerByUpdateDevice records the sent fingerprints, and
 * isUpdateDeviceNeededForDeviceAttestation compares the two. Each fingerprint covers the JWS
 * payload without its nonce, timestampMs and extension fields, the JWS header, a signed flag and a
 * description of the local attestation status. A change in only those three payload fields
 * therefore leaves the fingerprint unchanged.
 */
package ee.talrolor.smartid.manager.impl.updatedevice;

import android.text.TextUtils;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.cryptolib.CryptoLib;
import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.dto.deviceattestation.DeviceAttestation;
import ee.talrolor.smartid.dto.deviceattestation.SafetyDetectAttestation;
import ee.talrolor.smartid.dto.deviceattestation.SafetyNetAttestation;
import ee.talrolor.smartid.dto.jsonrpc.param.RegisterDeviceData;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.updatedevice.UpdateDeviceDeviceAttestationManager;
import ee.talrolor.smartid.util.Log;
import ee.talrolor.smartid.util.Util;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager that is responsible for checking if it is necessary to send 'updateDevice'
 * request to backend based on device attestation status changes.
 */
public class UpdateDeviceDeviceAttestationManagerImpl implements
        UpdateDeviceDeviceAttestationManager {

    /**
     * Supplies the application context, the storage ids of the sent hashes, and the crypto-lib
     * storage, encoding and crypto operations used below.
     */
    private final ServiceAccess serviceAccess;
    private final Log log;
    /**
     * The latest attestation per system, or null until one is set; while null, the current hash
     * for that system is also null.
     */
    private SafetyNetAttestation lastSafetyNetAttestation;
    private SafetyDetectAttestation lastSafetyDetectAttestation;

    public UpdateDeviceDeviceAttestationManagerImpl(ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;

        log = Log.getInstance(UpdateDeviceDeviceAttestationManagerImpl.class);
    }

    @Override
    public boolean isUpdateDeviceNeededForDeviceAttestation() {
        // Both checks run before the OR, so both results are always computed and logged, even when
        // the first is already true.
        boolean isRequiredForSafetyNet = isUpdateDeviceNeededForSafetyNetAttestation();
        boolean isRequiredForSafetyDetect = isUpdateDeviceNeededForSafetyDetectAttestation();

        log.d("isUpdateDeviceNeededForDeviceAttestation - isRequiredForSafetyNet: " +
                        isRequiredForSafetyNet + ", isRequiredForSafetyDetect: " +
                        isRequiredForSafetyDetect);

        return isRequiredForSafetyNet || isRequiredForSafetyDetect;
    }

    public final boolean isUpdateDeviceNeededForSafetyNetAttestation() {
        String sentResultHash = getSentSafetyNetResultHash();
        String currentResultHash = getCurrentSafetyNetResultHash();

        // TextUtils.equals treats two nulls as equal: with no stored hash and no held attestation,
        // no update is needed. A stored hash paired with a null current hash counts as a change.
        boolean isSafetyNetResultChanged = !TextUtils.equals(sentResultHash, currentResultHash);

        if (isSafetyNetResultChanged) {
            log.d("isUpdateDeviceNeededForSafetyNetAttestation - SafetyNet result changed, " +
                    "update is needed (sent: " + sentResultHash + ", current: " +
                    currentResultHash + ")");
        }

        return isSafetyNetResultChanged;
    }

    public final boolean isUpdateDeviceNeededForSafetyDetectAttestation() {
        String sentResultHash = getSentSafetyDetectResultHash();
        String currentResultHash = getCurrentSafetyDetectResultHash();

        boolean isSafetyDetectResultChanged = !TextUtils
                .equals(sentResultHash, currentResultHash);

        if (isSafetyDetectResultChanged) {
            log.d("isUpdateDeviceNeededForSafetyDetectAttestation - SafetyDetect result changed, " +
                    "update is needed (sent: " + sentResultHash + ", current: " +
                    currentResultHash + ")");
        }

        return isSafetyDetectResultChanged;
    }

    @Override
    public String getLastSafetyNetAttestationPayloadJWS() {
        // Returns null while no SafetyNet attestation has been set.
        return getLastSafetyNetAttestation() == null
                ? null : getLastSafetyNetAttestation().getPayloadJWS();
    }

    @Override
    public String getLastSafetyDetectAttestationPayloadJWS() {
        return getLastSafetyDetectAttestation() == null
                ? null : getLastSafetyDetectAttestation().getPayloadJWS();
    }

    @Override
    public void setDeviceAttestationFromLastSentToServerByUpdateDevice(
            RegisterDeviceData registerDeviceData) {
        // Each stored hash pairs the JWS taken from the request with the description of the
        // attestation currently held in memory. A later comparison matches only if the held
        // attestation still yields the same JWS content and description.
        try {
            storeSafetyNetResultHash(computeSafetyNetHash(
                    registerDeviceData.getProperties().getSafetyNetAttestationResult(),
                    describeLastSafetyNetAttestation()));

            storeSafetyDetectResultHash(computeSafetyDetectHash(
                    registerDeviceData.getProperties().getSafetyDetectAttestationResult(),
                    describeLastSafetyDetectAttestation()));
        } catch (StorageException e) {
            // StorageException is checked, but this override declares no exceptions; sneakyThrow
            // lets callers receive the original StorageException unwrapped.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void setLastDeviceAttestation(DeviceAttestation deviceAttestation) {
        // Attestations of any other system are ignored. The casts rely on each system flag
        // matching its concrete attestation class.
        if (deviceAttestation.isAttestationSystemSafetyNet()) {
            setLastSafetyNetAttestation((SafetyNetAttestation) deviceAttestation);
        } else if (deviceAttestation.isAttestationSystemSafetyDetect()) {
            setLastSafetyDetectAttestation((SafetyDetectAttestation) deviceAttestation);
        }
    }

    private String describeLastSafetyDetectAttestation() {
        // Fills the shared string resource with system type, parsable flag, local validation flag
        // and error code. Returns null when nothing is held, and appendIfNotEmpty then adds
        // nothing for it.
        return getLastSafetyDetectAttestation() == null ? null : serviceAccess.getApplicationContext()
                .getString(
                        R.string.text_device_attestation_results_local_z_name_x_parseable_y_validatable_x_error,
                        getLastSafetyDetectAttestation().getAttestationSystemType(),
                        String.valueOf(getLastSafetyDetectAttestation().isAttestationDataParsable()),
                        String.valueOf(getLastSafetyDetectAttestation().isLocalBinaryValidationSuccessful()),
                        String.valueOf(getLastSafetyDetectAttestation().getErrorCode()));
    }

    private String describeLastSafetyNetAttestation() {
        return getLastSafetyNetAttestation() == null ? null : serviceAccess.getApplicationContext()
                .getString(
                        R.string.text_device_attestation_results_local_z_name_x_parseable_y_validatable_x_error,
                        getLastSafetyNetAttestation().getAttestationSystemType(),
                        String.valueOf(getLastSafetyNetAttestation().isAttestationDataParsable()),
                        String.valueOf(getLastSafetyNetAttestation().isLocalBinaryValidationSuccessful()),
                        String.valueOf(getLastSafetyNetAttestation().getErrorCode()));
    }

    private String getSentSafetyDetectResultHash() {
        // The anonymous TypeToken subclass captures String as the type that storage deserialises
        // into.
        Type typeToken = new TypeToken<String>() {
        }.getType();

        // Returns the hash stored at the last send, so the comparison survives a restart of the
        // manager.
        return serviceAccess.getCryptoLibStorageOp()
                .retrieveData(serviceAccess.getSafetyDetectResultHashStorageId(), typeToken);
    }

    private String getSentSafetyNetResultHash() {
        Type typeToken = new TypeToken<String>() {
        }.getType();

        return serviceAccess.getCryptoLibStorageOp()
                .retrieveData(serviceAccess.getSafetyNetResultHashStorageId(), typeToken);
    }

    public String getCurrentSafetyNetResultHash() {
        // Null when no attestation is held. The calculation itself also returns null for an empty
        // JWS or on failure.
        return getLastSafetyNetAttestation() != null ? computeSafetyNetHash(
                getLastSafetyNetAttestation().getPayloadJWS(),
                describeLastSafetyNetAttestation()) : null;
    }

    public String getCurrentSafetyDetectResultHash() {
        return getLastSafetyDetectAttestation() != null ? computeSafetyDetectHash(
                getLastSafetyDetectAttestation().getPayloadJWS(),
                describeLastSafetyDetectAttestation()) : null;
    }

    public final SafetyNetAttestation getLastSafetyNetAttestation() {
        return this.lastSafetyNetAttestation;
    }

    private void setLastSafetyNetAttestation(SafetyNetAttestation lastSafetyNetAttestation) {
        this.lastSafetyNetAttestation = lastSafetyNetAttestation;
    }

    private SafetyDetectAttestation getLastSafetyDetectAttestation() {
        return this.lastSafetyDetectAttestation;
    }

    private void setLastSafetyDetectAttestation(SafetyDetectAttestation lastSafetyDetectAttestation) {
        this.lastSafetyDetectAttestation = lastSafetyDetectAttestation;
    }

    public final ServiceAccess getServiceAccess() {
        return serviceAccess;
    }

    /**
     * Both compute methods delegate to the same calculation, so SafetyNet and SafetyDetect
     * fingerprints are built identically.
     */
    private String computeSafetyNetHash(String safetyNetPayloadJWS, String describedSafetyNetAttestationResult) {
        return calculateDeviceAttestationJWSMeaning(safetyNetPayloadJWS, describedSafetyNetAttestationResult);
    }

    private String computeSafetyDetectHash(String safetyDetectPayloadJWS, String describedSafetyDetectAttestationResult) {
        return calculateDeviceAttestationJWSMeaning(safetyDetectPayloadJWS, describedSafetyDetectAttestationResult);
    }

    private void storeSafetyNetResultHash(String safetyNetResultHash) throws StorageException {
        serviceAccess.getCryptoLibStorageOp().storeData(
                serviceAccess.getSafetyNetResultHashStorageId(), safetyNetResultHash);
    }

    private void storeSafetyDetectResultHash(String safetyDetectResultHash) throws StorageException {
        serviceAccess.getCryptoLibStorageOp().storeData(
                serviceAccess.getSafetyDetectResultHashStorageId(), safetyDetectResultHash);
    }

    public final String calculateDeviceAttestationJWSMeaning(final String payloadJWS,
                                                final String describedAttestationResult) {
        // Stays null when the JWS is empty or any step throws; errors are logged and never
        // propagated to callers.
        String safetyJwsHash = null;

        if (payloadJWS != null && !TextUtils.isEmpty(payloadJWS)) {
            try {
                StringBuilder meaning = new StringBuilder();

                // Append JWS payload
                String safetyNetPayload = serviceAccess.getCryptoLibEncodingOp()
                        .parseAndExtractPayloadFromJWS(payloadJWS);

                // The append order fixes the hash. Reordering changes every value, so stored
                // hashes would stop matching and trigger updates. Example: a signed JWS with
                // header {"alg":"RS256"} and payload {"a":1,"nonce":"x"} yields
                // {"a":1}{"alg":"RS256"}{"signed":"true"} followed by the description.
                appendPayloadWithoutVolatileFields(safetyNetPayload, meaning);
                appendJwsHeader(payloadJWS, meaning);
                appendSignedFlag(payloadJWS, meaning);
                appendIfNotEmpty(describedAttestationResult, meaning);

                Log.getInstance(Util.class).d("calculateDeviceAttestationJWSMeaning - " +
                        "meaning: " + meaning);

                // The meaning string is encoded with CryptoLib.DEFAULT_ENCODING, digested with
                // SHA-1 and returned Base64-encoded; this is the form stored and compared.
                safetyJwsHash = serviceAccess.getCryptoLibEncodingOp().digestAndEncodeToBase64(
                        meaning.toString().getBytes(CryptoLib.DEFAULT_ENCODING), "SHA-1");
            } catch (CryptoRuntimeException e) {
                // Both catch branches log identically and leave the result null.
                Log.getInstance(Util.class).e("calculateDeviceAttestationJWSMeaning", e);
            } catch (Exception e) {
                Log.getInstance(Util.class).e("calculateDeviceAttestationJWSMeaning", e);
            }
        }

        return safetyJwsHash;
    }

    private void appendPayloadWithoutVolatileFields(final String payload, final StringBuilder meaning) {
        // Append the payload without its 'nonce', 'timestampMs' and 'extension' fields.
        // All other fields are used for hash calculation.
        if (!TextUtils.isEmpty(payload)) {
            try {
                JSONObject payloadJson = new JSONObject(payload);
                // These fields differ on each attestation call, so they are dropped to keep the
                // hash stable. Removing a key that is absent does nothing.
                payloadJson.remove("nonce");
                payloadJson.remove("timestampMs");
                payloadJson.remove("extension");

                meaning.append(payloadJson.toString());
            } catch (JSONException e) {
                Log.getInstance(Util.class).e("calculateDeviceAttestationJWSMeaning", e);
            }
        }
    }

    private void appendJwsHeader(final String jwsString, final StringBuilder meaning) {
        // Append JWS header as JSON, if it is present
        String header = serviceAccess.getCryptoLibEncodingOp().parseAndExtractHeaderFromJWS(jwsString);

        if (!TextUtils.isEmpty(header)) {
            try {
                // Re-serialising the header through JSONObject emits it in compact form, so
                // formatting whitespace in the encoded header does not reach the hash.
                meaning.append(new JSONObject(header).toString());
            } catch (JSONException e) {
                Log.getInstance(Util.class).e("calculateDeviceAttestationJWSMeaning", e);
            }
        }
    }

    private void appendSignedFlag(final String jwsString, final StringBuilder meaning) {
        // Add signature representation
        if (serviceAccess.getCryptoLibCryptoOp().isSignedJWS(jwsString)) {
            // Just append signed flag
            meaning.append("{\"signed\":\"true\"}");
        }
    }

    private void appendIfNotEmpty(final String string, final StringBuilder meaning) {
        // Append given string if it is not null or blank string
        if (!TextUtils.isEmpty(string)) {
            // A null or empty description leaves the meaning unchanged, so attestations without a
            // description hash on JWS content alone.
            meaning.append(string);
        }
    }

    // Rethrows the given exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
