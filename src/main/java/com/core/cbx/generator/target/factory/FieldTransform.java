/*
 * Turns one field element into a FieldDef by reading its child elements. When the type read that
 * way is the composite field type, the definition is replaced by the CompositFieldDef that
 * loopElements returns for the same children. setLabelKey then derives the key from the parent key
 * and the id. It registers default labels for the field, its hint, each radio option and a
 * selection window title, and rewrites data and window title into key form. The fc field carries
 * the definition between the two methods, so setLabelKey only works after transform has filled it.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.ui.schema.CompositFieldDef;
import com.core.cbx.ui.schema.FieldDef;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

public class FieldTransform extends AbstractComponentTransform {
	private final static Log log = LogFactory.getLog(FieldTransform.class);
	private final static String POSTFIX_HINT = "hint";

	public FieldTransform(MsgCollector messageCollector,
			LabelCollector labelCollector) {
		super(messageCollector, labelCollector);
	}

	/**
	 * Rebuilt on every transform call and read by setLabelKey.
	 */
	private FieldDef fc;

	@Override
	Object transform(Node element, String parentLabelKey) {

		fc = new FieldDef();
		genBasicInfoFromElements(element.getChildNodes(), fc);
		// Only the first pass's type is checked here; fc is swapped for the object loopElements
		// returns.
		if (ComponentDefFactory.TYPE_COMPOSIT_FIELD.equalsIgnoreCase(fc.getType())) {
			fc = (CompositFieldDef) loopElements(element.getChildNodes(),
					element, parentLabelKey);
		}
		
		// Fields of type Blank (a case-sensitive check) get no label key and register no default
		// labels.
		if(!"Blank".equals(fc.getType())){
			setLabelKey(parentLabelKey);	
		}
		
		return fc;
	}

	@Override
	void setLabelKey(String parentLabelKey) {

		// 生成key
		String labelKey = labelCollector.labelFromParent(parentLabelKey,
				fc.getId());
		fc.setLabelKey(labelKey);

		log.debug("FieldTransform set default label " + fc.getLabel());
		
		//field
		labelCollector.setDefaultLabel(labelKey, fc.getLabel());
		//field hint
		if (Boolean.TRUE.equals(fc.getShowHint())){
			// The hint key is the field key joined with "hint" by labelFromParent, and it is
			// registered only when showHint is exactly Boolean.TRUE, so a null showHint counts as
			// false.
			labelCollector.setDefaultLabel(
					labelCollector.labelFromParent(labelKey, POSTFIX_HINT),
					fc.getHintLabel());
		}
		//radio item 
		if ("RadioGroup".equalsIgnoreCase(fc.getType())) {
			// sb collects the option keys with their labels stripped: data "Y:Yes,N:No" registers
			// Yes and No under labelFromParent(labelKey, "Y") and labelFromParent(labelKey, "N")
			// and leaves data as "Y,N".
			StringBuffer sb = new StringBuffer();
			if (StringUtils.isNotBlank(fc.getData())) {
				for (String radioItem : fc.getData().split(",")) {
					String radioKey = radioItem;
					String radioVal = null;
					// An item without a colon is used whole as its key and gets no default label;
					// with several colons, only the text before the first one is the key.
					if (StringUtils.contains(radioItem, ":")) {
						radioKey = StringUtils.substringBefore(radioItem, ":");
						radioVal = StringUtils.substringAfter(radioItem, ":");
					}
					String radioLabelKey = labelCollector.labelFromParent(
							labelKey, radioKey);
					// An item such as "Y:" keeps Y as an option but registers no label, because
					// the text after the colon is blank.
					if (StringUtils.isNotBlank(radioVal)) {
						labelCollector.setDefaultLabel(radioLabelKey, radioVal);
					}
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(radioKey);

					// Data is rewritten after each item, so once the loop ends it holds every key;
					// blank data is left as it was.
					fc.setData(sb.toString());
				}
			}
		}
		if ("Selection".equalsIgnoreCase(fc.getType())
				&& StringUtils.isNotBlank(fc.getWinTitle())) {

			// The title text is stored as a default label, and the definition's window title is
			// replaced by that label's key.
			String key = labelCollector.labelFromParent(labelKey, POSTFIX_WIN_TITLE);
			labelCollector.setDefaultLabel(key, fc.getWinTitle());
			fc.setWinTitle(key);
		}

	}
}
