/*
 * Response holding an encoded Diffie-Hellman public key string. The constructor takes it as
 * diffieHellmanPublicKey and stores it in diffieHellmanPublicKeyEncoded.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.resp;

public class GenerateDiffieHellmanKeyPairResp extends BaseResp {
    private static final long serialVersionUID = -5045602349697276437L;

    private final String diffieHellmanPublicKeyEncoded;

    public GenerateDiffieHellmanKeyPairResp(String tag, String diffieHellmanPublicKey) {
        super(tag);
        this.diffieHellmanPublicKeyEncoded = diffieHellmanPublicKey;
    }

    public String getDiffieHellmanPublicKeyEncoded() {
        return diffieHellmanPublicKeyEncoded;
    }

    @Override
    public String toString() {
        // The label diffieHellmanPublicKey in this output differs from the field's name, so
        // searches for the field name will not match log text.
        return "GenerateDiffieHellmanKeyPairResp{" +
                "diffieHellmanPublicKey='" + diffieHellmanPublicKeyEncoded + '\'' +
                "} " + super.toString();
    }
}
