/* Stand-in for the platform library: the platform logger, handing on to commons-logging. The first argument of the two- and
 * three-argument forms is a message code or title, the second the text. */
package com.core.cbx.common.logging;

import org.apache.commons.logging.Log;

public class CNTLogger {

    private final Log log;

    CNTLogger(Log log) {
        this.log = log;
    }

    public void debug(String msg) {
        log.debug(msg);
    }

    public void info(String msg) {
        log.info(msg);
    }

    public void warn(String code, String msg) {
        log.warn(code + " " + msg);
    }

    public void error(String code, String msg) {
        log.error(code + " " + msg);
    }

    public void error(String code, String msg, Throwable t) {
        log.error(code + " " + msg, t);
    }

    public void fatal(String code, String msg) {
        log.fatal(code + " " + msg);
    }
}
