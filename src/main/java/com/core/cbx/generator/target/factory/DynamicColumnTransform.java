/*
 * Reuses all of ColumnTransform's mapping and labelling but builds a DynamicColumnDef. If the
 * column's type is CompositColumn, that object is replaced by the looked-up composite definition.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.ui.schema.ColumnDef;
import com.core.cbx.ui.schema.DynamicColumnDef;

public class DynamicColumnTransform extends ColumnTransform {

	public DynamicColumnTransform(MsgCollector messageCollector,
			LabelCollector labelCollector) {
		
		super(messageCollector, labelCollector);
	}

	/**
	 * Create a real DynamicColumnDef instance
	 * @return
	 */
	@Override
	protected ColumnDef createColumnDef(){
		return new DynamicColumnDef();
	}
}
