/*
 * Protects a client key share with a PIN, and builds, decrypts and verifies JOSE objects using the
 * Nimbus library. encryptKey and decryptKey both go through deriveAndCrypt, which stretches the
 * PIN bytes with PBKDF2 into an AES key and IV and then calls aesCbcCrypt. Both directions use the
 * same salt, iteration count and lengths, so a share opens only with the same PIN bytes. The JWE
 * methods use either a shared symmetric key in direct mode or an RSA public key taken from a
 * base64 X.509 certificate by parsePublicKey. The JWS checks parse through parseJws, compare
 * header fields, then verify the signature; every failure surfaces as a CryptoRuntimeException
 * with a numeric code.
 */
package ee.talrolor.smartid.cryptolib.impl;

import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.dto.ClientShare;
import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.ValuePair;
import ee.talrolor.smartid.cryptolib.inter.CryptoOp;
import ee.talrolor.smartid.cryptolib.inter.EncodingOp;
import ee.talrolor.smartid.cryptolib.util.Util;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSAVerifier;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public final class CryptoOpImpl implements CryptoOp {

  /**
   * This fixed algorithm and method pair is written by encryptToTEKEncryptedJWE and demanded by
   * decryptFromTEKEncryptedJWE, so changing either value changes both sides at once. With direct
   * mode, A128CBC-HS256 needs a 32-byte key.
   */
  final static JWEAlgorithm jweAlgorithm = JWEAlgorithm.DIR;
  final static EncryptionMethod encryptionMethod = EncryptionMethod.A128CBC_HS256;
  /**
   * This one-byte array is the PBKDF2 salt, not a cipher IV; the real IV comes out of the
   * derivation. encryptKey and decryptKey must both pass it, or they derive different keys.
   */
  private final byte[] zeroIv = new byte[]{0};
  /**
   * Supplies the base64, integer and padding conversions used by the key-share and KTK paths.
   */
  private EncodingOp encodingOp;

  public CryptoOpImpl(EncodingOp encodingOp) {
    this.encodingOp = encodingOp;
  }

  /**
   * Runs the input through an AES/CBC/NoPadding cipher.
   *
   * @param mode either Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
   */
  private byte[] aesCbcCrypt(int mode, SecretKeySpec secretKeySpec, IvParameterSpec paramSpec, byte[] input) {
    try {
      // With NoPadding, the input length must be a multiple of 16 bytes, or doFinal throws
      // IllegalBlockSizeException. The output has the same length as the input, so decryption
      // returns the block-aligned padded form.
      Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
      cipher.init(mode, secretKeySpec, paramSpec);
      return cipher.doFinal(input);
    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
      // All JCE failures collapse into one code, keeping only the underlying message.
      throw new CryptoRuntimeException(104, e.getMessage());
    }
  }

  @Override
  public BigInteger decryptKey(final ClientShare encipheredShare, final String pin) {
    Util.throwIfNull(encipheredShare, "ClientShare can't be null!");
    Util.throwIfNull(pin, "Pin can't be null!");

    final byte[] iv = zeroIv;
    // The ciphertext length fixes the plaintext length, because the cipher neither adds nor strips
    // padding.
    byte[] keyShareBytes = Base64.decode(encipheredShare.getKeyShare());
    byte[] formattedKey;
    try {
      // The PIN's UTF-8 bytes are the PBKDF2 password, so the same visible PIN encoded with
      // differently composed characters gives other bytes and another key.
      formattedKey = pin.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new CryptoRuntimeException(115, "Unsupported encoding");
    }
    // Salt, iteration count and 128-bit lengths must match those in encryptKey exactly, or the
    // derived key and IV differ and the output is garbage rather than an error.
    byte[] share = deriveAndCrypt(formattedKey, iv, 1, 128, keyShareBytes, Cipher.DECRYPT_MODE, encipheredShare.getKeySize());
    // Signum 1 reads the bytes as an unsigned magnitude, so leading zero bytes from padding drop
    // out and a set high bit does not make the value negative. For example, 00 00 01 2C gives 300.
    return new BigInteger(1, share);
  }

  @Override
  public ClientShare encryptKey(final BigInteger keyShare, final String pin, final int keySize) {
    Util.throwIfNull(pin, "Pin parameter can't be null!");
    Util.throwIfNull(keyShare, "Key parameter can't be null!");

    final byte[] iv = zeroIv;
    byte[] formattedKey;
    try {
      formattedKey = pin.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new CryptoRuntimeException(115, "Unsupported encoding");
    }
    // toByteArray gives two's-complement bytes, possibly with a leading sign byte; deriveAndCrypt
    // turns them back into a BigInteger before re-encoding, so that byte does not reach the
    // cipher.
    byte[] privateKeyShare = deriveAndCrypt(formattedKey, iv, 1, 128, keyShare.toByteArray(), Cipher.ENCRYPT_MODE, keySize);
    // The key size is stored beside the ciphertext so that decryptKey can read it back later.
    return new ClientShare(Base64.toBase64String(privateKeyShare), keySize);
  }

  /**
   * Derives an AES key and IV from the given key bytes and runs the input through AES/CBC.
   *
   * @param mode                  either Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
   * @param numberOfBytesToRemove the size the input is padded to before encryption
   */
  private byte[] deriveAndCrypt(byte[] keyBytes, byte[] ivByes, int pbeIterations, int firstLevelResultLength, byte[] input,
      int mode, int numberOfBytesToRemove) {
    // The no-argument generator runs PBKDF2 (PKCS #5 v2) with its default HMAC digest.
    PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator();
    gen.init(keyBytes, ivByes, pbeIterations);
    // Both arguments are in bits. The 32 derived bytes split into a 16-byte AES key followed by a
    // 16-byte IV, and asking for an IV size is what makes the result a ParametersWithIV.
    ParametersWithIV derivedKey = (ParametersWithIV) gen.generateDerivedParameters(firstLevelResultLength, firstLevelResultLength);
    final byte[] aesKey = ((KeyParameter) derivedKey.getParameters()).getKey();
    final byte[] derivedIv = derivedKey.getIV();
    SecretKeySpec secretKey = new SecretKeySpec(aesKey, "AES");
    IvParameterSpec paramSpec = new IvParameterSpec(derivedIv);
    if (mode == Cipher.ENCRYPT_MODE) {
      byte[] inputWOPadding;
      // The round trip through BigInteger lets encodingOp produce positive-integer bytes, which
      // padToSize then extends to numberOfBytesToRemove. That size must come out block-aligned for
      // the NoPadding cipher to accept it.
      byte[] decipheredKeyShare = encodingOp.encodePositiveBigIntegerAsBytes(new BigInteger(input));
      inputWOPadding = encodingOp.padToSize(decipheredKeyShare, numberOfBytesToRemove);
      return aesCbcCrypt(mode, secretKey, paramSpec, inputWOPadding);
    } else if (mode == Cipher.DECRYPT_MODE) {
      // No unpadding is done here; decryptKey removes leading zeros through BigInteger(1, ...).
      byte[] decryptedBytes = aesCbcCrypt(mode, secretKey, paramSpec, input);
      return decryptedBytes;
    } else {
      // Any other mode is rejected with code 105 before a cipher is created.
      throw new CryptoRuntimeException(105, "Illegal Cipher mode!");
    }
  }

  @Override
  public JWEObject decryptFromTEKEncryptedJWE(final String jweString, final byte[] tek, final String expectedKTEKKeyID, final String expectedTEKKeyUUID, final String expectedAudience) {
    Util.throwIfEmpty(jweString, "The \"encryptedJWEString\" parameter can't be empty or null!");
    Util.throwIfEmpty(tek, "The \"keyMaterial\" parameter can't be null!");
    Util.throwIfEmpty(expectedAudience, "The \"audience\" parameter can't be null!");
    // try to parse the string
    JWEObject parsedJWE;
    try {
      // Catching Throwable makes every parse problem, including unchecked ones, come out as code
      // 120.
      parsedJWE = JWEObject.parse(jweString);
    } catch (ParseException e) {
      throw new CryptoRuntimeException(120, e.getMessage());
    } catch (Throwable e) {
      throw new CryptoRuntimeException(120, e.getMessage());
    }

    // check for proper header fields
    JWEHeader parsedHeader = parsedJWE.getHeader();
    if (parsedHeader == null) {
      throw new CryptoRuntimeException(120, "Illegal \"encryptedJWEString\" value supplied, the header is missing!");
    }

    // check for proper algorithm
    if (parsedHeader.getAlgorithm() == null || !parsedHeader.getAlgorithm().equals(this.jweAlgorithm)) {
      throw new CryptoRuntimeException(128, "Encryption algorithm \"" + (parsedHeader.getAlgorithm() == null ? "NULL" : parsedHeader.getAlgorithm().getName()) + "\" not supported!");
    }

    // check for proper encryption method
    if (parsedHeader.getEncryptionMethod() == null || !parsedHeader.getEncryptionMethod().equals(this.encryptionMethod)) {
      throw new CryptoRuntimeException(127, "Encryption method \"" + (parsedHeader.getEncryptionMethod() == null ? "NULL" : parsedHeader.getEncryptionMethod().getName()) + "\" not supported!");
    }

    // if applicable, check for expected encryption key ID
    if (!TextUtils.isEmpty(expectedKTEKKeyID)) {
      String encryptionKeyID = readKeyIdFromJOSEJWE(parsedJWE);

      if (!TextUtils.equals(encryptionKeyID, expectedKTEKKeyID)) {
        throw new CryptoRuntimeException(129, "Encryption key id \"" + parsedHeader.getKeyID() + "\" does not match the required value \"" + expectedKTEKKeyID + "\"");
      }
    }

    // if applicable, and check for expected encryption key UUID
    if (!TextUtils.isEmpty(expectedTEKKeyUUID)) {
      Object encryptionKeyUUID = parsedHeader.getCustomParam("keyUUID");

      // A custom parameter can be any JSON type, so a number fails here even if its text equals
      // the expected UUID.
      if (!(encryptionKeyUUID instanceof String) || !TextUtils.equals((String) encryptionKeyUUID, expectedTEKKeyUUID)) {
        throw new CryptoRuntimeException(129, "Encryption key UUID \"" + parsedHeader.getCustomParam("keyUUID") + "\" does not match the required value \"" + expectedTEKKeyUUID + "\"");
      }
    }

    // check for expected encryption audience
    Object encryptionAudience = parsedHeader.getCustomParam("aud");

    if (!(encryptionAudience instanceof String) || !TextUtils.equals((String) encryptionAudience, expectedAudience)) {
      throw new CryptoRuntimeException(130, "Encryption audience \"" + (parsedHeader.getCustomParam("aud") != null ? parsedHeader.getCustomParam("aud") : "NULL") + "\" not allowed!");
    }

    // decrypt the JWE object
    try {
      // Decryption also checks the authentication tag, so a wrong TEK or altered token raises
      // JOSEException, reported as 104. On success, the returned object's payload holds the
      // plaintext.
      parsedJWE.decrypt(new DirectDecrypter(tek));
    } catch (JOSEException e) {
      throw new CryptoRuntimeException(104, e.getMessage());
    } catch (Throwable e) {
      throw new CryptoRuntimeException(104, e.getMessage());
    }

    // return the decrypted JWE object
    return parsedJWE;
  }

  /**
   * @throws CryptoRuntimeException
   */
  @Override
  public String encryptToKTKEncryptedJWE(final String contentString, final String ktk, final String expectedKTKKeyID, final String expectedEncryptionAlgorithm, final String expectedEncryptionMethod, final String expectedAudiences, final String expectedPurpose, final int coefficientBlockSizeInOctets) {
    // check input parameters
    Util.throwIfNull(contentString, "The payload parameter can't be null!");
    // The ktk is a base64 X.509 certificate, not a bare key, and is checked as such by
    // parsePublicKey.
    Util.throwIfEmpty(ktk, "The base64EncodedCert parameter can't be empty or null!");
    Util.throwIfEmpty(expectedEncryptionAlgorithm, "The algorithmName parameter can't be empty or null!");
    Util.throwIfEmpty(expectedEncryptionMethod, "The encodingName parameter can't be empty or null!");
    Util.throwIfEmpty(expectedKTKKeyID, "The keyId parameter can't be empty or null!");
    Util.throwIfEmpty(expectedAudiences, "The audience parameter can't be empty or null!");
    Util.throwIfEmpty(expectedPurpose, "The purpose parameter can't be empty or null!");

    // parse the public key
    RSAPublicKey rsa = null;

    try {
      // Parsing the certificate before building anything means a bad certificate reports 116
      // rather than the 104 used for encryption failures.
      rsa = parsePublicKey(ktk);
    } catch (Exception e) {
      throw new CryptoRuntimeException(116, e.getMessage());
    }

    // encrypt the payload string to obtain a general JWE object
    JWEObject jwe;

    try {
      // obtain the provided algorithms
      JWEAlgorithm algorithm = JWEAlgorithm.parse(expectedEncryptionAlgorithm);
      EncryptionMethod method = EncryptionMethod.parse(expectedEncryptionMethod);

      // build a JWE header
      JWEHeader.Builder jweHeaderBuilder = new JWEHeader.Builder(algorithm, method);

      jweHeaderBuilder.keyID(expectedKTKKeyID);
      jweHeaderBuilder.customParam("aud", expectedAudiences);
      jweHeaderBuilder.customParam("purpose", expectedPurpose);

      JWEHeader jweHeader = jweHeaderBuilder.build();

      // encrypt

      byte[] E2OSP = encodingOp.encodeI2OSP(encodingOp.decodeDecimalFromBase64(contentString), coefficientBlockSizeInOctets);

      jwe = new JWEObject(jweHeader, new Payload(E2OSP));
      jwe.encrypt(new RSAEncrypter(rsa));
    } catch (CryptoRuntimeException e) {
      // Errors already raised by encodingOp keep their own code instead of being turned into 104.
      throw e;
    } catch (JOSEException e) {
      throw new CryptoRuntimeException(104, e.getMessage());
    } catch (Exception e) {
      throw new CryptoRuntimeException(104, e.getMessage());
    }

    // return the jwe in serialized form
    return jwe.serialize();
  }

  @Override
  public String encryptToTEKEncryptedJWE(String payloadString, byte[] tek, String expectedKTEKKeyID, final String expectedTEKKeyUUID, String expectedAudience) {
    Util.throwIfEmpty(payloadString, "The \"contentString\" parameter can't be empty or null!");
    Util.throwIfEmpty(tek, "The \"keyMaterial\" parameter can't be null!");
    Util.throwIfEmpty(expectedKTEKKeyID, "The \"keyId\" parameter can't be null!");
    Util.throwIfEmpty(expectedTEKKeyUUID, "The \"keyUUID\" parameter can't be null!");
    Util.throwIfEmpty(expectedAudience, "The \"audience\" parameter can't be null!");

    // prepare the JWE header
    JWEHeader.Builder jweHeaderBuilder = new JWEHeader.Builder(jweAlgorithm, encryptionMethod);
    jweHeaderBuilder.keyID(expectedKTEKKeyID);
    jweHeaderBuilder.customParam("keyUUID", expectedTEKKeyUUID);
    jweHeaderBuilder.customParam("aud", expectedAudience);

    Payload payload = new Payload(payloadString);

    // build a JWE object
    JWEObject jweObject;
    try {
      jweObject = new JWEObject(jweHeaderBuilder.build(), payload);
    } catch (IllegalArgumentException e) {
      throw new CryptoRuntimeException(120, e.getMessage());
    } catch (Throwable e) {
      throw new CryptoRuntimeException(120, e.getMessage());
    }

    // do the encryption
    try {
      // DirectEncrypter rejects key lengths it cannot use, and encryption with A128CBC-HS256 needs
      // a 32-byte TEK. Both kinds of failure end as code 104.
      jweObject.encrypt(new DirectEncrypter(tek));
    } catch (KeyLengthException e) {
      throw new CryptoRuntimeException(104, e.getMessage());
    } catch (JOSEException e) {
      throw new CryptoRuntimeException(104, e.getMessage());
    } catch (Throwable e) {
      throw new CryptoRuntimeException(104, e.getMessage());
    }

    // return the JWE object in its JOSE compact serialization form
    return jweObject.serialize();
  }

  @Override
  public boolean isSignedJWS(String unverifiedJWSString) {
    Util.throwIfEmpty(unverifiedJWSString, "The parameter jws can't be empty!");
    JWSObject parsedObject;
    try {
      parsedObject = JWSObject.parse(unverifiedJWSString);
      // This is only structural: a parsed object with a signature part is in SIGNED state, and no
      // key is checked. A true result says nothing about whether the signature is valid, and a
      // string that does not parse throws 122 rather than returning false.
      return (parsedObject.getState() == JWSObject.State.SIGNED || parsedObject.getState() == JWSObject.State.VERIFIED) && parsedObject.getSignature() != null;
    } catch (Exception e) {
      throw new CryptoRuntimeException(122, e.getMessage());
    }
  }

  @Override
  public String readKeyIdFromJOSEJWE(JWEObject jweObject) {
    Util.throwIfNull(jweObject, "The \"jweObject\" parameter can't be null!");
    // A missing header yields null, which decryptFromTEKEncryptedJWE then treats as a key ID
    // mismatch.
    return jweObject.getHeader() != null ? jweObject.getHeader().getKeyID() : null;
  }

  @Override
  public boolean verifyKTKSignedJWS(String jwsString, final String ktkCert, final String expectedKTKKeyID, final String expectedKTKKeyUUID, final String expectedAudiences, final String expectedPurpose) {
    Util.throwIfEmpty(jwsString, "The \"jwsString\" parameter can't be empty or null!");
    Util.throwIfEmpty(ktkCert, "The \"base64EncodedCert\" parameter can't be empty or null!");
    Util.throwIfEmpty(expectedKTKKeyID, "The \"keyId\" parameter can't be empty or null!");
    Util.throwIfEmpty(expectedKTKKeyUUID, "The \"keyUUID\" parameter can't be empty or null!");
    Util.throwIfEmpty(expectedAudiences, "The \"audience\" parameter can't be empty or null!");
    Util.throwIfEmpty(expectedPurpose, "The \"purpose\" parameter can't be empty or null!");

    // A string that does not parse fails with 120 before any header field is looked at.
    JWSObject parsedJWS = parseJws(jwsString);

    JWSHeader parsedHeader = parsedJWS.getHeader();

    // check for proper header fields
    if (parsedHeader == null) {
      throw new CryptoRuntimeException(120, "JWS header is missing!");
    }

    // check for proper algorithm
    if (parsedHeader.getAlgorithm() == null || (!parsedHeader.getAlgorithm().equals(JWSAlgorithm.RS256) && !parsedHeader.getAlgorithm().equals(JWSAlgorithm.RS384) && !parsedHeader.getAlgorithm().equals(JWSAlgorithm.RS512))) {
      throw new CryptoRuntimeException(126, "Signature algorithm \"" + (parsedHeader.getAlgorithm() == null ? "NULL" : parsedHeader.getAlgorithm().getName()) + "\" not allowed!");
    }

    // check the keyId header field
    if (!TextUtils.equals(parsedHeader.getKeyID(), expectedKTKKeyID)) {
      throw new CryptoRuntimeException(129, "Signature keyId header value \"" + parsedHeader.getKeyID() + "\" does not match the required value \"" + expectedKTKKeyID + "\"");
    }

    // check the keyUUID header field
    Object keyUUID = parsedHeader.getCustomParam("keyUUID");

    // As with the TEK path, the UUID must be a JSON string; other types are rejected even when
    // their text matches.
    if (!(keyUUID instanceof String) || !TextUtils.equals((String) keyUUID, expectedKTKKeyUUID)) {
      throw new CryptoRuntimeException(129, "Signature keyUUID header value \"" + parsedHeader.getCustomParam("keyUUID") + "\" does not match the required value \"" + expectedKTKKeyUUID + "\"");
    }

    // check the audience header field
    Object audience = parsedHeader.getCustomParam("aud");

    if (!(audience instanceof String) || !TextUtils.equals((String) audience, expectedAudiences)) {
      throw new CryptoRuntimeException(130, "Signature audience header value \"" + parsedHeader.getCustomParam("aud") + "\" does not match the required value \"" + expectedAudiences + "\"");
    }

    // check the purpose header field
    Object purpose = parsedHeader.getCustomParam("purpose");

    if (!(purpose instanceof String) || !TextUtils.equals((String) purpose, expectedPurpose)) {
      throw new CryptoRuntimeException(133, "Signature purpose header value \"" + parsedHeader.getCustomParam("purpose") + "\" does not match the required value \"" + expectedPurpose + "\"");
    }

    // obtain the public key
    RSAPublicKey rsa = null;

    try {
      // All header checks run before the certificate is parsed, so a header mismatch is reported
      // even when the certificate is also bad.
      rsa = parsePublicKey(ktkCert);
    } catch (CryptoRuntimeException e) {
      // parsePublicKey already throws code 116; the rewrap keeps that code and its message.
      throw new CryptoRuntimeException(116, e.getMessage());
    }

    // do the signature verification
    try {
      // A signature that does not match returns false rather than throwing. Exceptions from the
      // verifier itself become 104.
      return parsedJWS.verify(new RSASSAVerifier(rsa));
    } catch (JOSEException e) {
      throw new CryptoRuntimeException(104, e.getMessage());
    } catch (Throwable e) {
      throw new CryptoRuntimeException(104, e.getMessage());
    }
  }

  @Override
  public boolean verifyKTKSignedJWSAndCheckForRequiredContentValues(String jwsString, String ktkCert, String expectedKTKKeyID, String expectedKTKKeyUUID, String expectedAudiences, String expectedPurpose, ValuePair<String, String>[] requiredContent) {
    Util.throwIfEmpty(jwsString, "The \"jwsString\" parameter can't be empty or null!");
    Util.throwIfEmpty(ktkCert, "The \"\" parameter can't be empty or null!");
    Util.throwIfEmpty(expectedKTKKeyID, "The \"keyId\" parameter can't be empty or null!");
    Util.throwIfEmpty(expectedKTKKeyUUID, "The \"keyUUID\" parameter can't be empty or null!");
    Util.throwIfEmpty(expectedAudiences, "The \"audience\" parameter can't be empty or null!");
    Util.throwIfEmpty(expectedPurpose, "The \"purpose\" parameter can't be empty or null!");
    Util.throwIfEmpty(requiredContent, "The \"requiredContent\" parameter can't be empty or null!");

    // check the signature
    if (!verifyKTKSignedJWS(jwsString, ktkCert, expectedKTKKeyID, expectedKTKKeyUUID, expectedAudiences, expectedPurpose)) {
      return false;
    }

    // obtain the signed content as JSON object
    JSONObject bodyJSON = null;
    // The string is parsed a second time because verifyKTKSignedJWS does not hand back its object.
    // The payload read here is the one whose signature was just verified.
    JOSEObject parsedJWS = parseJws(jwsString);

    try {
      // The payload must be a JSON object; an array or plain text gives code 120.
      bodyJSON = new JSONObject(parsedJWS.getPayload().toString());
    } catch (JSONException e) {
      throw new CryptoRuntimeException(120, "Unable to parse the JWS payload to a JSON object");
    } catch (Throwable throwable) {
      throw new CryptoRuntimeException(120, "Unable to parse the JWS payload to a JSON object");
    }

    // check the required content
    boolean checkResult = true;

    for (ValuePair<String, String> currPair : requiredContent) {
      // in case a null array element is provided, this is an error
      if (currPair == null || TextUtils.isEmpty(currPair.first)) {
        throw new CryptoRuntimeException(120, "Invalid key and/or value inside the \"requiredContent\" array! Please check that all keys and values are non-NULL.");
      }

      // check the required key and value pairs
      checkResult = TextUtils.equals(bodyJSON.optString(currPair.first, null), currPair.second) && checkResult;
    }

    // return the result of the check
    return checkResult;
  }

  private JWSObject parseJws(String jwsString) {
    // Each caller repeats its own empty check, so this one only guards direct use.
    Util.throwIfEmpty(jwsString, "The \"jwsString\" parameter can't be empty or null!");

    JWSObject parsedJWS = null;
    try {
      parsedJWS = JWSObject.parse(jwsString);
    } catch (ParseException e) {
      throw new CryptoRuntimeException(120, "Unable to parse the \"jwsString\".");
    } catch (Throwable throwable) {
      throw new CryptoRuntimeException(120, "Unable to parse the \"jwsString\".");
    }
    return parsedJWS;
  }

  RSAPublicKey parsePublicKey(String base64EncodedCert) {
    Util.throwIfEmpty(base64EncodedCert, "base64EncodedKey parameter can't be null!");

    RSAPublicKey rsa = null;
    try {

      // The base64 is decoded by encodingOp, and any decoding or certificate error is caught
      // below.
      X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
          new ByteArrayInputStream(encodingOp.decodeBytesFromBase64(base64EncodedCert)));
      // A certificate holding a non-RSA key fails this cast with ClassCastException, which the
      // Throwable catch reports as 116.
      rsa = (RSAPublicKey) cert.getPublicKey();

    } catch (Throwable e) {
      throw new CryptoRuntimeException(116, e.getMessage());
    }
    return rsa;
  }

  @Override
  protected final Object clone() throws CloneNotSupportedException {
    // Cloning is always refused, and because the class is final no subclass can allow it.
    throw new CloneNotSupportedException();
  }
}
