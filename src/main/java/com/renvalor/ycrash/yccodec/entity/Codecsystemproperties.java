/*
 * Immutable holder for the codec settings that FileUtil reads: an on/off flag plus the keystore
 * path, store password and alias. All values are fixed by the constructor, and any string may be
 * null when its key is missing from the file.
 */
package com.renvalor.ycrash.yccodec.entity;

public class Codecsystemproperties {

    private final boolean configurationEnabled;
    private final String keyStorePath;
    private final String storePassword;
    private final String storeAlias;

    public Codecsystemproperties(boolean configurationEnabled, String keyStorePath, String storePassword, String storeAlias) {
        this.configurationEnabled = configurationEnabled;
        this.keyStorePath = keyStorePath;
        this.storePassword = storePassword;
        this.storeAlias = storeAlias;
    }

    public boolean isConfigurationEnabled() {
        return configurationEnabled;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public String getStorePassword() {
        return storePassword;
    }

    public String getStoreAlias() {
        return storeAlias;
    }
}
