/* Stand-in for the platform library: the context an action runs with; actions name their own subclass as BaseAction's type argument. */
package com.core.cbx.action;

/**
 * Carries the data of one action run.
 */
public class ActionContext {

}
