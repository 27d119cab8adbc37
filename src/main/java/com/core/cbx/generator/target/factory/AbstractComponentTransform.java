package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Context class using the strategy
 *
 */
public abstract class AbstractComponentTransform {
	/**
	 * XPATH prefix value
	 */
	protected static String XPATH_PREFIX = "form";
	/**
	 * postfix for winTitle
	 */
	protected static final String POSTFIX_WIN_TITLE = "winTitle";
	
	/**
	 * Type names are compared as strings against the getter's return type name, so "int" and
	 * "java.lang.Integer" are both listed to cover primitive and boxed properties.
	 */
	private static final String INT_CLASS_NAME = int.class.getName();
	private static final String INTEGER_CLASS_NAME = Integer.class.getName();
	private static final String FLOAT_TYPE_NAME = float.class.getName();
	private static final String FLOAT_CLASS_NAME = Float.class.getName();
	
	private static final String STRING_CLASS_NAME = String.class.getName();
	
	/**
	 * DOM gives whitespace between child elements the node name "#text"; such nodes carry no
	 * property and are skipped.
	 */
	private static final String EMPTY_TEXT_CHILD_NODE = "#text";

	protected MsgCollector messageCollector;
	
	protected LabelCollector labelCollector;
	
	public AbstractComponentTransform(MsgCollector messageCollector, LabelCollector labelCollector){
		this.messageCollector = messageCollector;
		this.labelCollector = labelCollector;
	}
	
	/**
	 * Transform method
	 * @param element
	 * @param parentLabelKey
	 * @return
	 */
	abstract Object transform(Node element, String parentLabelKey);
	
	/**
	 * Child class must implement set the label key for the component
	 * @param parentLabelKey
	 */
	abstract void setLabelKey(String parentLabelKey);

    /**
     * Get the basic information for Definition
     * @param infoElements
     * @param conf
     */
    public void genBasicInfoFromElements(NodeList infoElements, Object conf){
    	
    	// Each child element is mapped on its own, so one failing property is logged and the rest
    	// of the list is still applied.
    	for(int elementCount=0; elementCount<infoElements.getLength(); elementCount++){
    		
    		Node element = infoElements.item(elementCount);
			try{
				setBasicInfo(element, conf);
			}catch(NoSuchMethodException e){
				// These properties can't be mapped to the schama due to some slight difference
				messageCollector.log("Fail to set property "+element.getNodeName()+" : "+element.getTextContent());
			}catch(Exception e){
				messageCollector.log("Fail to set property "+element.getNodeName()+" : "+element.getTextContent());
			}
    	}
    }
    
