/*
 * Wraps one PreV3AndV3Transaction with the wall-clock time at which the wrapper was built, and
 * serializes both together.
 */
package ee.talrolor.smartid.dto.upgrade.v3;

import java.io.Serializable;

/**
 * Holds a cached transaction together with its creation time.
 */
public class V3TransactionCachedHolder implements Serializable {

  private static final long serialVersionUID = -6504668135783707044L;

  /**
   * Set in milliseconds at construction; deserialization runs no field initializer here, so the
   * stored time is kept.
   */
  private long createdAt = System.currentTimeMillis();
  private PreV3AndV3Transaction transaction;

  public V3TransactionCachedHolder(final PreV3AndV3Transaction transaction) {
    this.transaction = transaction;
  }

  @Override
  public String toString() {
    return "V3TransactionCachedHolder{" +
        "createdAt=" + createdAt +
        ", transaction=" + transaction +
        '}';
  }
}
