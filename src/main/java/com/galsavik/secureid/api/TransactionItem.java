/*
 * Immutable row of the transaction history: the constructor sets every value once, and afterwards
 * the getters only read them.
 */
package com.galsavik.secureid.api;

/**
 * One row of the transaction history, built from an item of data.txnList.
 */
public class TransactionItem {
    private final String requestType;
    private final String rpName;
    private final String txnStatus;
    private final String resultCode;
    /** End time as "MM/dd/yyyy hh:mm:ss a". */
    private final String timestamp;
    /** The "MM/dd/yyyy" part of timestamp. */
    private final String date;

    /**
     * TransactionAdapter compares date strings to group rows by day, so the caller must pass a
     * date that matches the day in timestamp.
     */
    public TransactionItem(String requestType, String rpName, String txnStatus, String resultCode, String timestamp, String date, String extra) {
        this.requestType = requestType;
        this.rpName = rpName;
        this.txnStatus = txnStatus;
        this.resultCode = resultCode;
        this.timestamp = timestamp;
        this.date = date;
    }

    public String getRequestType() { return requestType; }
    public String getRpName() { return rpName; }
    public String getTxnStatus() { return txnStatus; }
    public String getResultCode() { return resultCode; }
    public String getTimestamp() { return timestamp; }
    public String getDate() { return date; }
}
