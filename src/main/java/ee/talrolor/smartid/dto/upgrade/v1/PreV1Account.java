/*
 * Serializable record holding one account UUID; nothing in the class assigns the field, so a newly
 * constructed instance returns null.
 */
package ee.talrolor.smartid.dto.upgrade.v1;

import java.io.Serializable;

public class PreV1Account implements Serializable
{

	private static final long serialVersionUID = 1854380050311250511L;

	private String accountUUID;

	public PreV1Account()
	{
	}

	public String getAccountUUID()
	{

		return accountUUID;
	}

	@Override
	public String toString()
	{

		return "PreV1Account{" +
				"accountUUID='" + accountUUID + '\'' +
				'}';
	}
}
