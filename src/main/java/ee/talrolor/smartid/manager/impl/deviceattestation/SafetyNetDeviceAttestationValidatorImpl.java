/*
 * Validates a SafetyNet JWS response with the same steps as the SafetyDetect validator, but with
 * the checks written inline. It extracts and parses the payload, then compares nonce, package
 * name, certificate digests and APK digest with this app. The outcome is wrapped in a SafetyNet
 * result. Empty input and parse failures give code 50012, and an exception during the checks gives
 * 50007. A fully processed payload gets 0 or 50011, depending on whether its error field is empty.
 */
package ee.talrolor.smartid.manager.impl.deviceattestation;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import ee.talrolor.smartid.dto.deviceattestation.SafetyNetAttestation;
import ee.talrolor.smartid.dto.deviceattestation.SafetyNetPayload;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.deviceattestation.SafetyNetDeviceAttestationValidator;
import ee.talrolor.smartid.util.Log;
import ee.talrolor.smartid.util.Util;

import com.google.gson.GsonBuilder;

import kotlin.jvm.internal.Intrinsics;

public final class SafetyNetDeviceAttestationValidatorImpl
        implements SafetyNetDeviceAttestationValidator {
    @NonNull
    private final ServiceAccess serviceAccess;
    @NonNull
    private final Log log;

    public SafetyNetDeviceAttestationValidatorImpl(@NonNull final ServiceAccess serviceAccess) {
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
        // Null and "" both go to the invalid branch at the end.
        if (jwsResult != null && !TextUtils.isEmpty(jwsResult)) {
            final SafetyNetPayload payload;
            try {
                final String payloadString = serviceAccess.getCryptoLibEncodingOp().parseAndExtractPayloadFromJWS(jwsResult);
                Intrinsics.checkNotNullExpressionValue(payloadString, "serviceAccess.cryptoLibE\u2026PayloadFromJWS(jwsResult)");
                payload = new GsonBuilder().create().fromJson(payloadString, SafetyNetPayload.class);
                if (payload == null) {
                    String message = "The parsed SafetyNetPayload object can't be null!".toString();
                    throw new IllegalArgumentException(message);
                }
            } catch (Exception e) {
                //a valid payload could not be extracted from the received jwsResult String
                log.e("validateAttestationResponse", e);

                // No payload was parsed, so null is stored; the caught exception travels with the
                // result.
                SafetyNetAttestation attestation = SafetyNetAttestation.create(jwsResult, null, false,
                        50012L);

                Intrinsics.checkNotNullExpressionValue(attestation, "create(\n                \u2026INVALID\n                )");

                return new DeviceAttestationWorkerResult.SafetyNet(attestation, e);
            }

            boolean valid;
            try {
                // Encoding happens inside the try, before the flag is set, so a failure here is
                // reported as a check error with code 50007 rather than as a mismatch.
                final String payloadNonce = serviceAccess.getCryptoLibEncodingOp().encodeBytesToBase64(originalNonce);
                Intrinsics.checkNotNullExpressionValue(payloadNonce, "serviceAccess.cryptoLibE\u2026esToBase64(originalNonce)");
                // The flag is only ever cleared after this point, so all four checks run and each
                // mismatch is logged.
                valid = true;

                if (!TextUtils.equals(payloadNonce, payload.getNonce())) {
                    log.w("validateAttestationResponse - nonce doesn't match!");
                    valid = false;
                }

                if (!TextUtils.equals(serviceAccess.getApplicationContext().getPackageName(), payload.getApkPackageName())) {
                    log.w("validateAttestationResponse - apkPackageName doesn't match!");
                    valid = false;
                }

                // Order-insensitive comparison, so certificate digests listed in any order still
                // match.
                if (!Util.arrayEqualsIgnoreOrder(Util.getApkCertificateDigestSha256Base64(serviceAccess.getApplicationContext(),
                        serviceAccess.getCryptoLib()),
                        payload.getApkCertificateDigestSha256())) {
                    log.w("validateAttestationResponse - apkCertificateDigestSha256 doesn't match!");
                    valid = false;
                }

                if (!TextUtils.equals(Util.getApkDigestSha256(serviceAccess.getApplicationContext(), serviceAccess.getCryptoLib()),
                        payload.getApkDigestSha256())) {
                    log.w("validateAttestationResponse - apkDigestSha256 doesn't match!");
                    valid = false;
                }
            } catch (Throwable e) {
                //an error happened during validation of the received JWS String
                log.e("validateAttestationResponse", e);

                // Validation did not finish, so validity is false, while the parsed payload is
                // still stored.
                SafetyNetAttestation attestation = SafetyNetAttestation.create(jwsResult, payload, false,
                        50007L);

                Intrinsics.checkNotNullExpressionValue(attestation, "create(\n                \u2026URATION\n                )");

                return new DeviceAttestationWorkerResult.SafetyNet(attestation, e);
            }


            // Validity and the process error code are set separately. A payload whose fields all
            // match but whose error is non-empty gets valid true with 50011. Mismatched fields
            // with an empty error give false with 0.
            SafetyNetAttestation attestation = SafetyNetAttestation.create(jwsResult, payload, valid,
                    fillInProcessErrorInCaseIfInternalSafetyNetError(payload));
            Intrinsics.checkNotNullExpressionValue(attestation, "create(\n                \u2026or(payload)\n            )");

            return new DeviceAttestationWorkerResult.SafetyNet(attestation, null);
        } else {
            log.e("validateAttestationResponse: SafetyNet result is invalid");

            SafetyNetAttestation attestation = SafetyNetAttestation.create(jwsResult, null, false,
                    50012L);

            Intrinsics.checkNotNullExpressionValue(attestation, "create(\n                \u2026INVALID\n                )");

            // Unlike a parse failure, this result carries no Throwable.
            return new DeviceAttestationWorkerResult.SafetyNet(attestation, null);
        }
    }

    /**
     * Only whether the error field is empty matters: null and "" both give 0, and any other text
     * gives 50011.
     */
    private long fillInProcessErrorInCaseIfInternalSafetyNetError(SafetyNetPayload payload) {
        //a non-empty error in the SafetyNet payload is reported as a process error
        return TextUtils.isEmpty(payload.getError()) ? 0L : 50011L;
    }

    public final ServiceAccess getServiceAccess() {
        return this.serviceAccess;
    }

}
