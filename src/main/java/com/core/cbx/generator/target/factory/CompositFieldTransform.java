/*
 * Builds a CompositFieldDef from the attributes of a composite field node, then builds its child
 * fields under elements through the factory. The ccfd field is shared between transform and
 * transformFields, and the definition's own label key becomes the parent key of every child.
 * Children's labels are therefore grouped under the composite field.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.ui.schema.CompositFieldDef;
import com.core.cbx.ui.schema.FieldDef;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CompositFieldTransform extends AbstractComponentTransform{

	private CompositFieldDef cfd;

	public CompositFieldTransform(MsgCollector messageCollector,
			LabelCollector labelCollector) {
		
		super(messageCollector, labelCollector);
	}

	@Override
	void setLabelKey(String parentLabelKey) {
		
		String labelKey = labelCollector.labelFromParent(parentLabelKey, cfd.getId());
		cfd.setLabelKey(labelKey);
		labelCollector.setDefaultLabel(labelKey, cfd.getLabel());
	}

	@Override
	Object transform(Node element, String parentLabelKey) {

		cfd = new CompositFieldDef();
		// Get the basic info from this element
		genBasicInfoFromAttr(element.getAttributes(), cfd);
		// The label key has to exist before transformFields runs, because it is passed to each
		// child field as its parent key.
		setLabelKey(parentLabelKey);
		// Fields under this Group
		transformFields(element);
		return cfd;
	}
	
	private void transformFields(Node element){
		
		NodeList fieldEls = XPathUtil.findNodeList(element, "elements/*");
		
		if(fieldEls != null){
			
			List<FieldDef> fields = new ArrayList<FieldDef>();
			
			// The Loop create the child element for the created group
			for(int fieldCount=0; fieldCount < fieldEls.getLength(); fieldCount++){
				
				if(fieldEls.item(fieldCount).getChildNodes() != null){
					
					FieldDef field = (FieldDef)ComponentDefFactory.getInstance().createComponentDefinition(
							ComponentDefFactory.TYPE_FIELD,fieldEls.item(fieldCount), messageCollector, labelCollector, cfd.getLabelKey());
					if(field != null){
						fields.add(field);
					}
				}
			}
			
			// When no child produces a FieldDef, setFields is not called at all rather than being
			// given an empty list.
			if(fields.size() > 0){
				cfd.setFields(fields);
			}
		}
	}
}
