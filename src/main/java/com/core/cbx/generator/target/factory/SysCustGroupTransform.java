/*
 * Produces a fresh, empty SysCustGroupDef on every call, ignoring both the element and the parent
 * label key; setLabelKey does nothing, so no label is registered for these groups.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.ui.schema.SysCustGroupDef;

import org.w3c.dom.Node;

public class SysCustGroupTransform extends AbstractComponentTransform {

	public SysCustGroupTransform(final MsgCollector messageCollector, final LabelCollector labelCollector) {
		super(messageCollector, labelCollector);

	}

	@Override
	public Object transform(final Node element, final String parentLabelKey) {
		return new SysCustGroupDef();
	}

	@Override
	public void setLabelKey(final String parentLabelKey) {

	}

}
