/*
 * Builds a MenubarDef from a menubar element: basic attributes are copied first, then each child
 * under "elements" is resolved into a menu definition and collected as the bar's menus. The
 * menubar registers no label key of its own; instead each child is keyed as the caller's key plus
 * "." plus the menubar id. The mbd field carries the bar from transform into loopElements, so
 * loopElements only works after transform has created it.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.ui.schema.MenuDef;
import com.core.cbx.ui.schema.MenubarDef;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MenubarTransform extends AbstractComponentTransform {

	public MenubarTransform(MsgCollector messageCollector, LabelCollector labelCollector) {
		super(messageCollector, labelCollector);
	}

	/**
	 * Holds the menubar under construction; each transform call replaces it, so one instance
	 * builds one menubar at a time.
	 */
	private MenubarDef mbd;

	@Override
	void setLabelKey(final String parentLabelKey) {

	}

	@Override
	Object transform(Node element, String parentLabelKey) {
		this.mbd = new MenubarDef();
		genBasicInfoFromAttr(element.getAttributes(), this.mbd);
		setLabelKey(parentLabelKey);
		// generate menus
		transformItems(element, parentLabelKey);
		return this.mbd;

	}

	private void transformItems(final Node element, final String parentLabelKey) {
		final NodeList itemEls = XPathUtil.findNodeList(element, "elements/*");
		if (itemEls != null) {
			final List<MenuDef> mds = new ArrayList<MenuDef>();
			// Children that resolve to null are skipped, so the list keeps only built menus, in
			// document order.
			for (int itemCount = 0; itemCount < itemEls.getLength(); itemCount++) {
				if (itemEls.item(itemCount).getChildNodes() != null) {
					final MenuDef md = (MenuDef) loopElements(itemEls.item(itemCount).getChildNodes(), element, parentLabelKey);
					if (md != null) {
						mds.add(md);
					}
				}
			}
			// An empty list is never set, so the bar's menus stay unset when no child resolves.
			if (mds.size() > 0) {
				this.mbd.setMenus(mds);
			}

		}
	}

	@Override
	public Object loopElements(final NodeList elements, final Node parentSheet, final String parentLabelKey) {
		String id = "";
		String type = "";
		// If several "id" or "type" nodes appear, the last one wins; missing ones stay "", which
		// matches neither type below and yields null.
		for (int countEl = 0; countEl < elements.getLength(); countEl++) {

			if ("id".equalsIgnoreCase(elements.item(countEl).getNodeName())) {
				id = elements.item(countEl).getTextContent();
			}
			if ("type".equalsIgnoreCase(elements.item(countEl).getNodeName())) {
				type = elements.item(countEl).getTextContent();
			}
		}

		Object componentDef = null;

		if (ComponentDefFactory.TYPE_MENUITEM.equalsIgnoreCase(type)) {
			// elements.item(0).getParentNode() is the item element itself, so a menu item is built
			// in place rather than looked up elsewhere.
			componentDef = ComponentDefFactory.getInstance().createComponentDefinition(ComponentDefFactory.TYPE_MENUITEM, elements.item(0).getParentNode(), this.messageCollector,
				this.labelCollector, parentLabelKey + "." + this.mbd.getId());
		}
		else if (ComponentDefFactory.TYPE_MENUGROUP.equalsIgnoreCase(type)) {
			// A menu group is looked up by id anywhere under the prefix; for example, id "m1"
			// gives "./resource/" + prefix + "//" + type + "[@id='m1']", and no match leaves the
			// result null.
			final Node sheet = XPathUtil.findNode(parentSheet.getOwnerDocument(), "./resource/" + XPATH_PREFIX + "//" + type + "[@id='" + id + "']");
			if (sheet != null) {
				componentDef = ComponentDefFactory.getInstance().createComponentDefinition(ComponentDefFactory.TYPE_MENUGROUP, sheet, this.messageCollector, this.labelCollector, parentLabelKey + "."
						+ this.mbd.getId());
			}
		}

		return componentDef;

	}

}
