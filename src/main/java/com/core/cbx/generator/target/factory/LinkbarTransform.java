/*
 * Builds a LinkbarDef from an element's attributes and turns each child under its elements node
 * into a LinkDef through the component factory. The link bar registers no label of its own. Its id
 * is joined to the parent key and used as the parent key of its links.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.ui.schema.LinkDef;
import com.core.cbx.ui.schema.LinkbarDef;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LinkbarTransform extends AbstractComponentTransform {

	public LinkbarTransform(MsgCollector messageCollector,
			LabelCollector labelCollector) {
		super(messageCollector, labelCollector);

	}

	private LinkbarDef lbd;

	@Override
	void setLabelKey(String parentLabelKey) {

	}

	@Override
	Object transform(Node element, String parentLabelKey) {
		lbd = new LinkbarDef();
		genBasicInfoFromAttr(element.getAttributes(), lbd);
		setLabelKey(parentLabelKey);
		transformLinks(element, parentLabelKey);
		return lbd;
	}

	private void transformLinks(Node element, String parentLabelKey) {
		NodeList linkEls = XPathUtil.findNodeList(element, "elements/*");
		if (linkEls != null) {
			List<LinkDef> links = new ArrayList<LinkDef>();
			for (int linkCount = 0; linkCount < linkEls.getLength(); linkCount++) {
				if (linkEls.item(linkCount).getChildNodes() != null) {
					// For example, a parent key "po.form" and a bar id "links" give each link the
					// parent key "po.form.links"; the id is read by genBasicInfoFromAttr before
					// this runs.
					LinkDef link = (LinkDef) ComponentDefFactory.getInstance()
							.createComponentDefinition(
									ComponentDefFactory.TYPE_LINK,
									linkEls.item(linkCount),
									this.messageCollector,
									this.labelCollector,
									parentLabelKey+"."+lbd.getId());
					
					if(link!=null){
						links.add(link);
					}
				}
			}
			// If no link was built, the bar's items stay unset.
			if(links.size()>0){
				lbd.setItems(links);
			}
		}
	}

}
