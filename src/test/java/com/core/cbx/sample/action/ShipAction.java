package com.core.cbx.sample.action;

import java.io.UncheckedIOException;

import com.core.cbx.action.ActionContext;
import com.core.cbx.action.BaseAction;
import com.core.cbx.action.exception.ActionException;

/** Scanned by CustomActionGeneratorTest: overrides process with two declared exceptions. */
public class ShipAction extends BaseAction<ActionContext> {

    @Override
    protected void process(final ActionContext actionContext) throws ActionException, UncheckedIOException {
    }
}
