/*
 * Response holding one key reference string, set once in the constructor, next to the inherited
 * tag; toString prints the reference before the base text.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.resp;

public class EncryptKeyResp extends BaseResp {
	private static final long serialVersionUID = -1487119614941295866L;

	private final String keyReference;

	public EncryptKeyResp(String tag, String keyReference) {
		super(tag);
		this.keyReference = keyReference;
	}

	public String getKeyReference() {
		return keyReference;
	}

	@Override
	public String toString() {
		return "EncryptKeyResp{" +
				"keyReference='" + keyReference + '\'' +
				"} " + super.toString();
	}
}