    /**
	 * Just one kind element(ID and Type) in the structure
     *  <elements>
     *  	<Customerfield>
     *  		<attributes>
     *  			<id>xxxxx</id>
     *  			<type>xxxxx</type>
     *  		</attributes>
     *  	</Customerfield>
     *  	<Customerfield>
     *  		<attributes>
     *   			<id>xxxxx</id>
     *   			<type>xxxxx</type>
     *  		</attributes>
     *  	</Customerfield>
     *  </elements>
	 * @param elements
	 * @param parentSheet
	 * @param parentLabelKey the label key of the parent
	 * @return
	 */
    public Object loopElements(NodeList elements, Node parentSheet, String parentLabelKey){
    	
    	// If no id or type child is present these stay empty, the XPath finds nothing and
    	// loopElements returns null.
    	String id = "";
    	String type = "";
		
		// When id or type occurs more than once, the last occurrence wins.
		for(int countEl=0; countEl < elements.getLength(); countEl++){
    		
    		if("id".equalsIgnoreCase(elements.item(countEl).getNodeName())){
    			id = elements.item(countEl).getTextContent();
    		}
    		
    		if("type".equalsIgnoreCase(elements.item(countEl).getNodeName())){
    			type = elements.item(countEl).getTextContent();
    		}
    	}
		
		// ONLY Look for the node with specific section in the form
		Node sheet = XPathUtil.findNode(parentSheet.getOwnerDocument(), "./resource/"+XPATH_PREFIX+"//"+ type + "[@id='"+id+"']");
		// Stays null when no node in the form section matches both the type tag and the id.
		Object componentDef = null;
		
		if(sheet != null){
			componentDef = ComponentDefFactory.getInstance().createComponentDefinition(type, sheet, messageCollector, labelCollector, parentLabelKey);
		}
		
    	return componentDef;
    }

 
	/**
     * Set the basic information from element 
     * @param sourceElement
     * @param targetConf
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    public void setBasicInfo(Node sourceElement, Object targetConf) throws IllegalAccessException, InvocationTargetException,
            NoSuchMethodException{

    	String nodeName = sourceElement.getNodeName();
    	String value = sourceElement.getTextContent();
    	
    	// Only named element nodes with non-blank text are copied; BeanUtils converts the text to
    	// the property's type by name, so the node name must match a bean property.
    	if(StringUtils.isNotBlank(nodeName) && !EMPTY_TEXT_CHILD_NODE.equals(nodeName) && !StringUtils.isBlank(value)){
			BeanUtils.setProperty(targetConf, nodeName, value);
    	}
    }
    
    /**  
     * Judge is numberic  
     * 
     * @param str  
     * @return  
     */    
    public boolean isNumeric(String str){    
 
    	// Accepts plain digits or digits with one decimal part, for example "12" or "12.5"; signs,
    	// exponents and ".5" do not match, and a null str throws.
    	Pattern pattern = Pattern.compile("^(\\d+)$|^(\\d+\\.\\d+)$"); 
    	return pattern.matcher(str).matches();    
    }  

	
	/**
	 * Get the basic information for Definition
	 * @param attrs
	 * @param conf Instance for the specific definition
	 */
	public void genBasicInfoFromAttr(NamedNodeMap attrs, Object conf){

		// Values are converted by the getter's return type, so an attribute with no matching
		// getter raises NoSuchMethodException and is only logged.
		for(int attrCount=0; attrCount<attrs.getLength();attrCount++){
			
			String nodeName = attrs.item(attrCount).getNodeName();
			String value = attrs.item(attrCount).getTextContent();
			
			if(null != nodeName && null != value){
				
				// The position attribute is never copied onto the definition.
				if("position".equals(nodeName)){
					continue;
				}
				
				try{
					String getMethodName = "get" + StringUtils.capitalize(nodeName);
					String classTypeName = conf.getClass().getMethod(getMethodName)
							.getReturnType().getName();
					
					if (INT_CLASS_NAME.equals(classTypeName)
							|| INTEGER_CLASS_NAME.equals(classTypeName)) {
						if(isNumeric(value) && !StringUtils.isBlank(value)){
							// The value is parsed as a float and truncated, so "12.9" becomes 12.
							int iValue = (int)Float.parseFloat(value);
							BeanUtils.setProperty(conf, nodeName, iValue);
						}
					}else if (FLOAT_CLASS_NAME.equals(classTypeName)
							|| FLOAT_TYPE_NAME.equals(classTypeName)) {
						if(isNumeric(value) && !StringUtils.isBlank(value)){
							float fValue = Float.parseFloat(value);
							BeanUtils.setProperty(conf, nodeName, fValue);
						}
					}else if (STRING_CLASS_NAME.equals(classTypeName)) {
						if(!StringUtils.isBlank(value)){
							BeanUtils.setProperty(conf, nodeName, value);
						}
					}else if (Boolean.class.getName().equals(classTypeName)) {
						// Only the boxed Boolean type is handled; a primitive boolean getter
						// matches no branch and the attribute is silently ignored.
						Boolean bValue = Boolean.valueOf(value);
						BeanUtils.setProperty(conf, nodeName, bValue);
					}
					
				}catch(java.lang.SecurityException e){
					// There shouble be no such issue
					messageCollector.log("Fail to set property "+nodeName+" : "+value);
				}catch(java.lang.NoSuchMethodException e){
					// These properties can't be mapped to the schama due to some slight difference
					messageCollector.log("Fail to set property "+nodeName+" : "+value);
				}catch(java.lang.IllegalAccessException e1){
					messageCollector.log("Fail to set property "+nodeName+" : "+value);
				}catch(java.lang.reflect.InvocationTargetException e1){
					messageCollector.log("Fail to set property "+nodeName+" : "+value);
				}
				
			}
		}
	}
	
	/**
	 * Get the sub Element <type>
	 * @param el
	 * @return
	 */
	protected String getType(Node el){
		
		// Returns the first type child's text, or an empty string when el is null or has no such
		// child.
		String type = "";
		
		if(null != el && el.getChildNodes() != null){
			NodeList children = el.getChildNodes();
			
			for(int countEl = 0; countEl < children.getLength(); countEl++){
				
				if("type".equalsIgnoreCase(children.item(countEl).getNodeName())){
					
					type = children.item(countEl).getTextContent();
					break;
				}
			}
		}
		
		return type;
	}
}
