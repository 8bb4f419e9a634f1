/*
 * Stand-in for com.google.android.gms.safetynet.SafetyNetApi (play-services-safetynet): only the
 * attestation response, which carries the JWS that the service returned.
 */
package com.google.android.gms.safetynet;

public interface SafetyNetApi {
    class AttestationResponse {
        private final String jwsResult;

        AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}
