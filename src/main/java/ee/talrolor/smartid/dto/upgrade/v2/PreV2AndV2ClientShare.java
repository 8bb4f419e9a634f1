/*
 * Final serializable record of a key share string and its key size; with no constructor or
 * accessors, only toString reads the fields.
 */
package ee.talrolor.smartid.dto.upgrade.v2;

import java.io.Serializable;

public final class PreV2AndV2ClientShare implements Serializable
{
	private static final long serialVersionUID = -3129596564388722283L;

	private String keyShare;
	private int keySize;

	@Override
	public String toString()
	{
		return "PreV2AndV2ClientShare{" +
				"keyShare='" + keyShare + '\'' +
				", keySize=" + keySize +
				'}';
	}
}
