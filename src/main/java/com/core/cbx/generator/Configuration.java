/*
 * Holds the generator settings from builder.properties, read from the working directory, in one
 * shared Properties instance. Every getConfiguration call reloads the file into that same
 * instance, so objects holding the result see the new values. A missing or unreadable file becomes
 * GenerationException.
 */
package com.core.cbx.generator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Builder configuration.
 *
 */
public final class Configuration {

    private static final String CONFIG_FILE_PATH = "builder.properties";

    /** the release mode */
    private static final String MODE_RELEASE = "release";

    private static final String PROP_MODE = "mode";

    private static final Configuration configuration = new Configuration();

    private final Properties properties = new Properties();

    /**
     * private constructor.
     */
    private Configuration() {
        // do nothing
    }

    /**
     * get configuration.
     *
     * @return the configuration
     */
    public static Configuration getConfiguration() {
        // Reloading on every call picks up edits to the file, and it also makes later calls throw
        // if the file is removed after startup.
        configuration.reload();
        return configuration;
    }

    /**
     * reload configuration.
     */
    public void reload() {
        try {
            // Clearing first drops keys that were removed from the file. If loading then fails,
            // the instance stays empty until the next successful reload.
            this.properties.clear();
            InputStream in = null;
            try {
                in = new FileInputStream(new File(CONFIG_FILE_PATH));
                this.properties.load(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (FileNotFoundException e) {
            throw new GenerationException("Generator property file not exist : " + CONFIG_FILE_PATH, e);
        } catch (IOException e) {
            throw new GenerationException("Fail to read generator property file : " + CONFIG_FILE_PATH, e);
        }
    }

    /**
     * get value.
     *
     * @param key the key
     * @return the properties value
     */
    public String get(String key) {
        // Returns null for a key that is not in the file; most callers test the result with
        // StringUtils.isBlank or isNotBlank.
        return this.properties.getProperty(key);
    }

    /**
     * is release mode.
     *
     * @return true if the mode is release, otherwise false
     */
    public boolean isReleaseMode() {
        // True only for mode=release in any letter case; a missing mode property counts as not
        // release.
        return StringUtils.equalsIgnoreCase(MODE_RELEASE, this.properties.getProperty(PROP_MODE));
    }

    public Properties getProperties() {
        // Returns the live Properties object, which DaoFactory.init receives. Every reload clears
        // and refills it.
        return this.properties;
    }
}
