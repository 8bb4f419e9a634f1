/*
 * Serializable holder for one account UUID, set by the constructor and read back unchanged by the
 * getter.
 */
package ee.talrolor.smartid.dto.upgrade.v2;

import java.io.Serializable;

public class PreV2AndV2AccountWrapper implements Serializable
{
	private static final long serialVersionUID = -4372000559897568174L;

	private String accountUUID;

	public PreV2AndV2AccountWrapper(String accountUUID)
	{
		// Stored as given, null included; toString then prints accountUUID='null'.
		this.accountUUID = accountUUID;
	}

	public String getAccountUUID()
	{
		return accountUUID;
	}

	@Override
	public String toString()
	{
		return "PreV2AndV2AccountWrapper{" +
				"accountUUID='" + accountUUID + '\'' +
				'}';
	}
}
