/*
 * Loads the codec settings file, resolved against the working directory, and packs its four keys
 * into a Codecsystemproperties. A missing or unreadable file leaves the Properties empty, so every
 * string comes back null and the flag false.
 */
package com.renvalor.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import com.renvalor.ycrash.yccodec.entity.Codecsystemproperties;

public class FileUtil {

    /**
     * A bare name, so the file that is read depends on where the JVM was started.
     */
    public static final String CODEC_SYSTEM_PROPERTIES_FILE = "codecsystemproperties.properties";

    // Reads the codec settings from the working directory
    public static Codecsystemproperties isCodecSystemPropertiesEnabled() {
        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(CODEC_SYSTEM_PROPERTIES_FILE)) {
            properties.load(fis);
        } catch (IOException e) {
            // no readable settings file: configurationEnabled stays false
        }
        // parseBoolean is true only for "true" in any letter case; an absent key or any other text
        // gives false.
        return new Codecsystemproperties(Boolean.parseBoolean(properties.getProperty("configurationEnabled")),
                properties.getProperty("keyStorePath"), properties.getProperty("storePassword"), properties.getProperty("storeAlias"));
    }
}
