/*
 * Builds a MenuItemDef from a menu item element's child elements, then keys it as
 * labelFromParent(parent, id) and registers its label as the default text for that key.
 * setLabelKey reads the mid field, so it only works after transform has created it.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.ui.schema.MenuItemDef;

import org.w3c.dom.Node;

public class MenuItemTransform extends AbstractComponentTransform {

	public MenuItemTransform(MsgCollector messageCollector,
			LabelCollector labelCollector) {
		super(messageCollector, labelCollector);
	}

	private MenuItemDef mid;

	@Override
	void setLabelKey(String parentLabelKey) {
		String labelKey = labelCollector.labelFromParent(parentLabelKey,
				mid.getId());
		mid.setLabelKey(labelKey);
		labelCollector.setDefaultLabel(labelKey, mid.getLabel());

	}

	@Override
	Object transform(Node element, String parentLabelKey) {
		mid = new MenuItemDef();
		genBasicInfoFromElements(element.getChildNodes(), mid);
		setLabelKey(parentLabelKey);
		return mid;
	}

}
