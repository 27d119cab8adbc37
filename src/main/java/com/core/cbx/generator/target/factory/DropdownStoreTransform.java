package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.ui.schema.DropdownStoreDef;

import org.w3c.dom.Node;

/**
 * Data Store definition in the dropdown element
 *  <dropdown>
 *		<store>
 *	   		<url>/cbx/views/combo_extra_record.html/cmp/data/dynamic-data.jsp</url>
 *		</store>
 *	</dropdown>
 */
public class DropdownStoreTransform extends AbstractComponentTransform{
	
	/**
	 * Reads child elements rather than attributes, so each child tag name must match a
	 * DropdownStoreDef property.
	 */
	private DropdownStoreDef ddsc;

	public DropdownStoreTransform(MsgCollector messageCollector,
			LabelCollector labelCollector) {
		
		super(messageCollector, labelCollector);
	}

	/**
	 * A store has no label of its own, so no label key is registered.
	 */
	@Override
	void setLabelKey(String parentLabelKey) {
		
		// There is nothing should be change 
	}

	@Override
	Object transform(Node element, String parentLabelKey) {
		
		ddsc = new DropdownStoreDef();
		
		// Just store info
		genBasicInfoFromElements(element.getChildNodes(), ddsc);
		return ddsc;
	}

}
