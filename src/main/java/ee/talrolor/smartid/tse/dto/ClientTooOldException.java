/*
 * An IOException for an outdated client, with a fixed default message; BaseError.isServerSideError
 * counts it as server-side.
 */
package ee.talrolor.smartid.tse.dto;

import java.io.IOException;

/**
 * Thrown when client is too old.
 */
public class ClientTooOldException extends IOException
{
	private static final long serialVersionUID = -8393063248100816953L;

	public ClientTooOldException()
	{
		super("The client is old and not supported any more");
	}

	@SuppressWarnings("unused")
	public ClientTooOldException(String detailMessage)
	{
		super(detailMessage);
	}
}
