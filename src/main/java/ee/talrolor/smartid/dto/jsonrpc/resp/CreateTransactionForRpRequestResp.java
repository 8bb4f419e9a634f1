/*
 * Extends a transaction result with the UUID of the RP request it belongs to. The constructor
 * passes an existing GetTransactionResp to the superclass constructor and adds the RP request
 * UUID, and toString puts that UUID before the superclass text.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

public class CreateTransactionForRpRequestResp extends GetTransactionResp {

    private static final long serialVersionUID = 248742079455863550L;

    private final String rpRequestUUID;

    public CreateTransactionForRpRequestResp(String rpRequestUUID, GetTransactionResp resp) {
        super(resp);
        this.rpRequestUUID = rpRequestUUID;
    }

    public String getRpRequestUUID() {
        return rpRequestUUID;
    }

    @Override
    public String toString() {
        return "CreateTransactionForRpRequestResp{" +
                "rpRequestUUID='" + rpRequestUUID + '\'' +
                "} " + super.toString();
    }
}
