package com.core.cbx.generator.target;

import com.core.cbx.generator.util.MsgCollector;

import java.util.Map;

import org.w3c.dom.Document;

/**
 * The interface of code generator distinguished by the real target component.
 */
public interface Generator {
	/**
	 * do validate the specification
	 * @param resources source DOM
	 * @param messageCollector message collector
	 */
	void validate(Document resources, MsgCollector messageCollector);

	/**
	 * do code generation process
	 * @param resources source DOM
	 * @param messageCollector message collector
	 * @param context context (for cross generator communication)
	 */
	void process(Document resources, MsgCollector messageCollector, Map<String, Object> context);
}
