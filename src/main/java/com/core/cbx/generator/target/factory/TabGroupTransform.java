/*
 * Builds a TabGroupDef from a tab group element. Each child under "elements" is resolved through
 * the inherited loopElements; tab results are collected as the group's tabs in document order, and
 * a link bar result becomes its link bar. setLabelKey does nothing, so the group registers no
 * label and its children receive the caller's parent key unchanged. The tabGroup field carries the
 * group from transform into transformEls.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.ui.schema.GenericDef;
import com.core.cbx.ui.schema.LinkbarDef;
import com.core.cbx.ui.schema.TabDef;
import com.core.cbx.ui.schema.TabGroupDef;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TabGroupTransform extends AbstractComponentTransform {

	public TabGroupTransform(MsgCollector messageCollector, LabelCollector labelCollector) {
		super(messageCollector, labelCollector);
	}

	private TabGroupDef tabGroup;

	@Override
	Object transform(Node element, String parentLabelKey) {
		this.tabGroup = new TabGroupDef();
		genBasicInfoFromAttr(element.getAttributes(), this.tabGroup);
		setLabelKey(parentLabelKey);
		// loop child tags
		transformEls(element, parentLabelKey);
		return this.tabGroup;
	}

	@Override
	void setLabelKey(String parentLabelKey) {

	}

	private void transformEls(final Node element, final String parentLabelKey) {
        final NodeList elements = XPathUtil.findNodeList(element, "elements/*");
        // The list is created before the null check but is set on the group only when at least one
        // tab resolves.
        final List<TabDef> items = new ArrayList<TabDef>();
        if (elements != null) {
            for (int countEls = 0; countEls < elements.getLength(); countEls++) {
                if (elements.item(countEls).getChildNodes() != null) {
                    final NodeList children = elements.item(countEls).getChildNodes();
                    final GenericDef item = (GenericDef) loopElements(children, element, parentLabelKey);
                    if (item != null) {
                        if (item instanceof TabDef) {
                            items.add((TabDef) item);
                        }
                        else if (item instanceof LinkbarDef) {
                            this.tabGroup.setLinkbar((LinkbarDef) item);
                        }
                    }
                }
            }
            if (items.size() > 0) {
                this.tabGroup.setTabs(items);
            }
        }
    }

}
