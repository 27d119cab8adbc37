package com.core.cbx.sample.action;

import java.io.UncheckedIOException;

import com.core.cbx.action.ActionContext;
import com.core.cbx.action.BaseAction;
import com.core.cbx.action.exception.ActionException;

/** Scanned by CustomActionGeneratorTest: overrides process with two declared exceptions; holds a nested action. */
public class ShipAction extends BaseAction<ActionContext> {

    @Override
    protected void process(final ActionContext actionContext) throws ActionException, UncheckedIOException {
    }

    /** A nested generic action whose context bound is a parameterized type. */
    public static class ListAction<C extends ListContext<String>> extends BaseAction<C> {
    }

    /** The context of ListAction, with a type parameter. */
    public static class ListContext<V> extends ActionContext {
    }
}
