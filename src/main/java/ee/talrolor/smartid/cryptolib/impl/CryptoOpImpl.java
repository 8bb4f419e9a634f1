package ee.talrolor.smartid.cryptolib.impl;

import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.dto.ClientShare;
import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.ValuePair;
import ee.talrolor.smartid.cryptolib.inter.CryptoOp;
import ee.talrolor.smartid.cryptolib.inter.EncodingOp;
import ee.talrolor.smartid.cryptolib.util.Util;

import g.b.a.d;
import g.b.a.f_2;
import g.b.a.g_2;
import g.b.a.i_2;
import g.b.a.m_2;
import g.b.a.n_2;
import g.b.a.p_2;
import g.b.a.q;
import g.b.a.r;
import g.b.a.u;
import g.b.a.v;
import g.b.a.x.b;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.cert.X509Certificate;

import n.a.b.p.a;
import n.a.b.s.c;

import org.json.JSONException;
import org.json.JSONObject;

public final class CryptoOpImpl implements CryptoOp {

  final static i_2 jweAlgorithm = i_2.r;
  final static d encryptionMethod = d.m;
  private final byte[] zeroIv = new byte[]{0};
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
      Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
      cipher.init(mode, secretKeySpec, paramSpec);
      return cipher.doFinal(input);
    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
      throw new CryptoRuntimeException(104, e.getMessage());
    }
  }

  @Override
  public BigInteger decryptKey(final ClientShare encipheredShare, final String pin) {
    Util.throwIfNull(encipheredShare, "ClientShare can't be null!");
    Util.throwIfNull(pin, "Pin can't be null!");

    final byte[] iv = zeroIv;
    byte[] keyShareBytes = n.a.f.j.a.a(encipheredShare.getKeyShare());
    byte[] formattedKey;
    try {
      formattedKey = pin.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new CryptoRuntimeException(115, "Unsupported encoding");
    }
    byte[] share = deriveAndCrypt(formattedKey, iv, 1, 128, keyShareBytes, Cipher.DECRYPT_MODE, encipheredShare.getKeySize());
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
    byte[] privateKeyShare = deriveAndCrypt(formattedKey, iv, 1, 128, keyShare.toByteArray(), Cipher.ENCRYPT_MODE, keySize);
    return new ClientShare(n.a.f.j.a.d(privateKeyShare), keySize);
  }

  /**
   * Derives an AES key and IV from the given key bytes and runs the input through AES/CBC.
   *
   * @param mode                  either Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
   * @param numberOfBytesToRemove the size the input is padded to before encryption
   */
  private byte[] deriveAndCrypt(byte[] keyBytes, byte[] ivByes, int pbeIterations, int firstLevelResultLength, byte[] input,
      int mode, int numberOfBytesToRemove) {
    a gen = new a();
    gen.a(keyBytes, ivByes, pbeIterations);
    n.a.b.s.d derivedKey = (n.a.b.s.d) gen.d(firstLevelResultLength, firstLevelResultLength);
    final byte[] aesKey = ((c) derivedKey.b()).a();
    final byte[] derivedIv = derivedKey.a();
    SecretKeySpec secretKey = new SecretKeySpec(aesKey, "AES");
    IvParameterSpec paramSpec = new IvParameterSpec(derivedIv);
    if (mode == Cipher.ENCRYPT_MODE) {
      byte[] inputWOPadding;
      byte[] decipheredKeyShare = encodingOp.encodePositiveBigIntegerAsBytes(new BigInteger(input));
      inputWOPadding = encodingOp.padToSize(decipheredKeyShare, numberOfBytesToRemove);
      return aesCbcCrypt(mode, secretKey, paramSpec, inputWOPadding);
    } else if (mode == Cipher.DECRYPT_MODE) {
      byte[] decryptedBytes = aesCbcCrypt(mode, secretKey, paramSpec, input);
      return decryptedBytes;
    } else {
      throw new CryptoRuntimeException(105, "Illegal Cipher mode!");
    }
  }

  @Override
  public n_2 decryptFromTEKEncryptedJWE(final String jweString, final byte[] tek, final String expectedKTEKKeyID, final String expectedTEKKeyUUID, final String expectedAudience) {
    Util.throwIfEmpty(jweString, "The \"encryptedJWEString\" parameter can't be empty or null!");
    Util.throwIfEmpty(tek, "The \"keyMaterial\" parameter can't be null!");
    Util.throwIfEmpty(expectedAudience, "The \"audience\" parameter can't be null!");
    // try to parse the string
    n_2 parsedJWE;
    try {
      parsedJWE = n_2.q(jweString);
    } catch (ParseException e) {
      throw new CryptoRuntimeException(120, e.getMessage());
    } catch (Throwable e) {
      throw new CryptoRuntimeException(120, e.getMessage());
    }

    // check for proper header fields
    m_2 parsedHeader = parsedJWE.o();
    if (parsedHeader == null) {
      throw new CryptoRuntimeException(120, "Illegal \"encryptedJWEString\" value supplied, the header is missing!");
    }

    // check for proper algorithm
    if (parsedHeader.h() == null || !parsedHeader.h().equals(this.jweAlgorithm)) {
      throw new CryptoRuntimeException(128, "Encryption algorithm \"" + (parsedHeader.h() == null ? "NULL" : parsedHeader.h().a()) + "\" not supported!");
    }

    // check for proper encryption method
    if (parsedHeader.j() == null || !parsedHeader.j().equals(this.encryptionMethod)) {
      throw new CryptoRuntimeException(127, "Encryption method \"" + (parsedHeader.j() == null ? "NULL" : parsedHeader.j().a()) + "\" not supported!");
    }

    // if applicable, check for expected encryption key ID
    if (!TextUtils.isEmpty(expectedKTEKKeyID)) {
      String encryptionKeyID = readKeyIdFromJOSEJWE(parsedJWE);

      if (!TextUtils.equals(encryptionKeyID, expectedKTEKKeyID)) {
        throw new CryptoRuntimeException(129, "Encryption key id \"" + parsedHeader.g() + "\" does not match the required value \"" + expectedKTEKKeyID + "\"");
      }
    }

    // if applicable, and check for expected encryption key UUID
    if (!TextUtils.isEmpty(expectedTEKKeyUUID)) {
      Object encryptionKeyUUID = parsedHeader.c("keyUUID");

      if (!(encryptionKeyUUID instanceof String) || !TextUtils.equals((String) encryptionKeyUUID, expectedTEKKeyUUID)) {
        throw new CryptoRuntimeException(129, "Encryption key UUID \"" + parsedHeader.c("keyUUID") + "\" does not match the required value \"" + expectedTEKKeyUUID + "\"");
      }
    }

    // check for expected encryption audience
    Object encryptionAudience = parsedHeader.c("aud");

    if (!(encryptionAudience instanceof String) || !TextUtils.equals((String) encryptionAudience, expectedAudience)) {
      throw new CryptoRuntimeException(130, "Encryption audience \"" + (parsedHeader.c("aud") != null ? parsedHeader.c("aud") : "NULL") + "\" not allowed!");
    }

    // decrypt the JWE object
    try {
      parsedJWE.f(new g.b.a.x.a(tek));
    } catch (f_2 e) {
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
    Util.throwIfEmpty(ktk, "The base64EncodedCert parameter can't be empty or null!");
    Util.throwIfEmpty(expectedEncryptionAlgorithm, "The algorithmName parameter can't be empty or null!");
    Util.throwIfEmpty(expectedEncryptionMethod, "The encodingName parameter can't be empty or null!");
    Util.throwIfEmpty(expectedKTKKeyID, "The keyId parameter can't be empty or null!");
    Util.throwIfEmpty(expectedAudiences, "The audience parameter can't be empty or null!");
    Util.throwIfEmpty(expectedPurpose, "The purpose parameter can't be empty or null!");

    // parse the public key
    RSAPublicKey rsa = null;

    try {
      rsa = parsePublicKey(ktk);
    } catch (Exception e) {
      throw new CryptoRuntimeException(116, e.getMessage());
    }

    // encrypt the payload string to obtain a general JWE object
    n_2 jwe;

    try {
      // obtain the provided algorithms
      i_2 algorithm = i_2.c(expectedEncryptionAlgorithm);
      d method = d.d(expectedEncryptionMethod);

      // build a JWE header
      m_2.a jweHeaderBuilder = new m_2.a(algorithm, method);

      jweHeaderBuilder.m(expectedKTKKeyID);
      jweHeaderBuilder.h("aud", expectedAudiences);
      jweHeaderBuilder.h("purpose", expectedPurpose);

      m_2 jweHeader = jweHeaderBuilder.d();

      // encrypt

      byte[] E2OSP = encodingOp.encodeI2OSP(encodingOp.decodeDecimalFromBase64(contentString), coefficientBlockSizeInOctets);

      jwe = new n_2(jweHeader, new v(E2OSP));
      jwe.g(new g.b.a.x.c(rsa));
    } catch (CryptoRuntimeException e) {
      throw e;
    } catch (f_2 e) {
      throw new CryptoRuntimeException(104, e.getMessage());
    } catch (Exception e) {
      throw new CryptoRuntimeException(104, e.getMessage());
    }

    // return the jwe in serialized form
    return jwe.r();
  }

  @Override
  public String encryptToTEKEncryptedJWE(String payloadString, byte[] tek, String expectedKTEKKeyID, final String expectedTEKKeyUUID, String expectedAudience) {
    Util.throwIfEmpty(payloadString, "The \"contentString\" parameter can't be empty or null!");
    Util.throwIfEmpty(tek, "The \"keyMaterial\" parameter can't be null!");
    Util.throwIfEmpty(expectedKTEKKeyID, "The \"keyId\" parameter can't be null!");
    Util.throwIfEmpty(expectedTEKKeyUUID, "The \"keyUUID\" parameter can't be null!");
    Util.throwIfEmpty(expectedAudience, "The \"audience\" parameter can't be null!");

    // prepare the JWE header
    m_2.a jweHeaderBuilder = new m_2.a(jweAlgorithm, encryptionMethod);
    jweHeaderBuilder.m(expectedKTEKKeyID);
    jweHeaderBuilder.h("keyUUID", expectedTEKKeyUUID);
    jweHeaderBuilder.h("aud", expectedAudience);

    v payload = new v(payloadString);

    // build a JWE object
    n_2 jweObject;
    try {
      jweObject = new n_2(jweHeaderBuilder.d(), payload);
    } catch (IllegalArgumentException e) {
      throw new CryptoRuntimeException(120, e.getMessage());
    } catch (Throwable e) {
      throw new CryptoRuntimeException(120, e.getMessage());
    }

    // do the encryption
    try {
      jweObject.g(new b(tek));
    } catch (u e) {
      throw new CryptoRuntimeException(104, e.getMessage());
    } catch (f_2 e) {
      throw new CryptoRuntimeException(104, e.getMessage());
    } catch (Throwable e) {
      throw new CryptoRuntimeException(104, e.getMessage());
    }

    // return the JWE object in its JOSE compact serialization form
    return jweObject.r();
  }

  @Override
  public boolean isSignedJWS(String unverifiedJWSString) {
    Util.throwIfEmpty(unverifiedJWSString, "The parameter jws can't be empty!");
    r parsedObject;
    try {
      parsedObject = r.l(unverifiedJWSString);
      return (parsedObject.k() == r.a.SIGNED || parsedObject.k() == r.a.VERIFIED) && parsedObject.i() != null;
    } catch (Exception e) {
      throw new CryptoRuntimeException(122, e.getMessage());
    }
  }

  @Override
  public String readKeyIdFromJOSEJWE(n_2 jweObject) {
    Util.throwIfNull(jweObject, "The \"jweObject\" parameter can't be null!");
    return jweObject.o() != null ? jweObject.o().g() : null;
  }

  @Override
  public boolean verifyKTKSignedJWS(String jwsString, final String ktkCert, final String expectedKTKKeyID, final String expectedKTKKeyUUID, final String expectedAudiences, final String expectedPurpose) {
    Util.throwIfEmpty(jwsString, "The \"jwsString\" parameter can't be empty or null!");
    Util.throwIfEmpty(ktkCert, "The \"base64EncodedCert\" parameter can't be empty or null!");
    Util.throwIfEmpty(expectedKTKKeyID, "The \"keyId\" parameter can't be empty or null!");
    Util.throwIfEmpty(expectedKTKKeyUUID, "The \"keyUUID\" parameter can't be empty or null!");
    Util.throwIfEmpty(expectedAudiences, "The \"audience\" parameter can't be empty or null!");
    Util.throwIfEmpty(expectedPurpose, "The \"purpose\" parameter can't be empty or null!");

    r parsedJWS = parseJws(jwsString);

    q parsedHeader = parsedJWS.h();

    // check for proper header fields
    if (parsedHeader == null) {
      throw new CryptoRuntimeException(120, "JWS header is missing!");
    }

    // check for proper algorithm
    if (parsedHeader.h() == null || (!parsedHeader.h().equals(p_2.o) && !parsedHeader.h().equals(p_2.p) && !parsedHeader.h().equals(p_2.q))) {
      throw new CryptoRuntimeException(126, "Signature algorithm \"" + (parsedHeader.h() == null ? "NULL" : parsedHeader.h().a()) + "\" not allowed!");
    }

    // check the keyId header field
    if (!TextUtils.equals(parsedHeader.g(), expectedKTKKeyID)) {
      throw new CryptoRuntimeException(129, "Signature keyId header value \"" + parsedHeader.g() + "\" does not match the required value \"" + expectedKTKKeyID + "\"");
    }

    // check the keyUUID header field
    Object keyUUID = parsedHeader.c("keyUUID");

    if (!(keyUUID instanceof String) || !TextUtils.equals((String) keyUUID, expectedKTKKeyUUID)) {
      throw new CryptoRuntimeException(129, "Signature keyUUID header value \"" + parsedHeader.c("keyUUID") + "\" does not match the required value \"" + expectedKTKKeyUUID + "\"");
    }

    // check the audience header field
    Object audience = parsedHeader.c("aud");

    if (!(audience instanceof String) || !TextUtils.equals((String) audience, expectedAudiences)) {
      throw new CryptoRuntimeException(130, "Signature audience header value \"" + parsedHeader.c("aud") + "\" does not match the required value \"" + expectedAudiences + "\"");
    }

    // check the purpose header field
    Object purpose = parsedHeader.c("purpose");

    if (!(purpose instanceof String) || !TextUtils.equals((String) purpose, expectedPurpose)) {
      throw new CryptoRuntimeException(133, "Signature purpose header value \"" + parsedHeader.c("purpose") + "\" does not match the required value \"" + expectedPurpose + "\"");
    }

    // obtain the public key
    RSAPublicKey rsa = null;

    try {
      rsa = parsePublicKey(ktkCert);
    } catch (CryptoRuntimeException e) {
      throw new CryptoRuntimeException(116, e.getMessage());
    }

    // do the signature verification
    try {
      return parsedJWS.o(new g.b.a.x.d(rsa));
    } catch (f_2 e) {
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
    g_2 parsedJWS = parseJws(jwsString);

    try {
      bodyJSON = new JSONObject(parsedJWS.b().toString());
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

  private r parseJws(String jwsString) {
    Util.throwIfEmpty(jwsString, "The \"jwsString\" parameter can't be empty or null!");

    r parsedJWS = null;
    try {
      parsedJWS = r.l(jwsString);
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

      X509Certificate cert = X509Certificate.getInstance(encodingOp.decodeBytesFromBase64(base64EncodedCert));
      rsa = (RSAPublicKey) cert.getPublicKey();

    } catch (Throwable e) {
      throw new CryptoRuntimeException(116, e.getMessage());
    }
    return rsa;
  }

  @Override
  protected final Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }
}
