/*
 * Declares loading a Properties object, which may throw IOException, and a name identifying the
 * source.
 */
package ee.talrolor.smartid.manager.inter;

import java.io.IOException;
import java.util.Properties;

/**
 * Where the service properties are read from
 */

public interface PropertiesSource {

    Properties loadProperties() throws IOException;

    String getPropertiesSourceName();
}
