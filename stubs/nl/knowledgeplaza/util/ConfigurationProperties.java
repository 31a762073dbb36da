/*
 * Stand-in for the utility library's ConfigurationProperties, which no registry serves:
 * the settings read from configuration.properties on the classpath.
 */
package nl.knowledgeplaza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigurationProperties {

    private static ConfigurationProperties iInstance;

    private final Properties iProperties = new Properties();

    /**
     * The one instance, loaded on first use.
     */
    public static synchronized ConfigurationProperties get() {
        if (iInstance == null) {
            ConfigurationProperties lInstance = new ConfigurationProperties();
            try (InputStream lStream = ConfigurationProperties.class
                    .getResourceAsStream("/configuration.properties")) {
                if (lStream == null)
                    throw new IllegalStateException("configuration.properties not on the classpath");
                lInstance.iProperties.load(lStream);
            } catch (IOException e) {
                throw new IllegalStateException("configuration.properties could not be read", e);
            }
            iInstance = lInstance;
        }
        return iInstance;
    }

    /**
     * The value of a setting, null where it is absent.
     */
    public String get(String pKey) {
        return iProperties.getProperty(pKey);
    }
}
