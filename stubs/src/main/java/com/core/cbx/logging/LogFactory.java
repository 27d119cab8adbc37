/* Stand-in for the platform library: the platform's second logging service; commons-logging needs no start. */
package com.core.cbx.logging;

import java.util.Properties;

public final class LogFactory {

    private static final LogFactory INSTANCE = new LogFactory();

    private LogFactory() {
    }

    public static LogFactory getInstance() {
        return INSTANCE;
    }

    public void init(Properties props) {
    }
}
