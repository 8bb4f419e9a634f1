package ee.talrolor.smartid.cryptolib.impl;

import android.util.Base64;

import ee.talrolor.smartid.cryptolib.dto.ClientShare;
import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.inter.CryptoOp;
import ee.talrolor.smartid.cryptolib.inter.EncodingOp;
import ee.talrolor.smartid.cryptolib.inter.SigningOp;
import ee.talrolor.smartid.cryptolib.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jcajce.provider.util.DigestFactory;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * Implementation of {@link SigningOp}.
 */
public final class SigningOpImpl implements SigningOp {

	private EncodingOp encodingOp;
	private CryptoOp cryptoOp;

	public SigningOpImpl(EncodingOp encodingOp, CryptoOp cryptoOp) {
		this.encodingOp = encodingOp;
		this.cryptoOp = cryptoOp;
	}

	/**
	 * Range checking for the message representative ( 0 &lt; em &lt; 2^(lengthModulus) ).
	 * 
	 * @param em
	 *            encoded message.
	 * @param lengthModulus
	 *            the bit length of the modulus n.
	 * @throws CryptoRuntimeException
	 *             if em is not in the correct range
	 */
	void checkRepresentativeRange(BigInteger em, int lengthModulus) throws CryptoRuntimeException {
		// BigInteger.compareTo yields only -1, 0 or 1, so this requires 0 < em < 2^lengthModulus
		// with both ends exclusive.
		if (em == null || em.compareTo(BigInteger.ZERO) != 1 || em.compareTo(new BigInteger("2").pow(lengthModulus)) != -1) {
			throw new CryptoRuntimeException(114, "Message representative out of range");
		}
	}

	/**
	 * Calculate a signature share for the given hash value m.
	 * 
	 * @param m
	 *            the hash to sign, must not be empty.
	 * @param n
	 *            the modulus
	 * @param lengthModulus
	 *            the bit length of the modulus n
	 * @param algo
	 *            may not be null
	 * @param dPrime
	 *            may not be null
	 * @return the signature share in decimal
	 */
	public BigInteger calculateSignatureShare(String m, BigInteger n, int lengthModulus, String algo, BigInteger dPrime) {
		Util.throwIfEmpty(m, "m can't be empty");
		Util.throwIfEmpty(algo, "m can't be empty");
		Util.throwIfNull(dPrime, "dPrime can't be empty");
		Util.throwIfNull(n, "n1 can't be empty");

		byte[] paddedMessage = createPaddedMessage(m, lengthModulus, algo);
		// The leading 0x00 keeps the signed two's-complement value positive, and that byte drops
		// out of em.
		BigInteger em = new BigInteger(paddedMessage);
		checkRepresentativeRange(em, lengthModulus);
		
		// The result is em^dPrime mod n, taken only after the range check has passed.
		return em.modPow(dPrime, n);
	}

