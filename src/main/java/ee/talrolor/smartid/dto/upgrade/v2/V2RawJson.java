/*
 * Serializable wrapper around a JSON string kept as text.
 */
package ee.talrolor.smartid.dto.upgrade.v2;

import android.text.TextUtils;

import java.io.Serializable;

public class V2RawJson implements Serializable
{

	private static final long serialVersionUID = -7179946501058418970L;
	private String serialized;

	public V2RawJson(String serialized)
	{
		this.serialized = serialized;
	}

	public String getSerialized()
	{
		return serialized;
	}

	public boolean isValid()
	{
		// Null or zero-length text counts as invalid; any other string, even whitespace, is valid.
		return !TextUtils.isEmpty(serialized);
	}

	@Override
	public String toString()
	{
		return "ResultWithRawJson{" +
				"serialized='" + serialized + '\'' +
				'}';
	}
}
