package ee.talrolor.smartid.tse.dto;

import java.io.IOException;

/**
 * An IOException that signals server maintenance. TSEError.from maps it to code 1101 ahead of its
 * generic IOException branch.
 */
public class SystemUnderMaintenanceException extends IOException {

	private static final long serialVersionUID = -8393063248100816953L;

	public SystemUnderMaintenanceException() {
		super("System is under maintenance, retry later");
	}

	public SystemUnderMaintenanceException(final String message) {
		super(message);
	}

}
