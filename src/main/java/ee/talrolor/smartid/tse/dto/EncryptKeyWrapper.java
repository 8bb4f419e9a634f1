/*
 * Keeps the serializable data for one encryption key reference: when it was made, its format
 * version, the key, two encoded strings and a Diffie-Hellman key pair. The key data and the key
 * pair are filled in after construction through setKeyData and setDHKeyPair. Expiry is checked
 * against an injected WallClock, and getId derives a storage identifier from the key reference.
 */
package ee.talrolor.smartid.tse.dto;

import ee.talrolor.smartid.cryptolib.dto.DiffieHellmanKeyPair;
import ee.talrolor.smartid.tse.inter.WallClock;

import java.io.Serializable;

/**
 * A full wrapper for encrypt key data.
 */
public class EncryptKeyWrapper implements Serializable
{
	private static final long serialVersionUID = -8189289300543624455L;
	/**
	 * Stamped into each new wrapper; a deserialized instance keeps whatever version it was created
	 * with.
	 */
	private static final int CURRENT_FORMAT_VERSION = 3;

	private final int formatVersion;
	private final String keyReference;
	private final long creationTimestamp;

	private Key key;
	private String d1PrimePrimeEncoded;
	private String clientKeyEncoding;
	private DiffieHellmanKeyPair dhKeyPair;

	public EncryptKeyWrapper(WallClock wallClock, String keyReference)
	{
		this.keyReference = keyReference;

		creationTimestamp = wallClock.currentTimeMillis();

		formatVersion = CURRENT_FORMAT_VERSION;
	}

	/**
	 * The static and instance getId produce the same id, for example "abc" becomes
	 * "encrypt_key_wrapper_for_abc".
	 */
	public static String getId(String keyReference)
	{
		return "encrypt_key_wrapper_for_" + keyReference;
	}

	public String getClientKeyEncoding()
	{
		return clientKeyEncoding;
	}

	public String getD1PrimePrimeEncoded()
	{
		return d1PrimePrimeEncoded;
	}

	public DiffieHellmanKeyPair getDhKeyPair()
	{
		return dhKeyPair;
	}

	public Key getKey()
	{
		return key;
	}

	public String getN1()
	{
		if (key != null)
		{
			return key.getN1();
		}
		return null;
	}

	/**
	 * Example: created at 1000, now 4000, delay 5000 gives 2000 remaining; a non-positive delay or
	 * an expired wrapper gives 0.
	 */
	public long getRemainingExpirationDelay(WallClock wallClock, long expirationDelay)
	{
		if (expirationDelay > 0 && !isExpired(wallClock, expirationDelay))
		{
			return Math.max(expirationDelay - (wallClock.currentTimeMillis() - creationTimestamp), 0L);
		}
		return 0L;
	}

	public boolean isExpired(WallClock wallClock, long expirationDelay)
	{
		// A delay of zero or less means the wrapper never expires.
		return expirationDelay > 0 && wallClock.currentTimeMillis() - creationTimestamp >= expirationDelay;
	}

	public void setDHKeyPair(DiffieHellmanKeyPair keyPair)
	{
		dhKeyPair = keyPair;
	}

	public void setKeyData(Key key, String d1PrimePrimeEncoded, String clientKeyEncoding)
	{
		this.key = key;
		this.d1PrimePrimeEncoded = d1PrimePrimeEncoded;
		this.clientKeyEncoding = clientKeyEncoding;
	}

	@Override
	public String toString()
	{
		return "EncryptKeyWrapper{" +
			"keyReference='" + keyReference + '\'' +
			", creationTimestamp=" + creationTimestamp +
			", key=" + key +
			", d1PrimePrimeEncoded='" + d1PrimePrimeEncoded + '\'' +
			", clientKeyEncoding='" + clientKeyEncoding + '\'' +
			", formatVersion=" + formatVersion +
			'}';
	}

	public String getId()
	{
		return getId(keyReference);
	}
}
