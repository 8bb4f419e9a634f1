/*
 * Holds a one-time password read from a server response and rebuilds it from the encrypted
 * response payload. decryptAndDeserialize checks its collaborators and accepts only the "JWE"
 * response encoding. It looks up the stored Key for the given key string, decrypts with that key's
 * DH-derived bytes and id, and parses the resulting JSON with the API Gson builder.
 * decryptAndDeserializeOTP calls it and rejects an empty password. Every failure surfaces as a
 * CryptoRuntimeException carrying a numeric code.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.payload;

import android.content.Context;
import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.inter.CryptoOp;
import ee.talrolor.smartid.cryptolib.inter.EncodingOp;
import ee.talrolor.smartid.tse.R;
import ee.talrolor.smartid.tse.dto.Key;
import ee.talrolor.smartid.tse.inter.KeyStorageAccess;
import ee.talrolor.smartid.tse.inter.SZPayload;
import ee.talrolor.smartid.tse.network.TSEAPI;

public class OneTimePasswordSZPayload extends SZPayload {
	private static final long serialVersionUID = 4432668518517190783L;

	protected String oneTimePassword;

	public OneTimePasswordSZPayload(String oneTimePassword) {
		this.oneTimePassword = oneTimePassword;
	}

	public static OneTimePasswordSZPayload decryptAndDeserialize(Context ctx, String key, String szResponsePayloadEncrypted,
																 String szResponsePayloadRespEncoding, CryptoOp cryptoOp,
																 KeyStorageAccess keyStorageAccess, EncodingOp encOp)
			throws CryptoRuntimeException {
		// Any missing collaborator gives code 104. With a null ctx the message is an empty string,
		// because the resource text cannot be read without a context.
		if (ctx == null || cryptoOp == null || encOp == null || keyStorageAccess == null) {
			throw new CryptoRuntimeException(104, ctx != null
					? ctx.getString(R.string.err_encryption_failed_invalid_parameters) : "");
		}

		// TextUtils.equals accepts null, so a null encoding is not an error here; it falls to the
		// else branch and yields code 115.
		if (TextUtils.equals(szResponsePayloadRespEncoding, "JWE")) {
			Key smartIDKey = keyStorageAccess.getKey(key);
			// A missing key, or a key whose derived bytes are null, gives code 125 before any
			// decryption is tried.
			if (smartIDKey == null || smartIDKey.getDHDerivedKeyBytes(encOp) == null) {
				throw new CryptoRuntimeException(125,
						ctx.getString(R.string.err_unable_to_decrypt_illegal_key_provided));
			}

			// decrypt szResponsePayloadEncrypted from JWE
			String szPayloadJWE = cryptoOp.decryptFromTEKEncryptedJWE(
					szResponsePayloadEncrypted,
					smartIDKey.getDHDerivedKeyBytes(encOp),
					smartIDKey.getDhDerivedKeyId(),
					smartIDKey.getDhDerivedKeyId(),
					"CLIENT").getPayload().toString();

			// Gson fills the fields by name, so a JSON object like {"oneTimePassword":"x"} yields
			// an instance whose oneTimePassword is "x".
			return TSEAPI.createGSONBuilderForAPIResponses().create().fromJson(szPayloadJWE, OneTimePasswordSZPayload.class);

		} else {
			throw new CryptoRuntimeException(115,
					ctx.getApplicationContext().getString(R.string.err_unsupported_response_encoding_x,
					szResponsePayloadRespEncoding));
		}
	}

	public static String decryptAndDeserializeOTP(Context ctx, String key, String szResponsePayloadEncrypted,
																 String szResponsePayloadRespEncoding, CryptoOp cryptoOp,
																 KeyStorageAccess keyStorageAccess, EncodingOp encOp)
			throws CryptoRuntimeException {
		String oneTimePassword = decryptAndDeserialize(ctx, key, szResponsePayloadEncrypted, szResponsePayloadRespEncoding, cryptoOp,
				keyStorageAccess, encOp).oneTimePassword;
		// A null or empty password, including JSON that lacks the field, throws code 104 instead
		// of returning.
		if (TextUtils.isEmpty(oneTimePassword)) {
			throw new CryptoRuntimeException(104,
					ctx.getString(R.string.err_failed_to_decrypt_server_response));
		}
		return oneTimePassword;
	}

	public String getOneTimePassword() {
		return oneTimePassword;
	}

	@Override
	public String toString() {
		return "OneTimePasswordSZPayload{" +
				"oneTimePassword='" + oneTimePassword + '\'' +
				"} " + super.toString();
	}
}
