/*
 * Builds a FooterDef from a footer element's attributes, then turns each child under its elements
 * node into a FieldDef through the component factory. Child fields get the parent key with
 * ".footer" appended as their parent key. The footer registers no label of its own, since
 * setLabelKey does nothing.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.ui.schema.FieldDef;
import com.core.cbx.ui.schema.FooterDef;
import com.core.cbx.generator.util.XPathUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FooterTransform extends AbstractComponentTransform {

	private FooterDef ftc;

	public FooterTransform(MsgCollector messageCollector,
			LabelCollector labelCollector) {
		super(messageCollector, labelCollector);

	}

	/**
	 * Intentionally empty; footer children are keyed through transformFields instead.
	 */
	@Override
	void setLabelKey(String parentLabelKey) {
		
	}

	@Override
	Object transform(Node element, String parentLabelKey) {
		ftc = new FooterDef();
		genBasicInfoFromAttr(element.getAttributes(), ftc);
		setLabelKey(parentLabelKey);
		transformFields(element, parentLabelKey);
		return ftc;
	}

	private void transformFields(Node element, String parentLabelKey) {
		// If findNodeList returns null, the footer is returned without items.
		NodeList fieldEls = XPathUtil.findNodeList(element, "elements/*");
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
									parentLabelKey + ".footer");
					// Null factory results are skipped; if none remain, the items are left unset
					// rather than set to an empty list.
					if (fc != null)
						fields.add(fc);
				}
			}
			if (fields.size() > 0) {
				ftc.setItems(fields);
			}
		}
	}

}
