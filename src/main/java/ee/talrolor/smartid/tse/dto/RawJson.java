/*
 * Wraps a JSON string as a Serializable value. isValid reports whether the string is present.
 */
package ee.talrolor.smartid.tse.dto;

import android.text.TextUtils;

import java.io.Serializable;

public class RawJson implements Serializable {
	private static final long serialVersionUID = -7179946501058418970L;

	private String serialized;

	public RawJson(final String serialized) {
		this.serialized = serialized;
	}

	public String getSerialized() {
		return serialized;
	}

	/**
	 * TextUtils.isEmpty treats null as empty, so both null and "" are invalid.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(serialized);
	}

	@Override
	public String toString() {
		return "ResultWithRawJson{" +
			"serialized='" + serialized + '\'' +
			'}';
	}
}
