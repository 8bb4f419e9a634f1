/*
 * Serializable key record with a nested client share, string n1, modulus bit count, PIN length and
 * format version, read only by toString.
 */
package ee.talrolor.smartid.dto.upgrade.v2;

import java.io.Serializable;

public class PreV2AndV2Key implements Serializable
{

	private static final long serialVersionUID = -5586446105321853353L;

	private PreV2AndV2ClientShare d1Prime;
	private String n1;
	private int compositeModulusBits;
	private final int keyPinLength;
	private int formatVersion;

	public PreV2AndV2Key()
	{
		// Being final, keyPinLength must be set here; this constructor gives it -1.
		this.keyPinLength = -1;
	}

	@Override
	public String toString()
	{
		return "PreV2AndV2Key{" +
				"d1Prime=" + d1Prime +
				", n1='" + n1 + '\'' +
				", compositeModulusBits=" + compositeModulusBits +
				", keyPinLength=" + keyPinLength +
				", formatVersion=" + formatVersion +
				'}';
	}
}
