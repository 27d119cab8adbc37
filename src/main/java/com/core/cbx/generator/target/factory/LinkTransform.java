/*
 * Builds a LinkDef from a link element's child elements and registers its label as the default
 * text under a key made from its id.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.ui.schema.LinkDef;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

public class LinkTransform extends AbstractComponentTransform {
	public LinkTransform(MsgCollector messageCollector,
			LabelCollector labelCollector) {
		super(messageCollector, labelCollector);
	}

	LinkDef ld;

	@Override
	void setLabelKey(String parentLabelKey) {
		// gen key
		String labelKey = "";
		if (StringUtils.isBlank(parentLabelKey))
			labelKey = labelCollector.label(ld.getId());
		else
			labelKey = labelCollector.labelFromParent(parentLabelKey,
					ld.getId());
		ld.setLabelKey(labelKey);
		this.labelCollector.setDefaultLabel(labelKey, ld.getLabel());

	}

	@Override
	Object transform(Node element, String parentLabelKey) {
		ld = new LinkDef();
		genBasicInfoFromElements(element.getChildNodes(), ld);
		setLabelKey(parentLabelKey);
		return ld;
	}

}
