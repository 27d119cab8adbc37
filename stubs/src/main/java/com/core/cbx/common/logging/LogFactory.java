/* Stand-in for the platform library: gives CNTLogger instances over commons-logging. */
package com.core.cbx.common.logging;

import java.util.Properties;

public final class LogFactory {

    private static final LogFactory INSTANCE = new LogFactory();

    private LogFactory() {
    }

    public static LogFactory getInstance() {
        return INSTANCE;
    }

    public static CNTLogger getLogger(Class<?> clazz) {
        return new CNTLogger(org.apache.commons.logging.LogFactory.getLog(clazz));
    }

    /** commons-logging configures itself; nothing to start. */
    public void init(Properties props) {
    }
}
