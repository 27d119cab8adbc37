/*
 * Builds a ButtonbarDef from a buttonbar node. The node's attributes are copied onto the
 * definition by type-aware reflection, and each child under elements becomes a FieldDef through
 * the factory. The bbd field is state shared by transform and transformFields, so transformFields
 * works only after transform has created the definition.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.ui.schema.ButtonbarDef;
import com.core.cbx.ui.schema.FieldDef;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ButtonbarTransform extends AbstractComponentTransform{

	private ButtonbarDef bbd;
	
	public ButtonbarTransform(MsgCollector messageCollector, LabelCollector labelCollector) {
		
		super(messageCollector, labelCollector);
	}

	@Override
	void setLabelKey(String parentLabelKey) {
		// Do nothing
	}

	@Override
	Object transform(Node element, String parentLabelKey) {
		
		bbd = new ButtonbarDef();
		
		// Get the basic info from this element
		genBasicInfoFromAttr(element.getAttributes(), bbd);
		// setLabelKey does nothing here, so the bar gets no key of its own and its fields are
		// keyed directly under parentLabelKey.
		setLabelKey(parentLabelKey);
		// Fields under this Group
		transformFields(element, parentLabelKey);
		
		return bbd;
	}
	
	private void transformFields(Node element, String parentLabelKey){
		
		NodeList fieldEls = XPathUtil.findNodeList(element, "elements/*");
		
		if(fieldEls != null){
			
			List<FieldDef> fields = new ArrayList<FieldDef>();
			
			for(int fieldCount=0; fieldCount < fieldEls.getLength(); fieldCount++){
				
				if(fieldEls.item(fieldCount).getChildNodes() != null){
					
					FieldDef field = (FieldDef)ComponentDefFactory.getInstance().createComponentDefinition(
							ComponentDefFactory.TYPE_FIELD,fieldEls.item(fieldCount), messageCollector, labelCollector, parentLabelKey);
					
					if(field != null){
						fields.add(field);
					}
				}
			}
			
			// An empty list is never set, so a bar with no usable fields keeps whatever fields
			// ButtonbarDef starts with.
			if(fields.size() > 0){
				bbd.setFields(fields);
			}
		}
	}
}
