package com.core.cbx.generator;

/**
 * An error collected during generation, with the cell it refers to when there is one.
 */
public class ErrorMsg {
    private final Position position;
    private final String msg;

    public ErrorMsg(String msg) {
        this(null, msg);
    }

    public ErrorMsg(Position position, String msg) {
        this.position = position;
        this.msg = msg;
    }

    public Position getPosition() {
        return position;
    }

    public String getMsg() {
        return msg;
    }
}
