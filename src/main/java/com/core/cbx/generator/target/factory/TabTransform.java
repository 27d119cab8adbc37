/*
 * Builds a TabDef from a tab element whose children under "elements" become its groups. The tab's
 * label key nests its id under the parent key and is passed to children resolved through
 * loopElements. Children of type "EmptyGroup" are instead created directly from their own node and
 * keyed under the caller's parent key rather than the tab's.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.ui.schema.GroupDef;
import com.core.cbx.ui.schema.TabDef;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TabTransform extends AbstractComponentTransform {

	public TabTransform(MsgCollector messageCollector, LabelCollector labelCollector) {
		super(messageCollector, labelCollector);
	}

	private TabDef tab;

	@Override
	Object transform(Node element, String parentLabelKey) {
		this.tab = new TabDef();
		genBasicInfoFromAttr(element.getAttributes(), this.tab);
		setLabelKey(parentLabelKey);
		final NodeList elements = XPathUtil.findNodeList(element, "elements/*");
		if (elements != null) {
			final List<GroupDef> groups = new ArrayList<GroupDef>();
			for (int countEls = 0; countEls < elements.getLength(); countEls++) {
				if (elements.item(countEls).getChildNodes() != null) {
                    GroupDef group = null;
                    // The comparison ignores case, so "emptygroup" also takes this path.
                    if ("EmptyGroup".equalsIgnoreCase(getType(elements.item(countEls))))
                    {
                        // The child node itself is handed to the factory, and the key passed is
                        // the caller's parent key rather than this tab's.
                        group = (GroupDef) ComponentDefFactory.getInstance().createComponentDefinition("EmptyGroup", elements.item(countEls), this.messageCollector, this.labelCollector, parentLabelKey);
                    } else {
                        group = (GroupDef) loopElements(elements.item(countEls).getChildNodes(), element, this.tab.getLabelKey());
                    }

					// Null results are dropped, and the list is set only when non-empty, so a tab
					// with no resolved groups keeps no items.
					if (group != null) {
						groups.add(group);
                    }
				}
			}
			if (groups.size() > 0) {
				this.tab.setItems(groups);
			}
		}
		return this.tab;
	}

	@Override
	void setLabelKey(String parentLabelKey) {
		final String labelKey = this.labelCollector.labelFromParent(parentLabelKey, this.tab.getId());
		this.tab.setLabelKey(labelKey);
		this.labelCollector.setDefaultLabel(labelKey, this.tab.getLabel());

	}

}
