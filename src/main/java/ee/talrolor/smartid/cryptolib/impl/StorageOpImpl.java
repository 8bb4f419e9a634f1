package ee.talrolor.smartid.cryptolib.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.cryptolib.inter.StorageOp;
import ee.talrolor.smartid.cryptolib.util.BundleTypeAdapterFactory;
import ee.talrolor.smartid.cryptolib.util.Util;

import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

/**
 * Implementation of {@link StorageOp}.
 */
public final class StorageOpImpl implements StorageOp {

	private final Context context;

	/**
	 * @param context
	 *            the application {@link Context}
	 */
	public StorageOpImpl(Context context) {
		this.context = context;
	}

	/**
	 * Get {@link SharedPreferences} for given tag.
	 * 
	 * @param tag
	 *            identifies the data file
	 * @return {@link SharedPreferences} instance, or null if tag is empty or there is no context
	 */
	private SharedPreferences getPreferences(String tag) {
		if (TextUtils.isEmpty(tag)) {
			return null;
		}
		if (this.context == null) {
			return null;
		}
		// One private preferences file per tag, and the key inside repeats the tag.
		return this.context.getSharedPreferences("ee.talrolor.smartid.cryptolib.STORAGE_" + tag, Context.MODE_PRIVATE);
	}

	/**
	 * Construct a {@link Gson} with the bundle type adapter factory registered.
	 * 
	 * @return a new instance of {@link Gson}
	 */
	private Gson createGson() {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapterFactory(new BundleTypeAdapterFactory());
		return builder.create();
	}

	/**
	 * Defines a clone() method that always throws a {@link CloneNotSupportedException}.
	 * 
	 * @throws CloneNotSupportedException
	 *             is thrown every time this method is called
	 */
	@Override
	protected final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeData(String tag) throws StorageException {
		// Writing a null string through SharedPreferences.Editor removes the key, so this deletes
		// the stored value.
		storeData(tag, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T retrieveData(String tag, Type type) throws CryptoRuntimeException {
		Util.throwIfEmpty(tag, "Tag can't be empty!");
		Util.throwIfNull(type, "Type can't be empty!");
		SharedPreferences preferences = getPreferences(tag);
		if (preferences == null) {
			throw new CryptoRuntimeException(102, "Unable to access SharedPreferences");
		}
		String json = preferences.getString("ee.talrolor.smartid.cryptolib.KEY_PRIMARY_DATA_" + tag, null);
		// Missing and empty values both read as null.
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		Gson gson = createGson();
		T data = null;
		try {
			// A parse failure of type t yields null, the same as absence, so callers cannot tell
			// corrupt data from no data.
			data = gson.fromJson(json, type);
		} catch (JsonSyntaxException e) {
			// it seems that the stored data is corrupt
			data = null;
		}
		return data;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressLint("ApplySharedPref")
	@Override
	public void storeData(String tag, Object object) throws StorageException {

		Util.throwIfEmpty(tag, "Tag can't be empty!");
		SharedPreferences preferences = getPreferences(tag);
		if (preferences == null) {
			throw new CryptoRuntimeException(102, "Unable to access SharedPreferences");
		}
		// A null object leaves json null, which removes the entry on commit.
		String json = null;
		if (object != null) {
			Gson gson = createGson();
			json = gson.toJson(object);
		}

		String backup = null;

		try {
			// The old value is read first so it can be written back if the new commit fails.
			backup = preferences.getString("ee.talrolor.smartid.cryptolib.KEY_PRIMARY_DATA_" + tag, null);

			boolean writeSuccess = false;

			try {
				// commit() is used rather than apply() so the result is known at once. An
				// exception here counts as a failed write.
				writeSuccess = preferences.edit().putString("ee.talrolor.smartid.cryptolib.KEY_PRIMARY_DATA_" + tag, json).commit();
			} catch (Throwable e) {
				// ignore any error
			}
			if (!writeSuccess) {
				try {
					// try to restore old data, but ignore any error
					preferences.edit().putString("ee.talrolor.smartid.cryptolib.KEY_PRIMARY_DATA_" + tag, backup).commit();
				} catch (Throwable e) {
					// ignore any error
				}

				throw new StorageException(1,
						"Unable to store a value to device storage. Check if there is space on the disk");
			}

		} catch (Throwable e) {
			// Also catches the StorageException thrown above, so every failure in this block
			// leaves as StorageException 1. Errors before the block, such as missing preferences,
			// stay CryptoRuntimeException.
			throw new StorageException(1,
					"Unable to store a value to device storage. Check if there is space on the disk");
		}
	}
}
