package ee.talrolor.smartid.tse.dto;

import java.io.IOException;

/**
 * Thrown when the request provides invalid or missing authorization data.
 */
public class AuthorizationRequiredException extends IOException
{
	private static final long serialVersionUID = 7035696807126116523L;

	/**
	 * Default message. BaseError.isServerSideError counts this exception as a server-side error.
	 */
	public AuthorizationRequiredException()
	{
		super("Invalid or missing authorization");
	}

	@SuppressWarnings("unused")
	public AuthorizationRequiredException(String detailMessage)
	{
		super(detailMessage);
	}
}
