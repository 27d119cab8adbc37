/* Stand-in for the platform library: the platform's system configuration service. The generator runs without it, so starting it does nothing. */
package com.core.cbx.conf.service;

public final class SystemConfigManager {

    private static final SystemConfigManager INSTANCE = new SystemConfigManager();

    private SystemConfigManager() {
    }

    public static SystemConfigManager getInstance() {
        return INSTANCE;
    }

    public void init() {
    }
}
