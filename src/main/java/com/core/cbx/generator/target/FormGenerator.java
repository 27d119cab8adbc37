/*
 * Builds front-end form output from a resource DOM. process finds the Form node in the sheet with
 * id "form" and turns it into a FormDef through ComponentDefFactory. It then serialises the
 * FormDef with XStream, writes it as {module}_form_{version}.xml, generates a FormComposer class
 * for the module, and writes a DML script built from the same XML string. The fields form,
 * messageCollector, labelCollector and domainId are set by process and read by the public helpers,
 * so those helpers need process or the setters to run first. validate only checks the number of
 * header fields. The reflection helpers copy element text or attribute values into bean
 * properties, choosing the conversion from each getter's return type.
 */
package com.core.cbx.generator.target;

import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.common.util.IOUtil;
import com.core.cbx.generator.Configuration;
import com.core.cbx.generator.ErrorMsg;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.GeneratorConstants;
import com.core.cbx.generator.Position;
import com.core.cbx.generator.builder.FormComposerClassBuilder;
import com.core.cbx.generator.builder.FormComposerClassModel;
import com.core.cbx.generator.helper.EntityHelper;
import com.core.cbx.generator.helper.GenFormDMLHelper;
import com.core.cbx.generator.target.factory.ComponentDefFactory;
import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.TargetWriter;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.ui.schema.FormDef;
import com.core.cbx.ui.schema.UiDefinitionUtil;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Generate front-end form configuration
 * 1. Form schema (.xml file)
 * 2. FormComposer class
 * 3. DML
 */
@SuppressWarnings({"squid:S138", "squid:S134"})
public class FormGenerator implements Generator {
	// Constant file path
	private static final Log log = LogFactory.getLog(FormGenerator.class);
	// Form XML folder used when the domain id is "/".
	private static final String // Form definition file in project resource folder
	FORM_PATH = "/src/main/webapp/WEB-INF/form/";
	// Formatted with the lower-cased domain id and module. For example, domain "abc" and module
	// "vendor" give /src/main/java/com/core/abc/vendor/form/.
	private static final String // Form definition file in project resource folder
	DOMAIN_FORM_PATH = "/src/main/java/com/core/%1$s/%2$s/form/";

	private static final String // DML folder
	OUTPUT_DIR_DML = "output" + File.separator + "scripts" + File.separator + "dml" + File.separator;
	// Constant tag names,expresions

	private static final String GET_ALL_SHEETS_EXPRESSION = "./resource/form/sheet";

	// Predicate that limits every lookup to the sheet with id "form", as in
	// ./resource/form/sheet[@id='form']/Form.
	private static final String NORMAL_FORM_SUFFIX = "[@id='form']";

	private static final String HEADER_EXPRESSION = "/Header/elements/*";
	private static final String FORM_EXPRESSION = "/Form";

	// Fixed prefix for schema file
	private static final String XML_PREFIX_EXPRESSION = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";

	// for class infor comparison
	private static final String INT_CLASS_NAME = int.class.getName();
	// Type checks compare class names as strings: "int" and "java.lang.Integer" both count as
	// integer, and "float" and "java.lang.Float" both count as float.
	private static final String INTEGER_CLASS_NAME = Integer.class.getName();
	private static final String FLOAT_TYPE_NAME = float.class.getName();
	private static final String FLOAT_CLASS_NAME = Float.class.getName();
	private static final String STRING_CLASS_NAME = String.class.getName();
	// DOM node name of text nodes; setBasicInfo skips nodes with this name.
	private static final String EMPTY_TEXT_CHILD_NODE = "#text";
	private static final String SIMPLE_DATE_FORMAT = "yyyyMMddHHmmss";
	
	// The header may hold at most this many elements; validateHeader reports an error from six
	// onward.
	private static final int MAX_HEADER_FIELD_SIZE = 5;

	// Set by process. genFormComposerClass, genBasicInfoForForm and writeXmlToTargetFile
	// dereference it.
	private FormDef form;

