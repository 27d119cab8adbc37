/*
 * Holds a FreemarkerUtil reference through a getter and setter; build ignores its arguments and
 * returns the fixed text "sql".
 */
package com.core.cbx.generator.util;

/**
 * Code builder
 *
 */

public class CodeBuilder {

	FreemarkerUtil freemarkerUtil;
	
	protected String build(String template, Object model) {
		
		return "sql";
	}

	public FreemarkerUtil getFreemarkerUtil() {
		return freemarkerUtil;
	}

	public void setFreemarkerUtil(FreemarkerUtil freemarkerUtil) {
		this.freemarkerUtil = freemarkerUtil;
	}
}
