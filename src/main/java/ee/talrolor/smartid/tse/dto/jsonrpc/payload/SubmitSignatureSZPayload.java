/*
 * Payload that adds a signature share with its encoding, plus a digest and the name of its digest
 * algorithm, to the inherited one-time password and retransmit nonce. All four fields are final
 * and set once by the constructor. The constructor hands its last two arguments to the parent, and
 * toString prints this class's fields before the parent's text.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.payload;

public class SubmitSignatureSZPayload extends RefreshCloneDetectionSZPayload {

	private static final long serialVersionUID = 1915454810692142763L;

	protected final String signatureShare;
	protected final String signatureShareEncoding;
	protected final String digestAlgorithm;
	protected final String digest;

	public SubmitSignatureSZPayload(String signatureShare, String signatureShareEncoding, String digestAlgorithm,
									String digest, String oneTimePassword, String retransmitNonce) {
		super(oneTimePassword, retransmitNonce);

		this.signatureShare = signatureShare;
		this.signatureShareEncoding = signatureShareEncoding;
		this.digestAlgorithm = digestAlgorithm;
		this.digest = digest;
	}

	@Override
	public String toString() {
		return "SubmitSignatureSZPayload{" +
				"signatureShare='" + signatureShare + '\'' +
				", signatureShareEncoding='" + signatureShareEncoding + '\'' +
				", digestAlgorithm='" + digestAlgorithm + '\'' +
				", digest='" + digest + '\'' +
				"} " + super.toString();
	}
}