	private MsgCollector messageCollector;
	private LabelCollector labelCollector;
	private String domainId;

	@Override
	public void process(Document resources, MsgCollector messageCollector, Map<String, Object> context) {
		
		this.messageCollector = messageCollector;
		// The label collector comes from the shared context under PARAM_LABEL_COLLECTOR and may be
		// null if no entry was stored.
		labelCollector = (LabelCollector) context.get(GeneratorConstants.PARAM_LABEL_COLLECTOR);
		domainId = EntityHelper.getDomainId(resources);
		// Write file

		XStream xstream = UiDefinitionUtil.getXStream();
		// Only the sheet whose id is "form" is read; when no Form node exists, the error is reported
		// and nothing is written, since the steps below depend on the form.
		Node formEl = XPathUtil.findNode(resources, GET_ALL_SHEETS_EXPRESSION + NORMAL_FORM_SUFFIX + FORM_EXPRESSION);
		if (formEl != null) {
			form = (FormDef) ComponentDefFactory.getInstance().createComponentDefinition("Form", formEl, messageCollector, labelCollector,
					null);
		} else {
			messageCollector.error("No Form is defined in sheet form");
			return;
		}
		// The serialised string is used twice: once for the form XML file and once as input to the
		// DML helper.
		String formXmlString = xstream.toXML(form);

		// Writes with overwrite set to true, so it runs before the composer class and the DML.
		writeXmlToTargetFile(formXmlString, true);

		genFormComposerClass(); // Gen FormComposer class
		
		//DML
		Configuration configuration = Configuration.getConfiguration();
		// The stamp makes the script name DML_ENTITY_ plus 14 digits, to the second.
		String dateStr = new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(new Date());
		final int lineLength = NumberUtils.toInt(configuration.get(GeneratorConstants.TARGET_LINE_LENGTH),
				GeneratorConstants.DEFAULT_SQL_LINE_LENGTH);
		try {
			String wrappedSql = CharacterUtil.wrapLine(new GenFormDMLHelper(resources, formXmlString, messageCollector, context)
					.generateDml().toString(), ",", lineLength);
			// Only this DML step is wrapped. A failure here becomes a GenerationException after
			// the XML and the composer class have already been written.
			IOUtil.writeBytesToFile(wrappedSql.getBytes("UTF-8"), OUTPUT_DIR_DML + "DML_ENTITY_"
					+ dateStr + ".sql");
		} catch (Exception e) {
			throw new GenerationException("Fail to output file.", e);
		}
	}

	// Gen FormComposer for the form
	public void genFormComposerClass() {
		// A blank module is reported and nothing is written, because both the class model and the
		// output folder depend on it.
		String module = form.getModule();
		if (StringUtils.isBlank(module)) {
			messageCollector.error("Cannot generate form composer without module infomation");
			return;
		}
		String content = null;
		// Generate FormComposer class
		String domain = StringUtils.equalsIgnoreCase(domainId, "/") ?
				"cbx" : domainId;
		// A domain id of "/" (checked ignoring case) is mapped to "cbx" for the class model; any
		// other id is passed unchanged.
		FormComposerClassModel formActionClassModel = new FormComposerClassModel(module, domain);
		try {
			content = FormComposerClassBuilder.getInstance().build(formActionClassModel);
		} catch (Exception e) {
			throw new GenerationException("Cannot generate form composer for " + module, e);
		}
		// A blank result is reported and no class file is written.
		if (StringUtils.isBlank(content)) {
			messageCollector.error("Cannot generate form composer for " + module);
			return;
		}
		// write file
		writeFormComposerClassToTargetFile(content, formActionClassModel);
	}

