/* Stand-in for the platform library: the base of every action, with the hooks CustomActionGenerator overrides. */
package com.core.cbx.action;

import com.core.cbx.action.exception.ActionException;

/**
 * Base of all actions; subclasses override the preprocess, process and postprocess hooks.
 *
 * @param <T> the action context type
 */
public abstract class BaseAction<T extends ActionContext> {

    protected void preprocess(final T actionContext) throws ActionException {
        // nothing before processing by default
    }

    protected void process(final T actionContext) throws ActionException {
        // nothing to process by default
    }

    protected void postprocess(final T actionContext) throws ActionException {
        // nothing after processing by default
    }
}
