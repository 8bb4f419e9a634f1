/*
 * Checked I/O exception that carries the TestResult array from failed random-number-generator
 * tests and reports the fixed code 1048. Its constructors mirror the message and cause forms of
 * IOException, and the no-argument one leaves the results null.
 */
package ee.talrolor.smartid.tse.dto;

import ee.talrolor.smartid.cryptolib.dto.TestResult;

import java.io.IOException;

public class PRNGTestsFailedException extends IOException {
	private static final long serialVersionUID = 1874666735538577323L;

	private final TestResult[] testResults;

	public PRNGTestsFailedException() {
		this.testResults = null;
	}

	public TestResult[]
	getTestResults() {
		return this.testResults;
	}

	public PRNGTestsFailedException(
			final String message,
			final TestResult[] testResults) {

		super(message);
		// The array is kept by reference, so later changes by the caller show through
		// getTestResults.
		this.testResults = testResults;
	}

	public PRNGTestsFailedException(
			final String message,
			final Throwable cause,
			final TestResult[] testResults) {

		super(message, cause);
		this.testResults = testResults;
	}

	public PRNGTestsFailedException(
			final Throwable cause,
			final TestResult[] testResults) {

		super(cause);
		this.testResults = testResults;
	}

	public long
	getCode() {
		return 1048L;
	}
}
