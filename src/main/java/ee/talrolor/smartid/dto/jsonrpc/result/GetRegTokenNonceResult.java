/*
 * Result that carries a registration token, a nonce and a lifetime in seconds. It extends
 * RPRequest but replaces the validity check with one on these three fields.
 */
package ee.talrolor.smartid.dto.jsonrpc.result;

import android.text.TextUtils;

import ee.talrolor.smartid.dto.jsonrpc.RPRequest;

public class GetRegTokenNonceResult extends RPRequest {
	private static final long serialVersionUID = -6618227723771972180L;

	private String nonce;
	private String token;
	private long timeToLiveSec;

	public String getNonce() {
		return nonce;
	}

	public long getTimeToLiveSec() {
		return timeToLiveSec;
	}

	public String getToken() {
		return token;
	}

	@Override
	public boolean isValid() {
		// The inherited RPRequest check is not called. A timeToLiveSec of 0 is accepted and -1 is
		// rejected.
		return  !TextUtils.isEmpty(token)   &&
				!TextUtils.isEmpty(nonce)   &&
				 timeToLiveSec >= 0;
	}

	@Override
	public String toString() {
		return "GetRegTokenNonceResult{" +
				"nonce='" + nonce + '\'' +
				", token='" + token + '\'' +
				", timeToLiveSec=" + timeToLiveSec +
				"} " + super.toString();
	}
}
