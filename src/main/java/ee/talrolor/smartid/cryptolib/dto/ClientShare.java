package ee.talrolor.smartid.cryptolib.dto;

import java.io.Serializable;

/**
 * The {@code ClientShare} class encapsulates information about Client's key share:
 *  <ul>
 *      <li>{@link #keyShare} – the key share in a form suitable for storing or passing around</li>
 *      <li>{@link #keySize} – the key size</li>
 *  </ul>
 */
public final class ClientShare implements Serializable {

  /**
   * Fixed so serialized instances stay readable across builds; renaming or retyping fields still
   * breaks them.
   */
  private static final long serialVersionUID = -3129596564388722283L;

  private String keyShare;
  private int keySize;

  /**
   * No validation: a null or empty keyShare and any keySize are stored as given.
   */
  public ClientShare(String keyShare, int keySize) {
    this.keyShare = keyShare;
    this.keySize = keySize;
  }

  public String getKeyShare() {
    return keyShare;
  }

  public int getKeySize() {
    return keySize;
  }

  public void setKeyShare(String keyShare) {
    this.keyShare = keyShare;
  }

  public void setKeySize(int keySize) {
    this.keySize = keySize;
  }

  @Override
  public String toString() {
    return "ClientShare{" +
        "keyShare='" + keyShare + '\'' +
        ", keySize=" + keySize +
        '}';
  }
}
