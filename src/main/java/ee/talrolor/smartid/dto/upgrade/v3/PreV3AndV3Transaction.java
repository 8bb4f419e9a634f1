/*
 * Serializable record of one transaction with nine fields. Nothing in this class assigns them, so
 * values arrive only through deserialization; the only read access is the transaction UUID getter
 * and a toString that prints every field.
 */
package ee.talrolor.smartid.dto.upgrade.v3;

import java.io.Serializable;

/**
 * V3 version of Transaction object.
 */
@SuppressWarnings({"unused", "java:S2384", "java:S1117"})
public class PreV3AndV3Transaction implements Serializable {

  // Must stay fixed so that instances serialized earlier still deserialize; changing it breaks
  // reading stored data.
  private static final long serialVersionUID = 4849228273611060012L;

  private String accountUUID;
  private String transactionUUID;
  private String rpName;
  private String transactionType;
  private String transactionSource;
  private String hash;
  private String hashType;
  private String displayText;
  private long ttlSec;

  public String getTransactionUUID() {
    return transactionUUID;
  }

  @Override
  public String toString() {
    return "PreV3AndV3Transaction{" +
        "accountUUID='" + accountUUID + '\'' +
        ", transactionUUID='" + transactionUUID + '\'' +
        ", rpName='" + rpName + '\'' +
        ", transactionType='" + transactionType + '\'' +
        ", transactionSource='" + transactionSource + '\'' +
        ", hash='" + hash + '\'' +
        ", hashType='" + hashType + '\'' +
        ", displayText='" + displayText + '\'' +
        ", ttlSec=" + ttlSec +
        '}';
  }
}
