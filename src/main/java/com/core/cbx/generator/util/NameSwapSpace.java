/*
 * Holds one process-wide map from names to replacement names, created lazily through the holder
 * class on the first getInstance call. swap returns the stored replacement, or the name itself
 * when none is stored or the stored value is empty. add replaces any earlier mapping, and both
 * methods are synchronized on the instance.
 */
package com.core.cbx.generator.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class NameSwapSpace {
    private final Map<String, String> swapSpace = new HashMap<String, String>();

    private NameSwapSpace() {

    }

    private static class SingletonHolder {
        static NameSwapSpace instance = new NameSwapSpace();
    }

    public static NameSwapSpace getInstance() {
        return SingletonHolder.instance;
    }

    public synchronized void add(String name, String altName) {
        this.swapSpace.put(name, altName);
    }

    public synchronized String swap(String name) {
        return StringUtils.defaultIfEmpty(this.swapSpace.get(name), name);
    }
}
