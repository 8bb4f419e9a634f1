/*
 * Serializable key-state record whose id, type, account, nonce, transaction and signature-share
 * fields are protected for subclasses and package code, with only the one-time password exposed
 * publicly.
 */
package ee.talrolor.smartid.dto.upgrade.v5;

import ee.talrolor.smartid.dto.jsonrpc.Transaction;

import java.io.Serializable;

public class PreMDv2KeyState implements Serializable {
    private static final long serialVersionUID = -77146794861453547L;

    protected String id;

    protected String keyType;

    protected int type;

    protected int formatVersion;

    protected String accountUUID;

    protected String nonce;

    protected Transaction transaction;

    protected String signatureShare;

    protected String signatureShareEncoding;

    /**
     * Private unlike the other fields, so subclasses read it only through getOneTimePassword.
     */
    private String oneTimePassword;

    public String getOneTimePassword() {
        return oneTimePassword;
    }
}
