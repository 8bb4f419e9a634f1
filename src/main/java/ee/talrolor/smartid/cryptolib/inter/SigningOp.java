package ee.talrolor.smartid.cryptolib.inter;

import ee.talrolor.smartid.cryptolib.dto.ClientShare;

/**
 * Signing and Verification Code operations. sign takes the same audience, purpose and content type
 * values that the CryptoOp JWS methods take.
 */
public interface SigningOp {
    /**
     * Signs given data using given client share.
     * @param clientShare Client share of the signing key.
     * @param dataToBeSigned Data which will be signed.
     *
     * @return JWS signature created for given payload.
     */
    String sign(ClientShare clientShare, String dataToBeSigned, int coordinateLength, String aud,
                         String purpose, String cty);

    /**
     * Generates Verification Code for given hash.
     *
     * @param hash The hash, for which Verification Code is generated.
     *
     * @return Verification Code
     */
    String generateVerificationCode(final String hash);
}
