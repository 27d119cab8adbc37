/*
 * Builds a GridDef from a grid element's attributes and keys it as labelFromParent(parent, id). It
 * then builds a button bar from the children of elements with id "buttons", and columns from the
 * children of elements with id "columns". The label key is set before either list is built,
 * because both pass the grid's key to the factory as their parent. createGridDef and
 * transformColumns are protected hooks, which MatrixGridTransform uses to supply another
 * definition type and extra columns.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.ui.schema.ButtonbarDef;
import com.core.cbx.ui.schema.ColumnDef;
import com.core.cbx.ui.schema.FieldDef;
import com.core.cbx.ui.schema.GridDef;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GridTransform extends AbstractComponentTransform {

	public GridTransform(MsgCollector messageCollector,
			LabelCollector labelCollector) {
		super(messageCollector, labelCollector);
	}

	/**
	 * Shared by transform, setLabelKey and transformToolbar; transformColumns takes the definition
	 * as a parameter instead.
	 */
	private GridDef gc;

	@Override
	Object transform(Node element, String parentLabelKey) {
		gc = createGridDef();
		genBasicInfoFromAttr(element.getAttributes(), gc);
		setLabelKey(parentLabelKey);
		transformToolbar(element);
		transformColumns(element, gc);
		return gc;

	}

	protected GridDef createGridDef() {
		return new GridDef();
	}

	/**
	 * Uses the def argument, not gc, both for the parent key and for storing the result.
	 */
	protected void transformColumns(Node element, GridDef def) {
		NodeList colEls = XPathUtil.findNodeList(element,
				"elements[@id='columns']/*");

		if (colEls != null) {

			List<ColumnDef> columns = new ArrayList<ColumnDef>();

			for (int countC = 0; countC < colEls.getLength(); countC++) {
				ColumnDef cc = (ColumnDef) ComponentDefFactory.getInstance()
						.createComponentDefinition(
								ComponentDefFactory.TYPE_COLUMN,
								colEls.item(countC), this.messageCollector,
								this.labelCollector, def.getLabelKey());

				if (cc != null) {
					columns.add(cc);
				}
			}
			// If every factory result is null, the grid's columns stay unset.
			if (columns.size() > 0) {
				def.setColumns(columns);
			}
		}
	}

	private void transformToolbar(Node element) {

		NodeList defEls = XPathUtil.findNodeList(element,
				"elements[@id='buttons']/*");

		if (defEls != null) {
			List<FieldDef> fields = new ArrayList<FieldDef>();

			for (int defCount = 0; defCount < defEls.getLength(); defCount++) {
				// Each button is built as an ordinary field under the grid's key.
				FieldDef fd = (FieldDef) ComponentDefFactory.getInstance()
						.createComponentDefinition(
								ComponentDefFactory.TYPE_FIELD,
								defEls.item(defCount), this.messageCollector,
								this.labelCollector, gc.getLabelKey());
				if (fd != null)
					fields.add(fd);
			}
			// A ButtonbarDef is created only when at least one field was built, so a grid with no
			// buttons has no button bar.
			if (fields.size() > 0) {
				ButtonbarDef bb = new ButtonbarDef();
				bb.setFields(fields);
				gc.setButtonbar(bb);
			}
		}

	}

	@Override
	void setLabelKey(String parentLabelKey) {
		String labelKey = labelCollector.labelFromParent(parentLabelKey,
				gc.getId());
		gc.setLabelKey(labelKey);
		// grid label
		labelCollector.setDefaultLabel(labelKey, gc.getLabel());
		// hint
		if (Boolean.TRUE.equals(gc.getShowHint()))
			labelCollector.setDefaultLabel(
					labelCollector.labelFromParent(labelKey, "hint"),
					gc.getHintLabel());
	}

}
