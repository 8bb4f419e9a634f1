/*
 * Serializable holder whose account UUID is fixed by its constructor; the class has no getter, so
 * only toString exposes the value.
 */
package ee.talrolor.smartid.dto.upgrade.v1;

import java.io.Serializable;

public class V1AccountWrapper implements Serializable
{

	private static final long serialVersionUID = -4372000559897568174L;

	private String accountUUID;

	public V1AccountWrapper(String accountUUID)
	{
		this.accountUUID = accountUUID;
	}

	@Override
	public String toString()
	{

		return "V1AccountWrapper{" +
				"accountUUID='" + accountUUID + '\'' +
				'}';
	}
}
