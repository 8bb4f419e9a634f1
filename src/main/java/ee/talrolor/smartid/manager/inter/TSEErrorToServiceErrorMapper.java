/*
 * Declares one mapping from a TSE BaseError to the service's SmartIdError.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.tse.dto.BaseError;

/**
 * Maps TSE errors to service errors
 */

public interface TSEErrorToServiceErrorMapper {

    SmartIdError map(BaseError tseError);
}
