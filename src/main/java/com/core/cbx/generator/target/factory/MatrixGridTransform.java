/*
 * Extends grid building with dynamic columns. It supplies a MatrixGridDef as the grid object.
 * After the ordinary columns are built, it reads the children of elements with id
 * "dynamic-columns" into DynamicColumnDef entries through the component factory, each keyed under
 * the grid's label key.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.ui.schema.DynamicColumnDef;
import com.core.cbx.ui.schema.GridDef;
import com.core.cbx.ui.schema.MatrixGridDef;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MatrixGridTransform extends GridTransform {

	public MatrixGridTransform(MsgCollector messageCollector, LabelCollector labelCollector) {
		super(messageCollector, labelCollector);
	}

	/**
	 * Must return a MatrixGridDef, because transformColumns casts def to that type.
	 */
	@Override
	protected GridDef createGridDef() {
		return new MatrixGridDef();
	}

	@Override
	protected void transformColumns(Node element, GridDef def) {
		// Ordinary columns are built first, so a matrix grid can carry both column lists.
		super.transformColumns(element, def);

		NodeList colEls = XPathUtil.findNodeList(element, "elements[@id='dynamic-columns']/*");

		// Without a dynamic-columns node, only the ordinary columns are set.
		if (colEls == null) {
			return;
		}

		List<DynamicColumnDef> columns = new ArrayList<DynamicColumnDef>();
		for (int countC=0; countC<colEls.getLength(); countC++) {
			DynamicColumnDef cc = (DynamicColumnDef) ComponentDefFactory.getInstance().createComponentDefinition(ComponentDefFactory.TYPE_DYNAMIC_COLUMN,
					colEls.item(countC), this.messageCollector, this.labelCollector, def.getLabelKey());
			if (cc != null) {
				columns.add(cc);
			}
		}

		// Dynamic columns stay unset when every factory result is null.
		if (columns.size()>0) {
			((MatrixGridDef)def).setDynamicCols(columns);
		}
	}
}
