/*
 * Gathers informational messages and errors in two separate lists during a generation run. Only
 * errors count for hasErrMsg. The getters return the live lists, so callers see later additions
 * and can change them.
 */
package com.core.cbx.generator.util;

import com.core.cbx.generator.ErrorMsg;

import java.util.ArrayList;
import java.util.List;

public class MsgCollector {
    private final List<String> messages = new ArrayList<String>();
    private final List<ErrorMsg> errors = new ArrayList<ErrorMsg>();

    public void log(String msg) {
        messages.add(msg);
    }

    public void error(ErrorMsg errMsg) {
        errors.add(errMsg);
    }

    public void error(String errMsg) {
        errors.add(new ErrorMsg(errMsg));
    }

    public boolean hasErrMsg() {
        return errors.size() > 0;
    }

    public List<String> getMessages() {
        return this.messages;
    }

    public List<ErrorMsg> getErrors() {
        return this.errors;
    }
}
