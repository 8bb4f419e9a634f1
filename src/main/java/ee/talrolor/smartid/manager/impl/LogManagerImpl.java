/*
 * Controls which Timber trees receive log output, and allows custom destinations only when the
 * allowCustomLoggingDestination property permits them. The constructor clears all planted trees.
 * addLogDestination checks the property before planting, parsing properties first if
 * initialization is not done. removeLogDestination uproots without any check.
 * validateLogConfigurationAndThrowIfNotValid rejects a state where trees are planted but the
 * property forbids them, and these checks and the wrapped plant and uproot failures surface as
 * InvalidLogConfigurationException.
 */
package ee.talrolor.smartid.manager.impl;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.dto.InvalidLogConfigurationException;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.LogManager;
import ee.talrolor.smartid.util.Log;
import ee.talrolor.smartid.util.inter.LogDestination;

import java.io.IOException;

import timber.log.Timber;

public class LogManagerImpl implements LogManager {

    private final ServiceAccess serviceAccess;

    public LogManagerImpl(ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;
        initLogging();
    }

    private void initLogging() {
        // Timber's tree list is global to the process, so this also removes trees planted
        // elsewhere before this manager was built.
        Timber.uprootAll();
    }

    @Override
    public void addLogDestination(LogDestination destination) {

        if (serviceAccess.isInitDone()) {

            // After init done, always use service properties
            if (!serviceAccess.getPropertiesManager().getPropAllowCustomLoggingDestination()) {
                throw new InvalidLogConfigurationException(serviceAccess.getApplicationContext().
                        getString(R.string.err_invalid_log_configuration, "allowCustomLoggingDestination"));
            }

        } else {

            // Init is not done yet, so parse the properties first
            try {
                // Before init the properties may not have been read, so they are parsed here for
                // the check below. An IOException from parsing becomes
                // InvalidLogConfigurationException, while the exception thrown inside this try
                // passes through the catch unchanged.
                serviceAccess.getPropertiesManager().parseProperties();
                // Also need to check for allowCustomLoggingDestination

                if (!serviceAccess.getPropertiesManager().getPropAllowCustomLoggingDestination()) {
                    throw new InvalidLogConfigurationException(serviceAccess.getApplicationContext().
                            getString(R.string.err_invalid_log_configuration, "allowCustomLoggingDestination"));
                }

            } catch (IOException e) {
                throw new InvalidLogConfigurationException(e);
            }
        }

        try {
            // Make sure that the log instance exists
            Log.getInstance(serviceAccess.getApplicationContext());

            // The destination is planted as a Timber tree, so it receives every later Timber log
            // call in the process.
            Timber.plant(destination);
        } catch (Throwable e) {
            throw new InvalidLogConfigurationException(e);
        }
    }

    @Override
    public void removeLogDestination(LogDestination destination) {

        // No ServiceAccess#isInitDone() check here
        try {
            Timber.uproot(destination);
        } catch (Throwable e) {
            throw new InvalidLogConfigurationException(e);
        }
    }
    @Override
    public void validateLogConfigurationAndThrowIfNotValid() throws InvalidLogConfigurationException {

        // Throws only when the property disallows custom destinations and Timber.treeCount() is positive.
        if (!serviceAccess.getPropertiesManager().getPropAllowCustomLoggingDestination() &&
                Timber.treeCount() > 0) {

            // Timber's tree count is process-wide, so trees planted anywhere count here, not only
            // those added through addLogDestination.
            throw new InvalidLogConfigurationException(serviceAccess.getApplicationContext().
                    getString(R.string.err_invalid_log_configuration, "allowCustomLoggingDestination"));
        }
    }
}
