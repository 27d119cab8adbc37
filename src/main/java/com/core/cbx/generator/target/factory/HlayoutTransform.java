/*
 * Builds an HlayoutDef from an element's attributes and fills it with one GroupDef per child under
 * its elements node. Children whose type is EmptyGroup go through the component factory. Any other
 * child is handed to the inherited loopElements, with the layout element as its parent. The
 * layout's own parent key is passed down unchanged, because the layout registers no key of its
 * own.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.ui.schema.GroupDef;
import com.core.cbx.ui.schema.HlayoutDef;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HlayoutTransform extends AbstractComponentTransform {
	private HlayoutDef hc;

	public HlayoutTransform(MsgCollector messageCollector,
			LabelCollector labelCollector) {
		super(messageCollector, labelCollector);
	}

	@Override
	Object transform(Node element, String parentLabelKey) {
		hc = new HlayoutDef();
		genBasicInfoFromAttr(element.getAttributes(), hc);
		setLabelKey(parentLabelKey);
		transformGroup(element, parentLabelKey);
		return hc;
	}

	@Override
	void setLabelKey(String parentLabelKey) {
	}

	private void transformGroup(Node element, String parentLabelKey) {
		NodeList elements = XPathUtil.findNodeList(element, "elements/*");
		if (elements != null) {
			List<GroupDef> groups = new ArrayList<GroupDef>();
			for (int countEls = 0; countEls < elements.getLength(); countEls++) {

				if (elements.item(countEls).getChildNodes() != null) {
					GroupDef group=null;
					// EmptyGroup
					if("EmptyGroup".equalsIgnoreCase(this.getType(elements.item(countEls)))){
						group = (GroupDef) ComponentDefFactory.getInstance()
								.createComponentDefinition("EmptyGroup", elements.item(countEls),
										this.messageCollector,
										this.labelCollector,
										parentLabelKey);
					//Group
					} else {
						// The result is cast to GroupDef, so any other kind of object returned
						// here fails with a ClassCastException.
						group = (GroupDef) loopElements(elements.item(countEls)
								.getChildNodes(), element, parentLabelKey);
					}

					if (group != null) {
						groups.add(group);
					}
				}
			}
			// If no group was built, the layout's items stay unset.
			if (groups.size() > 0) {
				hc.setItems(groups);
			}
		}
	}

}
