/*
 * Pairs a parsed object with its JSON text. Either the object is serialized with the API response
 * Gson settings, or both come from a caller that already parsed them.
 */
package ee.talrolor.smartid.tse.dto;

import android.text.TextUtils;

import ee.talrolor.smartid.tse.network.TSEAPI;

import com.google.gson.JsonParseException;

import java.io.Serializable;

public class ResultWithRawJson<T> implements Serializable {
	private static final long serialVersionUID = -7179946501058418970L;

	private T deserialized;
	private String serialized;

	/**
	 * The text is produced from the object by a Gson created from
	 * TSEAPI.createGSONBuilderForAPIResponses.
	 */
	public ResultWithRawJson(final T deserialized) throws JsonParseException {
		serialized = TSEAPI.createGSONBuilderForAPIResponses().create().toJson(deserialized);
		this.deserialized = deserialized;
	}

	public T getDeserialized() {
		return deserialized;
	}

	public String getSerialized() {
		return serialized;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(serialized) && deserialized != null;
	}

	@Override
	public String toString() {
		return "ResultWithRawJson{" +
			"serialized='" + serialized + '\'' +
			", deserialized=" + deserialized +
			'}';
	}

	/**
	 * Rejects a null parse result by throwing JsonParseException with the raw text in its message.
	 * Instances built here therefore always hold a non-null object.
	 */
	public ResultWithRawJson(final String serialized, final T deserialized)
		throws JsonParseException {
		if (deserialized == null) {
			throw new JsonParseException("Failed to deserialize the result for:\n" + serialized);
		}
		this.serialized = serialized;
		this.deserialized = deserialized;
	}
}
