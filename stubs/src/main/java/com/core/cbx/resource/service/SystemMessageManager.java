/* Stand-in for the platform library: the platform's system message service. The generator runs without it, so starting it does nothing. */
package com.core.cbx.resource.service;

public final class SystemMessageManager {

    private static final SystemMessageManager INSTANCE = new SystemMessageManager();

    private SystemMessageManager() {
    }

    public static SystemMessageManager getInstance() {
        return INSTANCE;
    }

    public void miniInit() {
    }

    public void init() {
    }
}
