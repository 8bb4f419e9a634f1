/*
 * Validates a SafetyDetect JWS response. The payload is extracted through the crypto encoding op
 * and parsed with Gson into SafetyDetectPayload. Nonce, package name, signing certificate digests
 * and APK digest are then compared with this app. Every path returns a SafetyDetect result: empty
 * input and parse failures give code 50025, an exception during the checks gives 50020, and
 * otherwise the attestation carries the combined validity flag with code 0.
 */
package ee.talrolor.smartid.manager.impl.deviceattestation;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import ee.talrolor.smartid.dto.deviceattestation.SafetyDetectAttestation;
import ee.talrolor.smartid.dto.deviceattestation.SafetyDetectPayload;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.util.Log;
import ee.talrolor.smartid.util.Util;

import com.google.gson.GsonBuilder;

import kotlin.jvm.internal.Intrinsics;

public final class SafetyDetectDeviceAttestationValidatorImpl
        implements SafetyDetectDeviceAttestationValidator {

    @NonNull
    private final ServiceAccess serviceAccess;
    @NonNull
    private final Log log;

    public SafetyDetectDeviceAttestationValidatorImpl(@NonNull final ServiceAccess serviceAccess) {
        Intrinsics.checkNotNullParameter(serviceAccess, "serviceAccess");
        this.serviceAccess = serviceAccess;
        Log log = Log.getInstance(this);
        Intrinsics.checkNotNullExpressionValue(log, "getInstance(this)");
        this.log = log;
    }

    @NonNull
    @Override
    public DeviceAttestationWorkerResult validateAttestationResponse(String jwsResult, @NonNull byte[] originalNonce) {
        Intrinsics.checkNotNullParameter(originalNonce, "originalNonce");
        // Both null and "" take the invalid branch, which attaches no Throwable, unlike a parse
        // failure.
        if (jwsResult != null && !TextUtils.isEmpty(jwsResult)) {
            final SafetyDetectPayload payload;
            try {
                final String payloadString = serviceAccess.getCryptoLibEncodingOp().parseAndExtractPayloadFromJWS(jwsResult);
                Intrinsics.checkNotNullExpressionValue(payloadString, "serviceAccess.cryptoLibE\u2026PayloadFromJWS(jwsResult)");
                // Gson can return null, for example for empty JSON text, so the result is checked
                // below.
                payload = new GsonBuilder().create().fromJson(payloadString, SafetyDetectPayload.class);
                if (payload == null) {
                    // The exception thrown here is caught just below, so a null payload ends the
                    // same way as any other parse failure.
                    String message = "The parsed SafetyDetectPayload object can't be null!".toString();
                    throw new IllegalArgumentException(message);
                }
            } catch (Exception e) {
                //a valid payload could not be extracted from the received jwsResult String
                log.e("validateAttestationResponse", e);

                // No payload could be parsed, so null is stored and validity is false.
                return new DeviceAttestationWorkerResult.SafetyDetect(SafetyDetectAttestation.Companion.create$splitkey_service_release(jwsResult, null, false,
                        50025L), e);
            }

            boolean valid = false;

            try {
                // The flag starts true and the helpers can only clear it, so one mismatch decides
                // the result. All four checks still run, and each mismatch gets its own log line.
                // Example: the nonce matches but the package name differs, so the flag goes true,
                // true, false, and stays false through the certificate and APK checks.
                valid = true;
                valid = validateNonce(originalNonce, payload, valid);
                valid = validatePackageName(payload, valid);
                valid = validateCertificateHash(payload, valid);
                valid = validateAPKHash(payload, valid);
            } catch (Throwable e) {
                //an error happened during validation of the received JWS String
                this.log.e("validateAttestationResponse", e);

                // The parsed payload is kept for inspection, but validity is forced to false.
                return new DeviceAttestationWorkerResult.SafetyDetect(SafetyDetectAttestation.Companion.create$splitkey_service_release(jwsResult, payload, false,
                        50020L), e);
            }

            // Code 0 is used even when a mismatch cleared the flag; a mismatch shows up only
            // through valid being false.
            return new DeviceAttestationWorkerResult.SafetyDetect(SafetyDetectAttestation.Companion.create$splitkey_service_release(jwsResult, payload, valid, 0L), null);
        } else {
            //SafetyDetect result is invalid
            this.log.e("validateAttestationResponse: SafetyDetect result is invalid");

            return new DeviceAttestationWorkerResult.SafetyDetect(SafetyDetectAttestation.Companion.create$splitkey_service_release(jwsResult, null, false,
                    50025L), null);
        }
    }

    /**
     * Returns the incoming flag unchanged on a match, so an earlier failure is never undone.
     */
    private boolean validatePackageName(SafetyDetectPayload payload, boolean valid) {
        if (!TextUtils.equals(serviceAccess.getApplicationContext().getPackageName(), payload.getApkPackageName())) {
            log.w("validateAttestationResponse - apkPackageName doesn't match!");
            valid = false;
        }
        return valid;
    }

    private boolean validateNonce(byte[] originalNonce, SafetyDetectPayload payload, boolean valid) {
        // The nonce is compared as Base64 text. The original bytes are encoded and compared as an
        // exact string with the payload's nonce, so any difference in encoding counts as a
        // mismatch.
        final String payloadNonce = serviceAccess.getCryptoLibEncodingOp().encodeBytesToBase64(originalNonce);
        Intrinsics.checkNotNullExpressionValue(payloadNonce, "serviceAccess.cryptoLibE\u2026esToBase64(originalNonce)");

        if (!TextUtils.equals(payloadNonce, payload.getNonce())) {
            log.w("validateAttestationResponse - nonce doesn't match!");
            valid = false;
        }
        return valid;
    }

    private boolean validateAPKHash(SafetyDetectPayload payload, boolean valid) {
        // The APK digest is computed from the installed app on each call and compared exactly with
        // the payload's string.
        if (!TextUtils.equals(Util.getApkDigestSha256(serviceAccess.getApplicationContext(), serviceAccess.getCryptoLib()), payload.getApkDigestSha256())) {
            log.w("validateAttestationResponse - apkDigestSha256 doesn't match!");
            valid = false;
        }
        return valid;
    }

    private boolean validateCertificateHash(SafetyDetectPayload payload, boolean valid) {
        // The comparison ignores order, so the payload may list the same certificate digests in a
        // different order and still match.
        if (!Util.arrayEqualsIgnoreOrder(Util.getApkCertificateDigestSha256Base64(serviceAccess.getApplicationContext(),
                serviceAccess.getCryptoLib()),
                payload.getApkCertificateDigestSha256())) {
            log.w("validateAttestationResponse - apkCertificateDigestSha256 doesn't match!");
            valid = false;
        }
        return valid;
    }

    public final ServiceAccess getServiceAccess() {
        return this.serviceAccess;
    }

}