	/**
	 * Defines a clone() method that always throws a {@link CloneNotSupportedException}.
	 * 
	 * @throws CloneNotSupportedException
	 *             is thrown every time this method is called
	 */
	@Override
	protected final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Pads the DER encoded digest info of m as 00 01 FF .. FF 00 followed by the digest info.
	 * 
	 * @param m in base64, may not be null
	 * @param lengthModulus of the public key n1
	 * @param algo hash algorithm for m
	 * @return the padded message bytes
	 * @throws CryptoRuntimeException if anything goes wrong
	 */
	public byte[] createPaddedMessage(String m, int lengthModulus, String algo) {
		try {
			/*
			 * M = 00 01 FF FF FF ... FF 00 + DER(m)
			 * The DigestInfo ASN.1 type identifies the object identifier of the hash function used. 
			 */									
			int emLen = (lengthModulus + 8 - 1) / 8; // length of the modulus in bytes
			// Parse m into bytes
			byte[] hash = Base64.decode(m, Base64.DEFAULT);
			
			int digestLength = DigestFactory.getDigest(algo).getDigestSize();
			
			// Check that the input hash has correct length for the given algorithm
			if (hash.length != digestLength) {
				throw new CryptoRuntimeException(113, String.format("Incorrect hash length for %1s algorithm", algo));
			}			
			
			// DigestInfo needs NULL digest parameters (RFC 8017), which BC 1.69+ leaves out for SHA-2.
			DigestInfo asnSequence = new DigestInfo(new AlgorithmIdentifier(
					new DefaultDigestAlgorithmIdentifierFinder().find(algo).getAlgorithm(), DERNull.INSTANCE), hash);
			byte[] t = asnSequence.getEncoded();
			
			int tLen = t.length;
			// 11 is the 3 fixed bytes (00 01 and the 00 separator) plus at least 8 padding bytes.
			if (emLen < (tLen + 11)) {
				throw new CryptoRuntimeException(110, "Intended encoded message length too short");
			}

			// For a 2048-bit modulus, psLen = 256 - tLen - 3 = 253 - tLen.
			int psLen = emLen - tLen - 3;
			if (psLen < 8) {
				throw new CryptoRuntimeException(111, "Padding too short");
			}

			// Compose the padding bytes length psLen
			byte[] ps = new byte[psLen];			
			Arrays.fill(ps, (byte) 0xff);			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] prefix = { 0x00, 0x01 };		
			byte[] suffix = { 0x00 };
			// The order is fixed: prefix, padding, separator, digest info. The total length is
			// exactly emLen.
			bos.write(prefix);
			bos.write(ps);
			bos.write(suffix);
			bos.write(t);
					
			return bos.toByteArray();
		} catch (IOException e) {
			// The catch exists because OutputStream.write(byte[]) declares IOException, although
			// the bytes only go to memory.
			throw new CryptoRuntimeException(112, e.getMessage());
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String generateVerificationCode(String verificationhash) {
		Util.throwIfEmpty(verificationhash, "Input hash can't be empty");
		
		try {
			// decode  
			byte[] verificationHashDecoded = this.encodingOp.decodeBytesFromBase64(verificationhash);
			// hash with SHA256
			MessageDigest md = MessageDigest.getInstance("SHA256");
			byte[] hash = md.digest(verificationHashDecoded);
			// use just the 2 last bytes of the hash
			byte[] lastTwoBytes = new byte[2];
			int lastTwoBytesStartIndex = (hash.length - 2);
			System.arraycopy(hash, lastTwoBytesStartIndex, lastTwoBytes, 0, 2);
			ByteBuffer byteBuffer = ByteBuffer.wrap(lastTwoBytes);
			byteBuffer.order(ByteOrder.BIG_ENDIAN);
			// read as unsigned value and keep the last four digits, zero padded
			int i = (byteBuffer.getShort() & (0xFFFF));
			String vcZeros = "0000";
			String vc = vcZeros + Integer.toString(i); 
			int lastFourDigits = vc.length() - 4;
			// Keeps the last four characters: 4660 stays "4660", 7 becomes "0007", and 65535
			// becomes "5535". Values above 9999 lose their leading digit.
			vc = vc.substring(lastFourDigits, vc.length());
			
			return vc;
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoRuntimeException(100, "NoSuchAlgorithmException thrown for SHA256");
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String sign(ClientShare clientShare, String n, int lengthModulus, String keyCode, String message, String algo) {
		// Failures in key decryption, modulus decoding and signing propagate unchanged. The
		// signature is returned Base64-encoded.
		BigInteger dPrime = this.cryptoOp.decryptKey(clientShare, keyCode);
		BigInteger modulus = this.encodingOp.decodeDecimalFromBase64(n);
		BigInteger signature = calculateSignatureShare(message, modulus, lengthModulus, algo, dPrime);
		return this.encodingOp.encodeDecimalToBase64(signature);
	}
}
