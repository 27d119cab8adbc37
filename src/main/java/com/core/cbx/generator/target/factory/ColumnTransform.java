/*
 * Builds a column definition from the child elements of a column node, not from its attributes.
 * When the type read from those elements is CompositColumn, the definition is replaced by one
 * built from the composite column node it refers to. Otherwise the column's label, and a Selection
 * column's window title, are registered with the label collector.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.ui.schema.ColumnDef;
import com.core.cbx.ui.schema.CompositColumnDef;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

/**
 * Grid Columns Definition
 */
public class ColumnTransform extends AbstractComponentTransform {

	private ColumnDef cc;

	public ColumnTransform(MsgCollector messageCollector,
			LabelCollector labelCollector) {
		
		super(messageCollector, labelCollector);
	}
	
	@Override
	Object transform(Node element, String parentLabelKey) {
		
		cc = this.createColumnDef();
		genBasicInfoFromElements(element.getChildNodes(), cc);
		
		if(ComponentDefFactory.TYPE_COMPOSIT_COLUMN.equalsIgnoreCase(cc.getType())){
			// loopElements finds the node under resource/form whose tag is the type and whose id
			// matches. It is null if nothing matches, and that composite transformer sets the
			// label key instead of this class.
			cc = (CompositColumnDef)loopElements(element.getChildNodes(), element, parentLabelKey);
		}else{
			setLabelKey(parentLabelKey);
		}
		
		return cc;
	}
	
	/**
	 * Create a real ColumnDef instance
	 * @return
	 */
	protected ColumnDef createColumnDef(){
		
		return new ColumnDef();
	}

	@Override
	void setLabelKey(String parentLabelKey) {
		
		String labelKey = labelCollector.labelFromParent(parentLabelKey, cc.getId());
		cc.setLabelKey(labelKey);
		labelCollector.setDefaultLabel(labelKey, cc.getLabel());
		
		// Create the node for winTitle
		if("Selection".equalsIgnoreCase(cc.getType()) && StringUtils.isNotBlank(cc.getWinTitle())){
			
			String key = labelCollector.labelFromParent(labelKey, POSTFIX_WIN_TITLE);
			labelCollector.setDefaultLabel(key, cc.getWinTitle());
			cc.setWinTitle(key);
		}
	}
}
