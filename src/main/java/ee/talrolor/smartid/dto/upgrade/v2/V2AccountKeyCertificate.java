/*
 * Serializable certificate record with validity strings, a raw-JSON subject, a type and a value;
 * getters return fields directly, except the subject, which is unwrapped to its JSON string.
 */
package ee.talrolor.smartid.dto.upgrade.v2;

import java.io.Serializable;

public class V2AccountKeyCertificate implements Serializable
{
	/**
	 * Known type strings; getType returns the stored String without checking it against them.
	 */
	public final static String CERTIFICATE_TYPE_QUALIFIED = "QUALIFIED";
	public final static String CERTIFICATE_TYPE_ADVANCED = "ADVANCED";

	private static final long serialVersionUID = -8385523086015452278L;

	private String validSince;
	private String validUntil;

	private V2RawJson subject;
	private String type;
	private String value;

	public String getSubject()
	{

		// No subject yields null rather than a NullPointerException.
		if (subject == null)
		{
			return null;
		}

		return subject.getSerialized();
	}

	public String getType()
	{

		return type;
	}

	public String getValidSince()
	{

		return validSince;
	}

	public String getValidUntil()
	{

		return validUntil;
	}

	public String getValue()
	{

		return value;
	}

	@Override
	public String toString()
	{
		return "AccountKeyCertificate{" +
				"validSince='" + validSince + '\'' +
				", validUntil='" + validUntil + '\'' +
				", subject=" + subject +
				", type='" + type + '\'' +
				", value='" + value + '\'' +
				'}';
	}
}
