package com.core.cbx.sample.action;

import com.core.cbx.action.ActionContext;
import com.core.cbx.action.BaseAction;

/** Scanned by CustomActionGeneratorTest: overrides preprocess and postprocess, throwing nothing. */
public class ApproveAction extends BaseAction<ActionContext> {

    @Override
    public void preprocess(final ActionContext actionContext) {
    }

    @Override
    protected void postprocess(final ActionContext actionContext) {
    }
}
