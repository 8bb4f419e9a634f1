/*
 * Response holding one validity flag fixed at construction. isValid returns it, and toString
 * prints it before the base tag.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.resp;

public class ValidateKeyCreationResp extends BaseResp {
	private static final long serialVersionUID = -7688663682831857440L;

	private final boolean isValid;

	public ValidateKeyCreationResp(String tag, boolean isValid) {
		super(tag);
		this.isValid = isValid;
	}

	public boolean isValid() {
		return isValid;
	}

	@Override
	public String toString() {
		return "ValidateKeyCreationResp{" +
				"isValid=" + isValid +
				"} " + super.toString();
	}
}
