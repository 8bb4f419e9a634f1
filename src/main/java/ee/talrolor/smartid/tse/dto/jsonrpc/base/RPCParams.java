/*
 * Empty serializable base type that all four params classes extend.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.base;

import java.io.Serializable;

public class RPCParams implements Serializable {
    private static final long serialVersionUID = 8274515026511382672L;
}
