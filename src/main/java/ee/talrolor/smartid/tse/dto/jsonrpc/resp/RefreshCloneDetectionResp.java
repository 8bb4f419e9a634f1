/*
 * Response carrying only a tag, and the one response type here whose tag can be reassigned after
 * construction.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.resp;

public class RefreshCloneDetectionResp extends BaseResp {

	private static final long serialVersionUID = -1368212619934885084L;

	public RefreshCloneDetectionResp(String tag) {
		super(tag);
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
