/*
 * Builds a ToolbarDef whose items are the non-null definitions that the inherited loopElements
 * resolves from each child under "elements", kept in document order. setLabelKey does nothing, so
 * the toolbar registers no label of its own.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.ui.schema.GenericDef;
import com.core.cbx.ui.schema.ToolbarDef;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ToolbarTransform extends AbstractComponentTransform {

	public ToolbarTransform(MsgCollector messageCollector, LabelCollector labelCollector) {
		super(messageCollector, labelCollector);
	}

	private ToolbarDef tbc;

	@Override
	Object transform(Node element, String parentLabelKey) {
		this.tbc = new ToolbarDef();
		genBasicInfoFromAttr(element.getAttributes(), this.tbc);
		setLabelKey(parentLabelKey);
		// StringUtils.isBlank treats null, "" and whitespace alike; in any of these cases the
		// items are keyed under label("toolbar"), and otherwise under the caller's key unchanged.
		final String toolbarLabelKey = StringUtils.isBlank(parentLabelKey) ? this.labelCollector.label("toolbar") : parentLabelKey;
		// generate toolbar items
		transformItems(element, toolbarLabelKey);
		return this.tbc;

	}

	@Override
	void setLabelKey(String parentLabelKey) {

	}

	private void transformItems(final Node element, final String parentLabelKey) {
		final NodeList itemEls = XPathUtil.findNodeList(element, "elements/*");
		if (itemEls != null) {
			final List<GenericDef> gds = new ArrayList<GenericDef>();
			for (int itemCount = 0; itemCount < itemEls.getLength(); itemCount++) {
				if (itemEls.item(itemCount).getChildNodes() != null) {
					final GenericDef gd = (GenericDef) loopElements(itemEls.item(itemCount).getChildNodes(), element, parentLabelKey);
					if (gd != null) {
						gds.add(gd);
					}
				}
			}
			// Items are set only when at least one child resolves.
			if (gds.size() > 0) {
				this.tbc.setItems(gds);
			}
		}

	}

}
