package ee.talrolor.smartid.util.inter;

import timber.log.Timber;

/**
 * A destination the log of the service is written to, added with
 * SmartIdService.addLogDestination and planted as a Timber tree.
 */
public abstract class LogDestination extends Timber.Tree {

}
