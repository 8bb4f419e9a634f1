/*
 * Unchecked exception that pairs a message with a numeric error code, so callers can branch on the
 * kind of cryptographic failure without parsing text. The code is normally one of the public int
 * constants below; it is fixed at construction and read back through getErrorCode, and toString
 * shows both the code and the message.
 */
package ee.talrolor.smartid.cryptolib.dto;

public final class CryptoRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 3875104647267790377L;

  /**
   * The error codes are plain ints from 100 to 133, and the constructor takes any int, so callers
   * identify a failure by comparing getErrorCode against these constants.
   */
  public static final int ERROR_CODE_ARGUMENT_IS_NULL_OR_EMPTY = 100;
  public static final int ERROR_CODE_IMPL_IS_NULL = 101;
  public static final int ERROR_CODE_UNABLE_TO_ACCESS_SYSTEM_RESOURCES = 102;
  public static final int ERROR_CODE_UNDEFINED_HASH_TYPE = 103;
  public static final int ERROR_CODE_ENCRYPTION_DECRYPTION_FAILED = 104;
  public static final int ERROR_CODE_ILLEGAL_CIPHER_MODE = 105;
  public static final int ERROR_CODE_ILLEGAL_MODULUS_LENGTH = 107;
  public static final int ERROR_CODE_NO_SUCH_ALGORITHM = 108;
  public static final int ERROR_CODE_ILLEGAL_PUBLIC_EXPONENT_E = 109;
  public static final int ERROR_CODE_INTENDED_ENCODED_MESSAGE_TOO_SHORT = 110;
  public static final int ERROR_CODE_PADDING_TOO_SHORT = 111;
  public static final int ERROR_CODE_BYTE_BUFFER_IO = 112;
  public static final int ERROR_CODE_INCORRECT_HASH_LENGTH = 113;
  public static final int ERROR_CODE_MESSAGE_REPRESENTATIVE_OUT_OF_RANGE = 114;
  public static final int ERROR_CODE_UNSUPPORTED_ENCODING = 115;
  public static final int ERROR_CODE_INVALID_RSA_KEY = 116;
  public static final int ERROR_CODE_INPUT_TOO_LARGE = 117;
  public static final int ERROR_CODE_INPUT_TOO_SMALL = 118;
  public static final int ERROR_CODE_STORAGE_VERSION_UNKNOWN = 119;
  public static final int ERROR_CODE_ILLEGAL_ARGUMENTS = 120;
  /**
   * @deprecated Duplicates {@link #ERROR_CODE_ILLEGAL_ARGUMENTS}.
   */
  @Deprecated
  public static final int ERROR_CODE_INVALID_INPUTS = 120;
  public static final int ERROR_CODE_EXECUTION_INTERRUPTED = 121;
  public static final int ERROR_CODE_DECODE_FAILED = 122;
  public static final int ERROR_CODE_ENCODE_FAILED = 123;
  public static final int ERROR_CODE_GROUP_NOT_SUPPORTED = 124;
  public static final int ERROR_CODE_ILLEGAL_PRIVATE_KEY = 125;
  public static final int ERROR_CODE_ILLEGAL_SIGNATURE_ALGORITHM_USED = 126;
  public static final int ERROR_CODE_ILLEGAL_ENCRYPTION_METHOD_USED = 127;
  public static final int ERROR_CODE_ILLEGAL_ENCRYPTION_ALGORITHM_USED = 128;
  public static final int ERROR_CODE_ILLEGAL_KEY_ID = 129;
  public static final int ERROR_CODE_ILLEGAL_AUDIENCE_USED = 130;
  public static final int ERROR_CODE_ILLEGAL_PAYLOAD = 131;
  public static final int ERROR_CODE_STORAGE_TRANSFORMATION_UNSUPPORTED = 132;
  public static final int ERROR_CODE_ILLEGAL_PURPOSE_USED = 133;

  /**
   * Final, so an instance's code cannot change after it is thrown; it is kept apart from the
   * message passed to the superclass.
   */
  private final int errorCode;

  public int getErrorCode() {
    return errorCode;
  }

  /**
   * The message goes to RuntimeException and is read back through getMessage, while the code is
   * held only in this class; no cause is attached.
   */
  public CryptoRuntimeException(int errorCode, String errorMessage) {
    super(errorMessage);
    this.errorCode = errorCode;
  }

  @Override
  public String toString() {
    // Reads the message through getMessage rather than a stored copy, so the printed text is
    // exactly what the superclass holds.
    return "CryptoRuntimeException{" +
        "errorCode=" + errorCode +
        ", errorMessage=" + getMessage() +
        '}';
  }
}
