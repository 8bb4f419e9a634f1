/*
 * An IOException that carries the HTTP status a server returned instead of 200, both in its
 * message and in a readable field.
 */
package ee.talrolor.smartid.tse.dto;

import java.io.IOException;

/**
 * Thrown when server returned an HTTP response code other than "200 OK".
 */
public class HttpErrorCodeResponseException extends IOException
{
	private static final long serialVersionUID = 2255930931059504878L;

	private int serverResponseCode;

	public HttpErrorCodeResponseException(int serverResponseCode)
	{
		// For example, status 503 gives a message ending in "- HTTP 503."
		super("Server returned a non-HTTP 200 OK response code - HTTP " + serverResponseCode + ".");

		this.serverResponseCode = serverResponseCode;
	}

	public int getServerResponseCode()
	{
		return serverResponseCode;
	}

	@Override
	public String toString()
	{
		return "HttpErrorCodeResponseException{" +
			"serverResponseCode=" + serverResponseCode +
			"} " + super.toString();
	}
}
