/* Stand-in for the platform library: the checked exception of actions, carrying an error id. */
package com.core.cbx.action.exception;

/**
 * Thrown when an action fails.
 */
public class ActionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String id;

    public ActionException(String id, String message, Throwable cause) {
        super(message, cause);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
