/*
 * Yields no definition for custom popup elements: transform always returns null and setLabelKey
 * does nothing, so a caller gets null for every such element.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;

import org.w3c.dom.Node;

public class PopupCustomTransform extends AbstractComponentTransform {

	public PopupCustomTransform(MsgCollector messageCollector, LabelCollector labelCollector) {
		super(messageCollector, labelCollector);
	}

	@Override
	Object transform(Node sheet, String parentLabelKey) {
		return null;
	}

	@Override
	void setLabelKey(String parentLabelKey) {

	}

}