	// write content into target file
	private void writeFormComposerClassToTargetFile(String content, FormComposerClassModel formActionClassModel) {
		// The module is lower-cased only for the folder path; the file name uses the model's class
		// name.
		String module = formActionClassModel.getModule().toLowerCase();
		try {
			String fileName = formActionClassModel.getClassName() + ".java";

			// Target folder
			String targetPath = StringUtils.defaultIfBlank(Configuration.getConfiguration()
					.get(GeneratorConstants.CONFIG_TARGET_PATH), ".");
			// Domain "/" writes to {target}/src/main/java/com/core/cbx/{module}/form/; other
			// domains use DOMAIN_FORM_PATH. The target defaults to "." when it is not configured.
			if (StringUtils.equalsIgnoreCase(domainId, "/")) {
				targetPath = targetPath + "/src/main/java/com/core/cbx/" + module + "/" + "form/";
			} else {
				targetPath = targetPath
						+ String.format(DOMAIN_FORM_PATH, domainId.toLowerCase(), module);
			}

			File targetDir = new File(targetPath);
			// forceMkdir creates any missing parent folders, and an IOException from it is
			// rethrown as a GenerationException.
			if (!targetDir.exists()) {
				FileUtils.forceMkdir(targetDir);
			}
			File targetFile = new File(targetDir, fileName);

			// Write file
			TargetWriter.write(targetFile, content, false);
		} catch (IOException e) {
			throw new GenerationException("Cannot write form composer for " + module, e);
		}

	}

	@Override
	public void validate(Document resources, MsgCollector messageCollector) {
		validateHeader(resources, messageCollector);
	}

	// validate header field
	private void validateHeader(Document resources, MsgCollector messageCollector) {
		NodeList headerFields = XPathUtil.findNodeList(resources, GET_ALL_SHEETS_EXPRESSION + NORMAL_FORM_SUFFIX
				+ HEADER_EXPRESSION);

		// A null node list or one with five or fewer entries passes. Only the count is checked,
		// not the field content.
		if (headerFields != null && headerFields.getLength() > MAX_HEADER_FIELD_SIZE) {
			Element header = (Element) XPathUtil.findNode(resources,
					GET_ALL_SHEETS_EXPRESSION + NORMAL_FORM_SUFFIX + "/Header");
			// The Header element's position attribute is split on commas into three parts. For
			// example, "1,4,2" gives Position("1","4","2").
			String[] pos = header.getAttribute("position").split(",");
			Position position = new Position(pos[0], pos[1], pos[2]);
			messageCollector.error(new ErrorMsg(position, "The header fields should less than 5"));
		}
	}

	// Copies the attributes of each given element onto form, then registers a label key derived
	// from the module. Both form and labelCollector must be set beforehand.
	public void genBasicInfoForForm(NodeList formElements) {
		// Basic info for the form taken from the attributes of the given elements
		for (int formCount = 0; formCount < formElements.getLength(); formCount++) {
			NamedNodeMap formAttrs = formElements.item(formCount).getAttributes();
			genBasicInfoFromAttr(formAttrs, form);
		}

		// generate default label key
		String labelKey = labelCollector.module(form.getModule());
		// The form's own label is recorded as the default text for the key derived from its
		// module.
		form.setLabelKey(labelKey);
		labelCollector.setDefaultLabel(labelKey, form.getLabel());
	}

