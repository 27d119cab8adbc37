/*
 * Builds a ViewGridDef from an element's attributes alone. Its label key nests the grid id under
 * the parent key, and the grid's label is registered as that key's default text.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.ui.schema.ViewGridDef;

import org.w3c.dom.Node;

public class ViewGridTransform extends AbstractComponentTransform {

	public ViewGridTransform(MsgCollector messageCollector, LabelCollector labelCollector) {
		super(messageCollector, labelCollector);
	}

	private ViewGridDef vgd;

	/**
	 * This reads vgd, so it only works after transform has created the grid.
	 */
	@Override
	void setLabelKey(String parentLabelKey) {
		final String labelKey = this.labelCollector.labelFromParent(parentLabelKey, this.vgd.getId());
		this.vgd.setLabelKey(labelKey);
		this.labelCollector.setDefaultLabel(labelKey, this.vgd.getLabel());

	}

	@Override
	Object transform(Node element, String parentLabelKey) {
		this.vgd = new ViewGridDef();
		genBasicInfoFromAttr(element.getAttributes(), this.vgd);
		setLabelKey(parentLabelKey);
		return this.vgd;
	}

}
