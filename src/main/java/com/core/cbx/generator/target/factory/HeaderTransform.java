/*
 * Builds a HeaderDef from a header element's attributes and turns each child under its elements
 * node into a FieldDef through the component factory. Child fields get the parent key with
 * ".header" appended as their parent key. The header itself registers no label, because
 * setLabelKey is empty.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.ui.schema.FieldDef;
import com.core.cbx.ui.schema.HeaderDef;
import com.core.cbx.generator.util.XPathUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HeaderTransform extends AbstractComponentTransform {

	private HeaderDef hc;
	public HeaderTransform(MsgCollector messageCollector,
			LabelCollector labelCollector) {
		super(messageCollector, labelCollector);

	}

	@Override
	void setLabelKey(String parentLabelKey) {
	}

	@Override
	Object transform(Node element, String parentLabelKey) {
		hc = new HeaderDef();

		genBasicInfoFromAttr(element.getAttributes(), hc);
		setLabelKey(parentLabelKey);
		transformFields(element, parentLabelKey);

		return hc;
	}

	private void transformFields(Node element, String parentLabelKey) {

		NodeList fieldEls = XPathUtil.findNodeList(element, "elements/*");
		// A null node list from findNodeList leaves the header without items.
		if (fieldEls != null) {
			List<FieldDef> fields = new ArrayList<FieldDef>();
			for (int elCount = 0; elCount < fieldEls.getLength(); elCount++) {
				if (fieldEls.item(elCount).getChildNodes() != null) {
					FieldDef fc = (FieldDef) ComponentDefFactory.getInstance()
							.createComponentDefinition(
									ComponentDefFactory.TYPE_FIELD,
									fieldEls.item(elCount),
									this.messageCollector,
									this.labelCollector,
									parentLabelKey + ".header");
					if (fc != null)
						fields.add(fc);
				}
			}
			// If no field was built, the items stay unset instead of being set to an empty list.
			if (fields.size() > 0) {
				hc.setItems(fields);
			}
		}
	}

}
