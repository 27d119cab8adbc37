/* Stand-in for the platform library: a checked failure of a platform service, with its message id. */
package com.core.cbx.common.exception;

public class SystemException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String id;

    public SystemException(String id, String message) {
        super(message);
        this.id = id;
    }

    public SystemException(String id, String message, Throwable cause) {
        super(message, cause);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
