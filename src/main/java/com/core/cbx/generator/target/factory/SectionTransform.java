/*
 * Builds a SectionDef from a section element. After the basic attributes and the label key are
 * set, the nodes under elements[@id='buttons'] become a button bar and those under
 * elements[@id='fields'] become the section's fields. Every child in both groups is created
 * through the factory as a field and keyed under the section's label key, so setLabelKey has to
 * run before either step. The sc field carries the section between these private steps.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.ui.schema.ButtonbarDef;
import com.core.cbx.ui.schema.FieldDef;
import com.core.cbx.ui.schema.SectionDef;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SectionTransform extends AbstractComponentTransform {

	private SectionDef sc;

	public SectionTransform(MsgCollector messageCollector, LabelCollector labelCollector) {
		super(messageCollector, labelCollector);
	}

	@Override
	Object transform(Node element, String parentLabelKey) {
		this.sc = new SectionDef();
		genBasicInfoFromAttr(element.getAttributes(), this.sc);
		setLabelKey(parentLabelKey);
		// generate tool bar
		transformToolbar(element);
		// generate fields
		transformFields(element);
		return this.sc;
	}

	private void transformFields(final Node element) {
		final NodeList fieldEls = XPathUtil.findNodeList(element, "elements[@id='fields']/*");
		if (fieldEls != null) {
			final List<FieldDef> fields = new ArrayList<FieldDef>();
			for (int countF = 0; countF < fieldEls.getLength(); countF++) {
				// Every node is built as a field regardless of its tag; null results are dropped
				// and order is kept.
				final FieldDef fc = (FieldDef) ComponentDefFactory.getInstance().createComponentDefinition(ComponentDefFactory.TYPE_FIELD, fieldEls.item(countF), this.messageCollector,
					this.labelCollector, this.sc.getLabelKey());
				if (fc != null) {
					fields.add(fc);
				}
			}
			if (fields.size() > 0) {
				this.sc.setFields(fields);
			}
		}
	}

	private void transformToolbar(final Node element) {
		final NodeList tbEls = XPathUtil.findNodeList(element, "elements[@id='buttons']/*");
		if (tbEls != null) {
			// Buttons are also built as fields, and only a non-empty list is wrapped in a
			// ButtonbarDef, so a section without buttons gets no bar.
			final List<FieldDef> fields = new ArrayList<FieldDef>();
			for (int tbCount = 0; tbCount < tbEls.getLength(); tbCount++) {
				final FieldDef fd = (FieldDef) ComponentDefFactory.getInstance().createComponentDefinition(ComponentDefFactory.TYPE_FIELD, tbEls.item(tbCount), this.messageCollector,
					this.labelCollector, this.sc.getLabelKey());
				if (fd != null) {
					fields.add(fd);
				}
			}
			if (fields.size() > 0) {
				final ButtonbarDef bb = new ButtonbarDef();
				bb.setFields(fields);
				this.sc.setButtonbar(bb);
			}
		}

	}

	@Override
	void setLabelKey(final String parentLabelKey) {
		// The key nests the section id under the parent key, and the section's label is recorded
		// as that key's default text.
		final String labelKey = this.labelCollector.labelFromParent(parentLabelKey, this.sc.getId());
		this.sc.setLabelKey(labelKey);
		this.labelCollector.setDefaultLabel(labelKey, this.sc.getLabel());

	}

}
