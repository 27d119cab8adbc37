/*
 * Produces Java constant-class source for each module from entity definitions and a resource DOM.
 * generateConstantClasses groups the definitions by module and calls generateForModule once per
 * module. That method reads the module's workflow, document and editing status lists from the
 * resource document by XPath, builds upper-case constant names for fields and qualifying entities,
 * and renders them with the constant_java.ftl template. A template failure ends the whole run with
 * a GenerationException.
 */
package com.core.cbx.generator.helper;

import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.util.FreemarkerUtil;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConstantClassHelper {

	private static final Log LOGGER = LogFactory.getLog(ConstantClassHelper.class);

	private static final String	ENTITY_NAME_PREFIX						= "ENTITY_NAME_";
	private static final String	CONSTANT_CLASS_TEMPLATE					= "constant_java.ftl";

	private final List<EntityDefinition>	entityDefinitions;
	private final MsgCollector				messageCollector;
	private final Map<String, Object>		context;
	private final String					domainPackage;
	private final Document 					resources;

	public ConstantClassHelper(Document resources, String domainPackage, List<EntityDefinition> entityDefinitions,
	        MsgCollector messageCollector, Map<String, Object> context) {
		this.resources = resources;
		this.domainPackage = domainPackage;
		this.entityDefinitions = entityDefinitions;
		this.messageCollector = messageCollector;
		this.context = context;
	}

	/**
	 * Returns a map from module id to a two-element array whose first slot holds the rendered
	 * source, or null when the module's entities declare no fields. Entities keep their list order
	 * within a module, but the HashMap gives no order across modules.
	 */
	public Map<String, String[]> generateConstantClasses() {
		Map<String, String[]> result = new HashMap<String, String[]>();
		Map<String, List<EntityDefinition>> moduleMap = new HashMap<String, List<EntityDefinition>>();
		for (EntityDefinition entityDef : entityDefinitions) {
			String module = entityDef.getModule();
			List<EntityDefinition> moduleList = moduleMap.get(module);
			if (moduleList == null) {
				moduleList = new ArrayList<EntityDefinition>();
				moduleMap.put(module, moduleList);
			}
			moduleList.add(entityDef);
		}

		for (String module : moduleMap.keySet()) {
			result.put(module, generateForModule(module, moduleMap.get(module), resources));
		}

		return result;
	}

	private String[] generateForModule(String module, List<EntityDefinition> entities, Document resources) {
		String productClass = null, customClass = null;
		Date createDate = new Date();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("module", StringUtils.capitalize(module));
		params.put("moduleId", module);
		params.put("domainPackage", "cbx");

		// TreeMaps hand the template fields and entity names sorted by key; the status maps are
		// HashMaps and carry no order.
		Map<String, String> pdtFields = new TreeMap<String, String>();
		Map<String, String> cusFields = new TreeMap<String, String>();
		Map<String, String> pdtEntityNames = new TreeMap<String, String>();
		Map<String, String> cusEntityNames = new TreeMap<String, String>();
		
		// workflow statuses
		Element wfStatusElement = (Element) XPathUtil.findNode(resources, 
				"/resource/entity[@module='"+module+"']/sheet[@id='status']/Status/elements[@id='workflow']");
		// Key is the status text split by CharacterUtil at capital letters with underscores and
		// upper-cased; value is the original text. A repeated key keeps the last status read.
		Map<String, String> wfStatusMap = new HashMap<String, String>();
		// When the module has no such elements node, the map stays empty and the template still
		// receives it.
		if (wfStatusElement != null) {
			NodeList wfStatusNodeList = wfStatusElement.getChildNodes();
			// Only element children count, so whitespace text nodes are skipped. Each element must
			// have at least one child node, because the first child's text content is read.
			for (int i = 0; i < wfStatusNodeList.getLength(); i++) {
				if (wfStatusNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Node wfStatusNode = wfStatusNodeList.item(i).getChildNodes().item(0);
					wfStatusMap.put(CharacterUtil.separateWordsByCapitalLetterWithUnderscore(
			                wfStatusNode.getTextContent()).toUpperCase(), wfStatusNode.getTextContent());
				}
			}
		}

		// document statuses
		Element docStatusElement = (Element) XPathUtil.findNode(resources, 
				"/resource/entity[@module='"+module+"']/sheet[@id='status']/Status/elements[@id='document']");
		// Built like the workflow map, from the status sheet's elements with id document.
		Map<String, String> docStatusMap = new HashMap<String, String>();
		if (docStatusElement != null) {
			NodeList docStatusNodeList = docStatusElement.getChildNodes();
			for (int i = 0; i < docStatusNodeList.getLength(); i++) {
				if (docStatusNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Node docStatusNode = docStatusNodeList.item(i).getChildNodes().item(0);
					docStatusMap.put(CharacterUtil.separateWordsByCapitalLetterWithUnderscore(
			                docStatusNode.getTextContent()).toUpperCase(), docStatusNode.getTextContent());
				}
			}
		}

		// editing statuses
		Element editingStatusElement = (Element) XPathUtil.findNode(resources, 
				"/resource/entity[@module='"+module+"']/sheet[@id='status']/Status/elements[@id='editing']");
		Map<String, String> editingStatusMap = new HashMap<String, String>();
		if (editingStatusElement != null) {
			NodeList editingStatusNodeList = editingStatusElement.getChildNodes();
			for (int i = 0; i < editingStatusNodeList.getLength(); i++) {
				if (editingStatusNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Node editingStatusNode = editingStatusNodeList.item(i).getChildNodes().item(0);
					editingStatusMap.put(CharacterUtil.separateWordsByCapitalLetterWithUnderscore(
			                editingStatusNode.getTextContent()).toUpperCase(), editingStatusNode.getTextContent());
				}
			}
		}
		
		for (EntityDefinition entityDef : entities) {
			for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
				// A field id seen in several entities of the module collapses to one entry, since
				// the map is keyed by the raw field id.
				if (fieldDef.isProductField()) {
					pdtFields.put(fieldDef.getFieldId(), CharacterUtil.separateWordsByCapitalLetterWithUnderscore(
			                fieldDef.getFieldId()).toUpperCase());
				} else {
					cusFields.put(fieldDef.getFieldId(), CharacterUtil.separateWordsByCapitalLetterWithUnderscore(
			                fieldDef.getFieldId()).toUpperCase());
				}
			}

			// Entities typed custom are always listed; any other entity is listed only with a
			// non-blank product table name. Keys are ENTITY_NAME_ plus the converted name; values
			// are the capitalised entity name.
			if (StringUtils.equals("custom", entityDef.getType())) {
				cusEntityNames.put(ENTITY_NAME_PREFIX
				        + CharacterUtil.separateWordsByCapitalLetterWithUnderscore(entityDef.getEntityName())
				                .toUpperCase(), StringUtils.capitalize(entityDef.getEntityName()));
			} else {
				if (!StringUtils.isBlank(entityDef.getProductTableName())) {
					pdtEntityNames.put(ENTITY_NAME_PREFIX
					        + CharacterUtil.separateWordsByCapitalLetterWithUnderscore(entityDef.getEntityName())
					                .toUpperCase(), StringUtils.capitalize(entityDef.getEntityName()));
				}
			}
		}
		try {
			params.put("moduleLowercase", StringUtils.lowerCase(module));
			// The comparison is case-sensitive, so only the exact package "cbx" marks the root
			// domain.
			params.put("isRootDomain", StringUtils.equals("cbx", domainPackage));
			params.put("domainPackage", domainPackage);
			params.put("wfStatusMap", wfStatusMap);
			params.put("docStatusMap", docStatusMap);
			params.put("editingStatusMap", editingStatusMap);

			// Merges product and custom fields into one sorted map. On a clashing id the value is
			// derived from that same id, so the entry is unchanged.
			pdtFields.putAll(cusFields);
			// If no entity of the module has fields, the template is not run and the first array
			// slot stays null, even when statuses or entity names exist.
			if (pdtFields.size() > 0) {
				params.put("pdtEntityNames", pdtEntityNames);
				// Custom entities have no product table, so their names are listed here too.
				params.put("cusEntityNames", cusEntityNames);
				params.put("fields", pdtFields);
				params.put("createDate", createDate);
				productClass = FreemarkerUtil.processTemplateIntoString(CONSTANT_CLASS_TEMPLATE, params);
			} 
		}catch (Exception e) {
			// Wrapping any rendering exception means one failing module aborts
			// generateConstantClasses and no partial map is returned.
			throw new GenerationException("Fail to generate constant classes", e);
		}

		return new String[] { productClass, customClass };
	}
}
