/*
 * Builds the root FormDef for a module. It reads the form element's attributes, switches the label
 * collector to the form's module and registers the form label. It then builds dropdown stores,
 * header, footer, toolbar and tab group from elements found relative to the form element's parent.
 * Each part goes through the component factory. All parts except the dropdown stores receive the
 * form's label key as their parent, so setLabelKey has to run before them. A part whose element is
 * missing, or whose factory result is null, stays unset on the form.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.ui.schema.DropdownStoreDef;
import com.core.cbx.ui.schema.FooterDef;
import com.core.cbx.ui.schema.FormDef;
import com.core.cbx.ui.schema.HeaderDef;
import com.core.cbx.ui.schema.TabGroupDef;
import com.core.cbx.ui.schema.ToolbarDef;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormTransform extends AbstractComponentTransform {

	public FormTransform(MsgCollector messageCollector,
			LabelCollector labelCollector) {
		super(messageCollector, labelCollector);
	}

	private FormDef fc;

	@Override
	void setLabelKey(String parentLabelKey) {
		// switchModule runs first so that both the key made by label and the default label belong
		// to the form's module; the parentLabelKey argument is not used.
		this.labelCollector.switchModule(fc.getModule());
		String labelKey = labelCollector.label(fc.getModule());
		fc.setLabelKey(labelKey);
		this.labelCollector.setDefaultLabel(labelKey, fc.getLabel());

	}

	@Override
	Object transform(Node element, String parentLabelKey) {
		fc = new FormDef();
		this.XPATH_PREFIX = "form";
		genBasicInfoFromAttr(element.getAttributes(), fc);
		// Passed null because the form's key comes from its module, not from a parent.
		setLabelKey(null);
		transformDropdown(element);
		transformHeader(element);
		transformFooter(element);
		transformToolbar(element);
		transformTabGroup(element);
		return fc;
	}

	private void transformDropdown(Node element) {

		// Dropdown stores are looked up beside the form element, under its parent's DropdownStores
		// node, hence the "../" path.
		NodeList ddsEls = XPathUtil.findNodeList(element,
				"../DropdownStores/elements/*");

		if (ddsEls != null) {
			List<DropdownStoreDef> dds = new ArrayList<DropdownStoreDef>();

			for (int elCount = 0; elCount < ddsEls.getLength(); elCount++) {
				// Stores receive a null parent label key, unlike the header, footer, toolbar and
				// tab group.
				DropdownStoreDef ddsc = (DropdownStoreDef) ComponentDefFactory
						.getInstance().createComponentDefinition(
								ComponentDefFactory.TYPE_DROPDOWN_STORE,
								ddsEls.item(elCount), this.messageCollector,
								this.labelCollector, null);
				if (ddsc != null) {
					dds.add(ddsc);
				}
			}

			// When the node list is null or every store comes back null, the form keeps no
			// dropdown stores.
			if (dds.size() > 0) {
				fc.setDropdownStores(dds);
			}
		}
	}

	private void transformHeader(Node element) {
		Node hcEl = XPathUtil.findNode(element, "../Header");

		if (hcEl != null) {
			// Uses fc.getLabelKey(), which is only set because setLabelKey ran earlier in
			// transform.
			HeaderDef hc = (HeaderDef) ComponentDefFactory.getInstance()
					.createComponentDefinition(ComponentDefFactory.TYPE_HEADER, hcEl,
							this.messageCollector, this.labelCollector,
							fc.getLabelKey());
			if (hc != null) {
				fc.setHeader(hc);
			}
		}
	}

	private void transformFooter(Node element) {
		Node ftcEl = XPathUtil.findNode(element, "../Footer");
		if (ftcEl != null) {
			FooterDef ftc = (FooterDef) ComponentDefFactory.getInstance()
					.createComponentDefinition(ComponentDefFactory.TYPE_FOOTER, ftcEl,
							this.messageCollector, this.labelCollector,
							fc.getLabelKey());
			if (ftc != null) {
				fc.setFooter(ftc);
			}
		}
	}

	private void transformToolbar(Node element) {
		Node tbcEl = XPathUtil.findNode(element, "../Toolbar");
		
		if (tbcEl != null) {
			
			// The toolbar, like header and footer, is built by the factory and keyed under the
			// form's label key.
			ToolbarDef tbc = (ToolbarDef) ComponentDefFactory.getInstance()
					.createComponentDefinition(ComponentDefFactory.TYPE_TOOLBAR, tbcEl,
							this.messageCollector, this.labelCollector,
							fc.getLabelKey());
			if (tbc != null) {
				fc.setToolbar(tbc);
			}
		}
	}

	private void transformTabGroup(Node element) {
		Node tabGroupEl = XPathUtil.findNode(element, "../TabGroup");		
		
		if (tabGroupEl != null) {
			
			// The tab group is the last part built, and it too takes the form's label key as its
			// parent.
			TabGroupDef tgc = (TabGroupDef) ComponentDefFactory.getInstance()
					.createComponentDefinition(ComponentDefFactory.TYPE_TABGROUP, tabGroupEl,
							this.messageCollector, this.labelCollector,
							fc.getLabelKey());
			
			if (tgc != null) {
				fc.setTabGroup(tgc);
			}
		}
	}
}
