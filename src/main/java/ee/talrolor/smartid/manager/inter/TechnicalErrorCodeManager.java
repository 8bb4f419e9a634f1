/*
 * Declares building a technical error code String from a semantic code, component and class ids,
 * and an offset from the caller's line.
 */
package ee.talrolor.smartid.manager.inter;

/**
 * Builds the technical error codes of the service errors
 */

public interface TechnicalErrorCodeManager {

    String createTechnicalErrorCode(long semanticErrorCode, String serviceComponentId, String serviceClassId, int linesAwayFromMyCaller);
}
