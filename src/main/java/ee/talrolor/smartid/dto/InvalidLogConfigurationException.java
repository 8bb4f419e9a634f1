/*
 * Unchecked exception for an invalid logging configuration, built from either a message or a
 * cause. Every instance reports the fixed error code 50004, which toString puts ahead of the
 * standard message text.
 */
package ee.talrolor.smartid.dto;

/**
 * Thrown when the logging configuration is invalid
 */
public class InvalidLogConfigurationException extends RuntimeException {
    private static final long serialVersionUID = -2446801905409760812L;

    public InvalidLogConfigurationException(String message) {
        super(message);
    }

    @Override
    public String toString() {
        return "InvalidLogConfigurationException{" +
                "code=" + getErrorCode() +
                "} " + super.toString();
    }

    public InvalidLogConfigurationException(Throwable cause) {
        super(cause);
    }

    public long getErrorCode() {
        return 50004L;
    }
}
