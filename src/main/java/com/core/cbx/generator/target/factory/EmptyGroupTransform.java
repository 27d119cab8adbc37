/*
 * Returns a new, empty EmptyGroupDef for every call. It ignores the node and the parent key,
 * copies no attributes and registers no label.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.ui.schema.EmptyGroupDef;

import org.w3c.dom.Node;

public class EmptyGroupTransform extends AbstractComponentTransform {

	public EmptyGroupTransform(MsgCollector messageCollector,
			LabelCollector labelCollector) {
		
		super(messageCollector, labelCollector);
	}

	@Override
	public Object transform(Node element, String parentLabelKey) {

		return new EmptyGroupDef();
	}

	@Override
	public void setLabelKey(String parentLabelKey) {
		// Nothing to label for an empty group
	}
	
}
