/*
 * Builds a CustGroupDef from the attributes of a node only, reading no child elements. It then
 * registers a label key derived from the parent key and the group's id, with the group's label
 * text as the default.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.ui.schema.CustGroupDef;

import org.w3c.dom.Node;

public class CustGroupTransform extends AbstractComponentTransform {

	private CustGroupDef cgc;

	public CustGroupTransform(MsgCollector messageCollector,
			LabelCollector labelCollector) {
		
		super(messageCollector, labelCollector);
	}

	@Override
	Object transform(Node element, String parentLabelKey) {
		
		cgc = new CustGroupDef();
		genBasicInfoFromAttr(element.getAttributes(), cgc);
		setLabelKey(parentLabelKey);
		return cgc;
	}

	@Override
	void setLabelKey(String parentLabelKey) {

		String labelKey = labelCollector.labelFromParent(parentLabelKey, cgc.getId());
		cgc.setLabelKey(labelKey);
		labelCollector.setDefaultLabel(labelKey, cgc.getLabel());
	}
	
}
