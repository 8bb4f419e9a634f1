/*
 * Response that pairs a verification code with a flag saying whether it was judged correct, plus
 * the tag passed to BaseResp; both values are fixed at construction.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

public class VerifyTransactionVerificationCodeResp extends BaseResp {
	private static final long serialVersionUID = 3667188344680124101L;

	private final String verificationCode;
	private final boolean isCorrectVerificationCode;

	public VerifyTransactionVerificationCodeResp(String tag, String verificationCode, boolean isCorrectVerificationCode) {
		super(tag);
		this.verificationCode = verificationCode;
		this.isCorrectVerificationCode = isCorrectVerificationCode;
	}

    /**
     * Only delegates to BaseResp, so the result is the tag that was passed to the constructor.
     */
    @Override
    public String getTag() {
        return super.getTag();
    }

	public String getVerificationCode() {
		return verificationCode;
	}

	public boolean isCorrectVerificationCode() {
		return isCorrectVerificationCode;
	}

	@Override
	public String toString() {
		return "VerifyTransactionVerificationCodeResp{" +
				"verificationCode='" + verificationCode + '\'' +
				", isCorrectVerificationCode=" + isCorrectVerificationCode +
				'}';
	}
}
