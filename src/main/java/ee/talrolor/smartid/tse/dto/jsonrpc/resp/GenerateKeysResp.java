/*
 * Response listing key reference strings with a duration in milliseconds. The list is stored and
 * returned by reference, so later changes by the caller show through the getter. toString leaves
 * out the inherited tag.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.resp;

import java.util.ArrayList;

public class GenerateKeysResp extends BaseResp {

	private static final long serialVersionUID = -6863101968793402567L;

	private ArrayList<String> keyRefs;
	private long timeTakenMS;

	public GenerateKeysResp(String tag, ArrayList<String> keyRefs, long timeTakenMS) {
		super(tag);
		this.keyRefs = keyRefs;
		this.timeTakenMS = timeTakenMS;
	}

	public ArrayList<String> getKeyRefs() {
		return keyRefs;
	}

	public long getTimeTakenMS() {
		return timeTakenMS;
	}

	@Override
	public String toString() {
		return "GenerateKeysResp{" +
				"keyRefs=" + keyRefs +
				", timeTakenMS=" + timeTakenMS +
				"}";
	}
}
