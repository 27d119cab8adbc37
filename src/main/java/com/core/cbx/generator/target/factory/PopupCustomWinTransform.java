/*
 * Builds a PopupCustomWinDef from a popup window element and switches the inherited XPath prefix
 * to "popup" so child lookups search popup resources. The window's label key comes from its own id
 * alone and is passed to every child. Each child under "elements" is resolved by loopElements into
 * a definition found beneath the resource node that matches the window element's parent. A toolbar
 * result becomes the window's toolbar, and any other result is added to its group items. The pcwc
 * field carries the window from transform into transformGroups and setLabelKey.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.ui.schema.AbstractGroupDef;
import com.core.cbx.ui.schema.GenericDef;
import com.core.cbx.ui.schema.GroupDef;
import com.core.cbx.ui.schema.PopupCustomWinDef;
import com.core.cbx.ui.schema.ToolbarDef;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PopupCustomWinTransform extends AbstractComponentTransform {

	private PopupCustomWinDef pcwc;

	public PopupCustomWinTransform(MsgCollector messageCollector, LabelCollector labelCollector) {
		super(messageCollector, labelCollector);
	}

	@Override
	Object transform(Node element, String parentLabelKey) {
		this.pcwc = new PopupCustomWinDef();
		// This is set before any child lookup, since loopElements builds its search path from this
		// prefix.
		this.XPATH_PREFIX = "popup";
		genBasicInfoFromAttr(element.getAttributes(), this.pcwc);
		// Must run before transformGroups, which passes this window's label key to its children.
		setLabelKey(parentLabelKey);
		// generate groups and toolbar
		transformGroups(element);
		return this.pcwc;
	}

	private void transformGroups(final Node element) {
		final NodeList groupEls = XPathUtil.findNodeList(element, "elements/*");
		if (groupEls != null) {
			final List<GroupDef> gcs = new ArrayList<GroupDef>();
			for (int countG = 0; countG < groupEls.getLength(); countG++) {
				if (groupEls.item(countG).getChildNodes() != null) {
					final NodeList children = groupEls.item(countG).getChildNodes();
					final GenericDef gc = (GenericDef) loopElements(children, element, this.pcwc.getLabelKey());
					if (gc != null) {
						// If several toolbars resolve, each replaces the previous one, so the last
						// is kept.
						if (gc instanceof ToolbarDef) {
							this.pcwc.setToolbar((ToolbarDef) gc);
						}
						else {
							// Every non-toolbar result is cast to AbstractGroupDef, so children
							// here must resolve to group definitions.
							gcs.add((AbstractGroupDef) gc);
						}
					}
				}
			}
			if (gcs.size() > 0) {
				this.pcwc.setItems(gcs);
			}
		}

	}

	@Override
	public Object loopElements(final NodeList elements, final Node parentSheet, final String parentLabelKey) {
		String id = "";
		String type = "";
		for (int countEl = 0; countEl < elements.getLength(); countEl++) {
			if ("id".equalsIgnoreCase(elements.item(countEl).getNodeName())) {
				id = elements.item(countEl).getTextContent();
			}
			if ("type".equalsIgnoreCase(elements.item(countEl).getNodeName())) {
				type = elements.item(countEl).getTextContent();
			}
		}
		// The window element's parent must carry an id attribute; otherwise getNamedItem returns
		// null and the next call throws.
		final String parentSheetType = parentSheet.getParentNode().getNodeName();
		final String parentSheetId = parentSheet.getParentNode().getAttributes().getNamedItem("id").getTextContent();

		// For example, a parent node "win" with id "w1" and a child of type "group" with id "g1"
		// give "./resource/popup/win[@id='w1']/group[@id='g1']"; no match leaves the result null.
		final Node sheet = XPathUtil.findNode(parentSheet.getOwnerDocument(), new StringBuilder().append("./resource/").append(XPATH_PREFIX).append("/").append(parentSheetType)
			.append("[@id='").append(parentSheetId).append("']").append("/").append(type).append("[@id='").append(id).append("']").toString());

		Object componentDef = null;

		if (sheet != null) {
			componentDef = ComponentDefFactory.getInstance().createComponentDefinition(type, sheet, this.messageCollector, this.labelCollector, parentLabelKey);
		}

		return componentDef;

	}

	@Override
	void setLabelKey(final String parentLabelKey) {
		// The parent key is ignored: the key is derived from the window id alone, and the window's
		// label is registered as that key's default text.
		String labelKey = this.labelCollector.label(this.pcwc.getId());
		this.pcwc.setLabelKey(labelKey);
		this.labelCollector.setDefaultLabel(labelKey, this.pcwc.getLabel());
		
	}

}
