/*
 * Loads the service configuration from the service.properties file in the app's assets into a
 * Properties object.
 */
package ee.talrolor.smartid.manager.impl;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.PropertiesSource;
import ee.talrolor.smartid.tse.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesSourceImpl implements PropertiesSource {

    private final ServiceAccess serviceAccess;

    public PropertiesSourceImpl(ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;
    }

    @Override
    public Properties loadProperties() throws IOException {

        InputStream input = null;
        Properties serviceProperties = new Properties();

        try {

            // If opening or reading the asset fails, the IOException is replaced by one whose
            // message names the file, so callers see which source could not be loaded.
            input = serviceAccess.getApplicationContext().getAssets().open("service.properties");
            serviceProperties.load(input);
        } catch (IOException ex) {

            throw new IOException(serviceAccess.getApplicationContext().
                    getString(R.string.err_failed_to_load_properties_from_x, "service.properties"));
        }

        // Util.closeClosable closes the stream once loading has finished.
        Util.closeClosable(input);

        return serviceProperties;
    }

    @Override
    public String getPropertiesSourceName() {
        // Matches the asset name opened by loadProperties.
        return "service.properties";
    }
}