	// set object properties into object from xml's element
	public void setBasicInfo(Node sourceElement, Object targetConf) throws IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {

		// Accessor names come from the node name. For example, element "width" maps to getWidth
		// and setWidth on the target.
		String setMethodName = "set";
		String getMethodName = "get";
		String nodeName = sourceElement.getNodeName();
		String value = sourceElement.getTextContent();

		if (null != nodeName && !EMPTY_TEXT_CHILD_NODE.equals(nodeName)) {
			setMethodName += StringUtils.capitalize(nodeName);
			getMethodName += StringUtils.capitalize(nodeName);
			// The getter's return type picks the conversion and the setter's parameter type; a
			// property without a getter throws NoSuchMethodException, which callers log.
			Class<?> classType = targetConf.getClass().getMethod(getMethodName).getReturnType();
			String classTypeName = classType.getName();

			// Integer and float values are set only when the text passes isNumeric. Anything else
			// is skipped silently, which leaves the property unchanged.
			if ((INT_CLASS_NAME.equals(classTypeName) || INTEGER_CLASS_NAME.equals(classTypeName))
					&& isNumeric(value) && !StringUtils.isBlank(value)) {
				// Numeric text is parsed as float and then truncated, so "3.7" sets 3. Negative or
				// exponent forms fail isNumeric and are skipped.
				int iValue = (int) Float.parseFloat(value);
				// The setter is looked up with the getter's exact return type, so an int getter
				// needs an int setter and an Integer getter needs an Integer setter.
				targetConf.getClass().getMethod(setMethodName, classType).invoke(targetConf, iValue);
			} else if ((FLOAT_CLASS_NAME.equals(classTypeName) || FLOAT_TYPE_NAME.equals(classTypeName))
					&& isNumeric(value) && !StringUtils.isBlank(value)) {
				float fValue = Float.parseFloat(value);
				targetConf.getClass().getMethod(setMethodName, float.class).invoke(targetConf, fValue);
			} else if (STRING_CLASS_NAME.equals(classTypeName)) {
				targetConf.getClass().getMethod(setMethodName, String.class).invoke(targetConf, value);
			} else if (boolean.class.getName().equals(classTypeName)) {
				// Boolean.valueOf gives true only for "true" in any case; any other text,
				// including empty text, sets false. Types that are not int, float, String or
				// boolean are ignored.
				targetConf.getClass().getMethod(setMethodName, boolean.class)
						.invoke(targetConf, Boolean.valueOf(value));
			}
		}
	}

	// Set properties of conf from the given elements
	public void genBasicInfoFromElements(NodeList infoElements, Object conf) {

		// Each element is handled on its own. A failed property is logged through messageCollector
		// and the loop goes on with the next element.
		for (int elementCount = 0; elementCount < infoElements.getLength(); elementCount++) {

			Node element = infoElements.item(elementCount);
			try {
				setBasicInfo(element, conf);
			} catch (NoSuchMethodException e) {
				messageCollector.log("Fail to set property " + element.getNodeName() + " : " + element.getTextContent());
			} catch (Exception e) {
				messageCollector.log("Fail to set property " + element.getNodeName() + " : " + element.getTextContent());
			}

		}

	}

	// Set basic form info
	public void genBasicInfoFromAttr(NamedNodeMap attrs, Object conf) {

		// Works like setBasicInfo but over attributes, setting values through BeanUtils by
		// property name. The "position" attribute and null names or values are skipped, and
		// boolean properties are not handled.
		for (int attrCount = 0; attrCount < attrs.getLength(); attrCount++) {
			String nodeName = attrs.item(attrCount).getNodeName();
			String value = attrs.item(attrCount).getTextContent();
			if (null != nodeName && null != value && !"position".equals(nodeName)) {
				try {
					String getMethodName = "get" + StringUtils.capitalize(nodeName);
					String classTypeName = conf.getClass().getMethod(getMethodName).getReturnType().getName();

					if ((INT_CLASS_NAME.equals(classTypeName) || INTEGER_CLASS_NAME.equals(classTypeName))
							&& isNumeric(value) && !StringUtils.isBlank(value)) {
						int iValue = (int) Float.parseFloat(value);
						BeanUtils.setProperty(conf, nodeName, iValue);
					} else if ((FLOAT_CLASS_NAME.equals(classTypeName) || FLOAT_TYPE_NAME.equals(classTypeName))
							&& isNumeric(value) && !StringUtils.isBlank(value)) {
						float fValue = Float.parseFloat(value);
						BeanUtils.setProperty(conf, nodeName, fValue);
					} else if (STRING_CLASS_NAME.equals(classTypeName)) {
						BeanUtils.setProperty(conf, nodeName, value);
					}
				} catch (SecurityException e) {
					messageCollector.log("Fail to set property " + nodeName + " : " + value);
				} catch (NoSuchMethodException e) {
					messageCollector.log("Fail to set property " + nodeName + " : " + value);
				} catch (IllegalAccessException ex) {
					messageCollector.log("Fail to set property " + nodeName + " : " + value);
				} catch (InvocationTargetException ex) {
					messageCollector.log("Fail to set property " + nodeName + " : " + value);
				}
			}
		}
	}

