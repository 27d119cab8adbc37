/*
 * Builds a MenuGroupDef from an element's attributes, keys it as labelFromParent(parent, id) with
 * its label as the default text, and then fills its items from the children under its elements
 * node. Each child's type is read from its own "type" child element. Separators become plain
 * MenuSeparatorDef objects, menu items go through the component factory with the group's key as
 * their parent, and children of any other type are dropped.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.ui.schema.MenuDef;
import com.core.cbx.ui.schema.MenuGroupDef;
import com.core.cbx.ui.schema.MenuItemDef;
import com.core.cbx.ui.schema.MenuSeparatorDef;
import com.core.cbx.generator.util.XPathUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MenuGroupTransform extends AbstractComponentTransform {

	public MenuGroupTransform(MsgCollector messageCollector,
			LabelCollector labelCollector) {
		super(messageCollector, labelCollector);
	}

	private MenuGroupDef mgd;

	@Override
	void setLabelKey(String parentLabelKey) {
		String labelKey = labelCollector.labelFromParent(parentLabelKey,
				mgd.getId());
		mgd.setLabelKey(labelKey);
		labelCollector.setDefaultLabel(labelKey, mgd.getLabel());

	}

	@Override
	Object transform(Node element, String parentLabelKey) {
		mgd = new MenuGroupDef();
		genBasicInfoFromAttr(element.getAttributes(), mgd);
		// The key has to exist before transformItems, which passes it to every menu item.
		setLabelKey(parentLabelKey);
		transformItems(element);
		return mgd;
	}

	private void transformItems(Node element) {
		NodeList itemEls = XPathUtil.findNodeList(element, "elements/*");
		if (itemEls != null) {
			List<MenuDef> imds = new ArrayList<MenuDef>();

			for (int itemCount = 0; itemCount < itemEls.getLength(); itemCount++) {
				NodeList items = itemEls.item(itemCount).getChildNodes();
				if (items != null) {
					// If a child has several type elements, the last one wins; with none, the type
					// stays empty and the child is skipped.
					String type = "";
					for (int j = 0; j < items.getLength(); j++) {
						if ("type".equalsIgnoreCase(items.item(j).getNodeName())) {
							type = items.item(j).getTextContent();
						}
					}
					if ("MenuSeparator".equalsIgnoreCase(type)){
						// Separators are created directly, so they get no attributes and no label
						// key.
						imds.add(new MenuSeparatorDef());
					} else if (ComponentDefFactory.TYPE_MENUITEM.equalsIgnoreCase(type)) {
						MenuItemDef mid = (MenuItemDef) ComponentDefFactory.getInstance().createComponentDefinition(ComponentDefFactory.TYPE_MENUITEM,
							itemEls.item(itemCount), this.messageCollector, this.labelCollector, mgd.getLabelKey());
						if ( mid != null) {
							imds.add(mid);
						}
					}
				}
			}

			// If no item was kept, the group's items stay unset.
			if (imds.size() > 0) {
				mgd.setItems(imds);
			}
		}
	}
}
