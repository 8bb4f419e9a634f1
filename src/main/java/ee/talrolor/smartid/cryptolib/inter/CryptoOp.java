package ee.talrolor.smartid.cryptolib.inter;

import ee.talrolor.smartid.cryptolib.dto.ClientShare;
import ee.talrolor.smartid.cryptolib.dto.ValuePair;

import com.nimbusds.jose.JWEObject;

import java.math.BigInteger;

/**
 * Defines interface to cryptographic operations.
 */
public interface CryptoOp {

    /**
     * Fixed names for the server and client Diffie-Hellman public keys. Anything that stores or
     * looks up these keys by name depends on these exact strings.
     */
    String KEY_SERVER_DIFFIE_HELLMAN_PUBLIC_KEY = "serverDhPublicKey";
    String KEY_CLIENT_DIFFIE_HELLMAN_PUBLIC_KEY = "clientDhPublicKey";

    /**
     * Values taken by the purpose parameters below. They name which client part a JWE carries.
     */
    String JWE_PURPOSE_VALUE_CLIENT_2ND_PART = "CLIENT2NDPART";
    String JWE_PURPOSE_VALUE_CLIENT_SIGNATURE_SHARE = "CLIENTSIGNATURESHARE";

    /**
     * Purpose value for Diffie-Hellman messages.
     */
    String JWE_PURPOSE_VALUE_DH = "DH";

    /**
     * Values taken by the audience parameters below. They name the side a message is meant for.
     */
    String JWE_AUDIENCE_VALUE_CLIENT = "CLIENT";
    String JWE_AUDIENCE_VALUE_SERVER = "SERVER";

    /**
     * Reads field 'kid' from JSON Web Encryption (JWE) header of given data.
     *
     * @param el Parsed JWE data.
     *
     * @return 'kid' field's value from JWE header.
     */
    String readKeyIdFromJOSEJWE(JWEObject el);

    /**
     * Decrypts received TEK encrypted JWE.
     *
     * @param jweSerializedJson JWE data which will be checked and decrypted.
     * @param keyId             Identifier pointing to key used by crypto lib.
     * @param audience          Intended audience.
     * @param recipient         Intended recipient.
     *
     * @return Decrypted data
     */
    JWEObject
    decryptFromTEKEncryptedJWE(String audience, byte[] jweSerializedJson, String recipient, String keyId, String keyUuid);

    /**
     * Encrypts message to KTK encrypted JWE.
     *
     * @param keyId             Identifier pointing to key used by crypto lib.
     * @param messageToBeCrypted Data to be encrypted
     * @param sender            Intended sender.
     * @param audience          Intended audience.
     * @param purpose           Purpose of the message.
     * @param cty               Content/payload type.
     * @param recipient         Intended recipient.
     * @param timeoutSec        Timeout in seconds.
     *
     * @return Serialized JWE
     */
    String encryptToKTKEncryptedJWE(String keyId, String messageToBeCrypted, String sender, String audience,
                                    String purpose, String cty, String recipient, int timeoutSec);

    /**
     * Counterpart of decryptFromTEKEncryptedJWE. It takes the same audience, recipient, keyId and
     * keyUuid, plus the plaintext bytes, and returns the serialized JWE.
     */
    String encryptToTEKEncryptedJWE(String audience, byte[] messageToBeCrypted, String recipient, String keyId,
                                    String keyUuid);

    /**
     * Takes no key, audience or purpose, unlike the verify methods below.
     */
    boolean isSignedJWS(String jwsSerializedJson);

    /**
     * Verifies signature of received KTK signed JWS.
     *
     * @param signedJwsSerializedJson Serialized JSON Web Signature
     * @param keyId                   Identifier pointing to key used by crypto lib.
     * @param audience                Intended audience.
     *
     * @return Whether the signature is valid
     */
    boolean verifyKTKSignedJWS(String actor, String keyId, String audience, String purpose, String cty, String signedJwsSerializedJson);

    /**
     * Verifies signature of received JWS and checks that its payload
     * contains the required key-value pairs.
     *
     * @param signedJwsSerializedJson Serialized Json Web Signature, which will be
     *                                checked
     * @param keyType                 Represents used key type.
     * @param audience                Intended audience.
     * @param requiredKeyValuePairs   String key-value pairs which have to be present in payload.
     *
     * @return Whether the signature is valid and the required values are present
     */
    boolean verifyKTKSignedJWSAndCheckForRequiredContentValues(String actor, String keyType, String audience,
                                                               String purpose, String cty, String signedJwsSerializedJson,
                                                               ValuePair<String, String>[] requiredKeyValuePairs);

    /**
     * Encrypts given secret.
     *
     * @param keyId  Identifier pointing to key used by crypto lib.
     * @param secret Secret which will be encrypted
     *
     * @return Encrypted client share
     */
    ClientShare encryptKey(BigInteger secret, String keyId, int size);

    /**
     * Decrypts client share encrypted with {@link CryptoOp#encryptKey(BigInteger, String, int)}.
     *
     * @param keyId    Encoded key identity
     * @param clientShare Encrypted client share
     *
     * @return Decrypted key
     */
    BigInteger decryptKey(ClientShare clientShare, String keyId);
}
