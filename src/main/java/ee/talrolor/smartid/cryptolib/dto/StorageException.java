package ee.talrolor.smartid.cryptolib.dto;

import java.io.IOException;

/**
 * <p>The exception thrown when storing information to or retrieving information from storage fails.</p>
 */
public class StorageException extends IOException {

  /**
   * Used to indicate errors for storing information to the storage.
   */
  public static final int ERROR_CODE_UNABLE_TO_STORE = 1;

  /**
   * Used to indicate errors for retrieving information from the storage.
   */
  public static final int ERROR_CODE_UNABLE_TO_RETRIEVE = 2;

  private static final long serialVersionUID = 2723952901886143327L;

  private final int errorCode;

  /**
   * The errorCode is expected to be one of the two constants above but is not checked.
   */
  public StorageException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Appends IOException's own toString, which adds the class name and message.
   */
  @Override
  public String toString() {
    return "StorageException{" +
        "errorCode=" + errorCode +
        "} " + super.toString();
  }
}
