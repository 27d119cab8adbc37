/*
 * Unchecked exception for generation failures that writes its message, and its cause when one is
 * given, to the error log as soon as it is constructed. It also holds shared message texts.
 */
package com.core.cbx.generator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exceptions used by CNT generator.
 */
public class GenerationException extends RuntimeException {

    private static final Log log = LogFactory.getLog(GenerationException.class);

    public static final String VALIDATION_ERR_MSG = "The generation process have met some problems, please check your generation report to find out the errors.";

    public static final String MSG_MISS_GENERATOR = "Missing generator ";

    public static final String MSG_GEN_LABEL_FAIL = "Fail to generate label resource file";

    private static final long serialVersionUID = 248954234897025432L;

    /**
     * Separate from the message passed to the constructors, and set only through setErrorMsg.
     */
    private String errorMsg;

    public GenerationException(String errorMsg, Throwable e) {
        super(errorMsg, e);
        log.error(errorMsg, e);
    }

    public GenerationException(String errorMsg) {
        super(errorMsg);
        log.error(errorMsg);
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

}
