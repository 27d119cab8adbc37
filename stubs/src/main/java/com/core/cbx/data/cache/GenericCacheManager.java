/* Stand-in for the platform library: the platform's cache service. The generator runs without it, so starting it does nothing. */
package com.core.cbx.data.cache;

public final class GenericCacheManager {

    private static final GenericCacheManager INSTANCE = new GenericCacheManager();

    private GenericCacheManager() {
    }

    public static GenericCacheManager getInstance() {
        return INSTANCE;
    }

    public void init(java.util.Properties props) {
    }
}
