package com.core.cbx.generator.util;

import com.core.cbx.generator.ErrorMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects log messages and errors in memory. The lists are returned live, not copied.
 */
public class MsgCollector {
    private final List<String> messages = new ArrayList<String>();
    private final List<ErrorMsg> error = new ArrayList<ErrorMsg>();

    public void log(String msg) {
        messages.add(msg);
    }

    public void error(ErrorMsg errMsg) {
        error.add(errMsg);
    }

    public void error(String errMsg) {
        error.add(new ErrorMsg(errMsg));
    }

    public boolean hasErrMsg() {
        return error.size() > 0;
    }

    public List<String> getMessages() {
        return this.messages;
    }

    public List<ErrorMsg> getErrors() {
        return this.error;
    }
}
