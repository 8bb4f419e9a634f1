/*
 * Response that carries only the inherited tag; toString puts an empty class label in front of the
 * base text.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.resp;

public class NewFreshnessTokenResp extends BaseResp {
	private static final long serialVersionUID = -4129219845104392866L;

	public NewFreshnessTokenResp(String tag) {
		super(tag);
	}

	@Override
	public String toString() {
		return "NewFreshnessTokenResp{} " + super.toString();
	}
}
