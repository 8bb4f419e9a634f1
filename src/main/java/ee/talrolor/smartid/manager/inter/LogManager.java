/*
 * Declares adding and removing LogDestination objects, and a configuration check that signals an
 * invalid configuration by throwing InvalidLogConfigurationException.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.dto.InvalidLogConfigurationException;
import ee.talrolor.smartid.util.inter.LogDestination;

/**
 * Log destinations of the service
 */

public interface LogManager {

    void addLogDestination(LogDestination destination);

    void removeLogDestination(LogDestination destination);

    void validateLogConfigurationAndThrowIfNotValid() throws InvalidLogConfigurationException;
}
