/*
 * Builds a CompositColumnDef from the attributes of a composite column node. The factory reaches
 * it through ColumnTransform's lookup of the referenced node. The definition registers its label
 * key first, and each child under elements then becomes a FieldDef whose key is nested under the
 * composite column's key, not under the outer parent's.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.ui.schema.CompositColumnDef;
import com.core.cbx.ui.schema.FieldDef;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CompositColumnTransform extends AbstractComponentTransform{

	private CompositColumnDef ccd;

	public CompositColumnTransform(MsgCollector messageCollector,
			LabelCollector labelCollector) {
		
		super(messageCollector, labelCollector);
	}

	@Override
	void setLabelKey(String parentLabelKey) {
		
		String labelKey = labelCollector.labelFromParent(parentLabelKey, ccd.getId());
		ccd.setLabelKey(labelKey);
		labelCollector.setDefaultLabel(labelKey, ccd.getLabel());
	}

	@Override
	Object transform(Node element, String parentLabelKey) {

		ccd = new CompositColumnDef();
		// Get the basic info from this element
		genBasicInfoFromAttr(element.getAttributes(), ccd);
		// This must run before transformFields, which reads ccd.getLabelKey() as the parent key
		// for every child field.
		setLabelKey(parentLabelKey);
		// Fields under this Group
		transformFields(element);
		return ccd;
	}
	
	private void transformFields(Node element){
		
		NodeList fieldEls = XPathUtil.findNodeList(element, "elements/*");
		
		if(fieldEls != null){
			
			List<FieldDef> fields = new ArrayList<FieldDef>();
			
			// The Loop create the child element for the created group
			for(int fieldCount=0; fieldCount < fieldEls.getLength(); fieldCount++){
				
				if(fieldEls.item(fieldCount).getChildNodes() != null){
					
					// The cast holds only if the Field transformer returns a FieldDef or null.
					// Null results are skipped, so an unbuildable child drops out of the list.
					FieldDef field = (FieldDef)ComponentDefFactory.getInstance().createComponentDefinition(
							ComponentDefFactory.TYPE_FIELD,fieldEls.item(fieldCount), messageCollector, labelCollector, ccd.getLabelKey());
					if(field != null){
						fields.add(field);
					}
				}
			}
			
			if(fields.size() > 0){
				ccd.setFields(fields);
			}
		}
	}
}
