package renretia.conf;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.platform.Platform;

/**
 * Gives the platforms configured in the settings file, one per name, made by the injector with
 * their parameters set. The file is named by the system property "renretia.platforms", or else is
 * platforms.properties on the class path. It holds, for a platform called NAME, NAME.class (the
 * platform's class) and NAME.PARAMETER lines; "default" names the platform of an empty name.
 */
@Singleton
public class ConfiguredPlatformProvider {

    private static final Logger logger = LoggerFactory.getLogger(ConfiguredPlatformProvider.class);

    public static final String SETTINGS_PROPERTY = "renretia.platforms";
    public static final String SETTINGS_RESOURCE = "/platforms.properties";
    public static final String DEFAULT = "default";
    public static final String CLASS = "class";

    private final Injector injector;
    private final Map<String, Platform> platforms = new HashMap<>();
    private Properties settings;

    @Inject
    public ConfiguredPlatformProvider(Injector injector) {
        this.injector = injector;
    }

    /**
     * @return the platform configured under the name, the default one for an empty name, or null
     * when there is none
     */
    public synchronized Platform get(String name) {
        if (name == null || name.isEmpty()) {
            // Without a "default" entry the name stays empty, no ".class" key is found, and the
            // result is null.
            name = getSettings().getProperty(DEFAULT, "");
        }
        Platform platform = platforms.get(name);
        if (platform == null) {
            // Only platforms that were made are kept, so a failing name is tried and logged again
            // on each call.
            platform = create(name);
            if (platform != null) {
                platforms.put(name, platform);
            }
        }
        return platform;
    }

    private Platform create(String name) {
        // For example, the key "solr.class" for the platform "solr".
        String className = getSettings().getProperty(name + "." + CLASS);
        if (className == null) {
            logger.error("No platform is configured under the name {}", name);
            return null;
        }
        try {
            // Made by the injector, so its licence restricted methods are checked. Only
            // ClassNotFoundException is caught; a class that is not a Platform throws
            // ClassCastException.
            Platform platform = (Platform) injector.getInstance(Class.forName(className));
            // The dot keeps "solr2.host" out of the parameters of "solr".
            String prefix = name + ".";
            for (String key : getSettings().stringPropertyNames()) {
                if (key.startsWith(prefix) && !key.equals(prefix + CLASS)) {
                    // "solr.host" becomes the parameter "host", always with a string value.
                    platform.setParameterValue(key.substring(prefix.length()), getSettings().getProperty(key));
                }
            }
            logger.debug("Configured platform {} of class {}", name, className);
            return platform;
        } catch (ClassNotFoundException e) {
            logger.error("Unknown class {} of platform {}", className, name, e);
            return null;
        }
    }

    /**
     * Read once. A missing or unreadable file leaves the settings empty and kept, and a later
     * change to the system property is not seen.
     */
    private Properties getSettings() {
        if (settings == null) {
            settings = new Properties();
            String file = System.getProperty(SETTINGS_PROPERTY);
            try (InputStream in = file != null ? new FileInputStream(file) : getClass().getResourceAsStream(SETTINGS_RESOURCE)) {
                if (in != null) {
                    settings.load(in);
                } else {
                    logger.warn("No platform settings found");
                }
            } catch (IOException e) {
                logger.error("Unable to read the platform settings {}", file, e);
            }
        }
        return settings;
    }
}