	// Returns the folder for the form XML: DOMAIN_FORM_PATH with the lower-cased domain and
	// module, or FORM_PATH when the domain id is "/". It reads the domainId field, which must be
	// set.
	public String genTargetPath(String moduleId) {

		// An unset target.path gives the "." default used for the composer class.
		String targetpath = StringUtils.defaultIfBlank(Configuration.getConfiguration().get(GeneratorConstants.CONFIG_TARGET_PATH), ".");
		String targetFilePath;
		if (!StringUtils.equalsIgnoreCase(domainId, "/")) {
			targetFilePath = targetpath
					+ String.format(DOMAIN_FORM_PATH, domainId.toLowerCase(), moduleId.toLowerCase());
		} else {
			targetFilePath = targetpath + FORM_PATH; // target common CBX
		}

		return targetFilePath;
	}

	// Generate schema xml file for form
	public void genFormSchemaFile(XStream xstream) {
		writeXmlToTargetFile(xstream.toXML(form), true);
	}

	// Write form.xml to target file
	public void writeXmlToTargetFile(final String context, final boolean overwrite) {
		String tempContext = context;
		try {
			// file name: {module}_form_{versionNo:1}.xml
			String fileName = form.getModule() + "_form_";
			// A missing version counts as 1. For example, module "vendor" with no version gives
			// vendor_form_1.xml.
			if (null == form.getVersion()) {
				fileName += 1;
			} else {
				fileName += form.getVersion();
			}
			fileName += ".xml";

			// Context xml string format
			tempContext = XML_PREFIX_EXPRESSION + tempContext;

			String targetFilePath = genTargetPath(form.getModule());

			if (!"".equals(targetFilePath)) {
				// check target folder exist or not
				File targetDir = new File(targetFilePath);
				// If the folder is missing and cannot be made, the method logs, reports and returns
				// without writing.
				if (!targetDir.exists() && !new File(targetFilePath).mkdirs()) {
					log.info("Folder " + targetFilePath + " can not be created!");
					messageCollector.error("Folder " + targetFilePath + " can not be created!");
					return;
				}
				// The file name is joined directly to the folder path; this relies on both path
				// constants ending in "/".
				File targetFile = new File(targetFilePath + fileName);
				// Write file
				TargetWriter.write(targetFile, tempContext, overwrite);
			} else {
				log.info("Can't write form xml to " + targetFilePath);
			}

		} catch (IOException e) {
			// Unlike the composer-class write, an IOException here is only logged and reported,
			// and process continues.
			log.warn("Fail to write schema", e);
			messageCollector.error("Fail to write schema " + e);
		}
	}

	public boolean isNumeric(String text) {
		// Accepts only plain digits or digits.digits. For example, "12" and "3.5" match, while
		// "-1", ".5", "1e3" and "" do not. The pattern is compiled on each call.
		Pattern pattern = Pattern.compile("^(\\d+)$|^(\\d+\\.\\d+)$");
		return pattern.matcher(text).matches();
	}

	// Getters and setters
	public LabelCollector getLabelCollector() {
		return labelCollector;
	}

	public void setLabelCollector(LabelCollector labelCollector) {
		this.labelCollector = labelCollector;
	}

	public MsgCollector getMessageCollector() {
		return messageCollector;
	}

	public void setMessageCollector(MsgCollector messageCollector) {
		this.messageCollector = messageCollector;
	}

	// Lets callers set the domain used by genTargetPath and the composer paths without calling
	// process.
	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public String getDomainId() {
		return domainId;
	}
	
}
