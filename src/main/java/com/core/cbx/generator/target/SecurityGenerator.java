/*
 * Turns the security sections of a parsed resource document into Oracle SQL scripts. process first
 * writes system.sql with roles, groups, conditions and navigation rules, then writes one
 * module-type file for each form, view or entity security section present. Each generator method
 * builds rows as ordered column-to-value maps whose values are already SQL literals, expressions
 * or subselects, and passes them to the shared insert builder, together with a matching update or
 * a leading delete of the rows being replaced. Rows refer to their access object, role, group and
 * condition through subselects by name and domain. The fields domainId, objectId, objectType,
 * objectVersion and the three sheet paths hold the current object: process and validate set them
 * before the per-type methods run, and those methods read them, so that order must hold. validate
 * walks the same sections and reports role, group and condition names that the sheets they refer
 * to do not define.
 */
package com.core.cbx.generator.target;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.generator.ErrorMsg;
import com.core.cbx.generator.Position;
import com.core.cbx.generator.helper.EntityHelper;
import com.core.cbx.generator.util.InsertSqlBuilder;
import com.core.cbx.generator.util.InsertSqlModel;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.NameSwapSpace;
import com.core.cbx.generator.util.TargetWriter;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.security.acl.AccessRight;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * To generate security script from system, module and global common.
 * 
 */
	public class SecurityGenerator implements Generator {

	private static final CNTLogger LOGGER = LogFactory.getLogger(SecurityGenerator.class);

	/**
	 * XPath locations of the security sections under the resource root. extractObjectTypes probes
	 * the form, view and entity paths and takes the type name from the text between "resource/"
	 * and the next underscore, so these three strings are also the list of object types.
	 */
	private static final String SYSTEM_SECURITY_NODE 		= "./resource/security";
	private static final String FORM_SECURITY_NODE 			= "./resource/form_security";
	private static final String VIEW_SECURITY_NODE 			= "./resource/view_security";
	private static final String ENTITY_SECURITY_NODE 		= "./resource/entity_security";

	/**
	 * System sheets that define the shared conditions, roles, groups and actions. Each *_ELEMENTS
	 * path selects every child of a table's elements node, one node per row, and the code reads
	 * that row's columns as named child elements.
	 */
	private static final String SYSTEM_CONDITION_SHEET 		= "./resource/system/sheet[@id='condition']";
	private static final String SYSTEM_CONDITION_ELEMENTS 	= SYSTEM_CONDITION_SHEET 				+ "/Conditions/elements/*";
	private static final String SYSTEM_ROLE_SHEET 			= "./resource/system/sheet[@id='role']";
	private static final String SYSTEM_ROLE_ELEMENTS 		= SYSTEM_ROLE_SHEET 					+ "/Role/elements/*";
	private static final String SYSTEM_GROUP_SHEET 			= "./resource/system/sheet[@id='group']";
	private static final String SYSTEM_GROUP_ELEMENTS 		= SYSTEM_GROUP_SHEET 					+ "/Group/elements/*";
	private static final String SYSTEM_ACTION_ELEMENTS 		= "./resource/system/sheet[@id='action']"  		+ "/Action/elements/*";
	private static final String ACTION_EXTEND_ELEMENTS 		= "./resource/system/sheet[@id='action_extend']" + "/Action/elements/*";


	/**
	 * Suffixes appended to securityConditionSheet or securityDefaultSheet to reach a table's rows.
	 * In the matrix tables, the child element names of the first row also supply the column
	 * titles.
	 */
	private static final String SECURITY_CONDITION_ELEMENTS 	= "/ConditionList/elements/*";
	private static final String SECURITY_ACTION_CONDITION_MATRIX = "/ActionConditionMatrix/elements/*";
	private static final String SECURITY_UI_CONDITION_MATRIX = "/UIConditionMatrix/elements/*";
	private static final String SECURITY_DATA_CONDITION_MATRIX = "/DataConditionMatrix/elements/*";

	/**
	 * Rule tables on the acl sheet. After the first column, each column title is a role name, or a
	 * group name for DataRule, and each cell holds an access value.
	 */
	private static final String SECURITY_ACTION_RULE = "/ActionRule/elements/*";
	private static final String SECURITY_UI_RULE = "/UIRule/elements/*";
	private static final String SECURITY_FIELD_DENY_RULE = "/FieldDenyRule/elements/*";
	private static final String SECURITY_DATA_RULE = "/DataRule/elements/*";

	/**
	 * The relative directory is resolved against the working directory. system.sql receives the
	 * system-wide statements, and each object section gets its own file next to it.
	 */
	private static final String TARGET_PATH = "output/security/";
	private static final String TARGET_SYSTEM_FILE = "system.sql";

	/**
	 * Table names are written literally into every statement, while column names are built from
	 * property names by property2Column.
	 */
	private static final String TABLE_ACCESS_OBJECT = "CNT_ACCESS_OBJECT";
	private static final String TABLE_ACCESS_OBJECT_CONDITION = "CNT_ACCESS_OBJECT_CONDITION";
	private static final String TABLE_CONDITION = "CNT_CONDITION";
	private static final String TABLE_RULE_ACTION = "CNT_RULE_ACTION";
	private static final String TABLE_ACCESS_OBJECT_ACTION = "CNT_ACCESS_OBJECT_ACTION";
	private static final String TABLE_RULE_UI = "CNT_RULE_UI";
	private static final String TABLE_MEMBER_RULE_DATA = "CNT_MEMBER_RULE_DATA";
	private static final String TABLE_ROLE = "CNT_ROLE";
	private static final String TABLE_GROUP = "CNT_GROUP";
	private static final String TABLE_RULE_FIELD_DENY = "CNT_RULE_FIELD_DENY";

	/**
	 * Action cell values for accessRightConvert type 1. not-has is tested only in
	 * genAdvanActionRule, where such a cell produces no row.
	 */
	private static final String ACCESS_ALLOWED = "allowed";
	private static final String ACCESS_DISALLOWED = "disallowed";
	private static final String ACCESS_GRANT_NOT_HAS = "not-has";

	/**
	 * UI cell values for type 2. show and editable both map to the editable UI level.
	 */
	private static final String ACCESS_SHOW = "show";
	private static final String ACCESS_EDITABLE = "editable";
	private static final String ACCESS_READONLY = "readonly";
	private static final String ACCESS_HIDDEN = "hidden";

	/**
	 * Data and field-deny values. deny maps to the field-deny level under type 3 and to the
	 * data-deny level under type 4.
	 */
	private static final String ACCESS_DELETABLE = "deletable";
	private static final String ACCESS_DENY = "deny";


	/**
	 * Raw SQL fragments that go into the value maps without quotes, so SYS_GUID() and SYSDATE are
	 * evaluated by Oracle for each row, and the numeric strings become numeric literals.
	 */
	private static final String ORACLE_UUID  					= "SYS_GUID()";
	private static final String REVISION 						= "0";
	private static final String VERSION 						= "0";
	private static final String ORACLE_SYSDATE 					= "SYSDATE";
	private static final String SYS_USER 						= "system";
	private static final char LINE_BLOCKER 						= '\n';
	
	/**
	 * Child element names read from sheet rows. ACTION_ID, CONDITION_ID, FIELD_ID and ROLE_ID also
	 * become column names through property2Column.
	 */
	private static final String ACTION_ID = "actionId";
	private static final String CONDITION_ID = "conditionId";
	private static final String COMPONENT_ID = "componentId";
	private static final String FIELD_ID = "fieldId";
	private static final String EXPRESSION = "expression";
	private static final String CUSTOMCLASS = "customClass";
	private static final String DESCRIPTION = "description";
	private static final String ROLE_ID = "roleId";
	private static final String GROUP = "group";
	private static final String GROUP_DESCRIPTION = "groupDescription";
	
	/**
	 * Set on every insert in this file: HUB_DOMAIN_ID repeats the domain and IS_FOR_REFERENCE is
	 * 0. DEFAULT_RES_IS_LATEST is appended as it stands to restriction lists and where clauses, so
	 * only the latest row matches.
	 */
	private static final String ENTITY_VERSION 					= "1";
	private static final String HUB_DOMAIN_ID					= "HUB_DOMAIN_ID";
	private static final String IS_FOR_REFERENCE 				= "IS_FOR_REFERENCE";
	private static final String DEFAULT_VAL_IS_FOR_REFERENCE 	= "0";
	private static final String DEFAULT_RES_IS_LATEST 		 	= "IS_LATEST = 1" ;

	/**
	 * Names collected during generation. systemRoles and systemGroups decide whether the
	 * $DEFAULT_ROLE and $DEFAULT_GROUP rows are written. objectConditions gathers condition names
	 * from every object section plus $ANY, and keeps them for the life of the instance.
	 */
	private final Map<String, String> systemRoles = new HashMap<String, String>();
	private final Map<String, String> systemGroups = new HashMap<String, String>();
	private final Map<String, String> objectConditions = new HashMap<String, String>();

	/**
	 * Shared builder that renders an InsertSqlModel (table, ordered column map and optional
	 * restriction list) into SQL text.
	 */
	private final InsertSqlBuilder insertSqlBuilder = InsertSqlBuilder.getInstance();

	/**
	 * Current-object state. domainId is set at the start of process. objectId, objectType and
	 * objectVersion name the access object that getAccessObjIdSelectSql looks up. The three sheet
	 * paths are rebuilt for each object type before its methods run. A stale value here makes rows
	 * point at another object's sheet or access object without any error.
	 */
	private String domainId = StringUtils.EMPTY;
	private String objectId = StringUtils.EMPTY;
	private String objectType = StringUtils.EMPTY;
	private int objectVersion = 1;
	private String securityDefaultSheet = StringUtils.EMPTY;
	private String securityAclSheet = StringUtils.EMPTY;
	private String securityConditionSheet = StringUtils.EMPTY;
	

	/**
	 * Returns the types whose sections exist, always in the order form, view, entity. For example,
	 * a document with only form_security and entity_security gives [form, entity], and
	 * substringBetween cuts "./resource/form_security" between "resource/" and "_" to get "form".
	 * messageCollector is not read.
	 */
	private List<String> extractObjectTypes(Document resources, MsgCollector messageCollector) {
		List<String> objTypes = new ArrayList<String>();
		String[] nodes = {FORM_SECURITY_NODE, VIEW_SECURITY_NODE, ENTITY_SECURITY_NODE};
		for (int i = 0; i < nodes.length; i++) {
			Node node = XPathUtil.findNode(resources, nodes[i]);
			if(null != node){
				objTypes.add(StringUtils.substringBetween(nodes[i], "resource/", "_"));
			}
		}
		return objTypes;
	}
	
	@Override
	public void process(Document resources, MsgCollector messageCollector, Map<String, Object> context) {
	
		// Must come first, because every statement and subselect below embeds domainId.
		domainId = EntityHelper.getDomainId(resources);
		
		StringBuilder systemSql = new StringBuilder();
		//Turn off substitution variables for the script
		systemSql.append("SET DEFINE OFF;");
		systemSql.append(LINE_BLOCKER);
		
		// Roles, groups and conditions are written before the navigation rules, because the
		// navigation rows find $DEFAULT_ROLE, the role columns and the $ANY condition through
		// subselects by name, which only match rows created earlier in the script.
		systemSql.append(genSystemRole(resources,messageCollector));
		systemSql.append(LINE_BLOCKER);
		
		systemSql.append(genSystemGroup(resources,messageCollector));
		systemSql.append(LINE_BLOCKER);
		
		systemSql.append(genSystemCondition(resources,messageCollector));
		systemSql.append(LINE_BLOCKER);
		
		// genForNavi overwrites objectId, objectType and objectVersion with the navigation
		// object's values. The loop below assigns them again for each section before anything
		// reads them.
		systemSql.append(genForNavi(resources,messageCollector,context));
		systemSql.append(LINE_BLOCKER);
		
		writeSqlToTargetFile(systemSql.toString(),TARGET_SYSTEM_FILE,true,messageCollector);
		
		List<String> objTypes = extractObjectTypes(resources, messageCollector);
		
		for (int i = 0; i < objTypes.size(); i++) {
			
			// objectType, objectId and objectVersion are all assigned before genAccessObject,
			// which reads objectId and objectType from the fields and builds the subselect that
			// every later row of this section uses.
			objectType = objTypes.get(i);
			
			StringBuilder aclSql = new StringBuilder();
			
			Node generalInfo = XPathUtil.findNode(resources, StringUtils.replace(
					"./resource/{type}_security/sheet[@id='generalInfo']/GeneralInfo", 
					"{type}", objectType));
			
			// The module attribute becomes objectId and the file-name prefix; for example, module
			// order in form_security gives order-form.sql. A section without a generalInfo node or
			// a module attribute throws a NullPointerException here.
			Node objectNode = XPathUtil.findNode(resources, "./resource/" + objectType + "_security");
			
			objectId = objectNode.getAttributes().getNamedItem("module").getTextContent();
			
			// The version must parse as an int. A non-numeric value throws NumberFormatException,
			// which ends process and leaves later sections unwritten.
			objectVersion = Integer.parseInt(generalInfo.getAttributes().getNamedItem("version").getTextContent());	
			
			// The access object's insert and update come first in the file, so the rows written
			// after them can find its id through getAccessObjIdSelectSql when the script runs.
			aclSql.append(genAccessObject(resources, messageCollector, objectType, objectVersion) + LINE_BLOCKER);
				
			
			// The sheet paths must be rebuilt before genForForm, genForView or genForEntity,
			// because those methods read them instead of taking the type as a parameter. For view,
			// for example, the acl path becomes ./resource/view_security/sheet[@id='acl'].
			securityDefaultSheet = StringUtils.replace(
					"./resource/{type}_security/sheet[@id='default']", "{type}", objectType);
				
			securityAclSheet = StringUtils.replace(
					"./resource/{type}_security/sheet[@id='acl']", "{type}", objectType);
			
			securityConditionSheet = StringUtils.replace(
					"./resource/{type}_security/sheet[@id='condition']", "{type}", objectType);
			
			// These are three separate checks, and each type string matches at most one of them.
			if ("form".equals(objectType)) {
				
				aclSql.append(genForForm(resources,messageCollector,context));

			}
			
			if ("view".equals(objectType)) {
				
				aclSql.append(genForView(resources,messageCollector,context));
			}
			
			if ("entity".equals(objectType)) {
				
				aclSql.append(genForEntity(resources,messageCollector,context));
			}
			
			// The file name joins the module and the type, so sections of different types that
			// share a module still get separate files; overwrite is true for every file.
			writeSqlToTargetFile(aclSql.toString(),objectId+"-"+objectType+".sql",true,messageCollector);
			
		}
	}
	
	/**
	 * Builds the rows for the navigation access object: the object itself, its single $ANY
	 * condition link, a $DEFAULT_ROLE rule showing the root component "ui", then one UI rule per
	 * role cell of the NaviRule table on the system security sheet. Every getAccessObjIdSelectSql
	 * call below resolves to this object because of the field values set first.
	 */
	private String genForNavi(Document resources, MsgCollector messageCollector,Map<String, Object> context) {
		
		StringBuilder sql = new StringBuilder();
		
		// These values remain after the method returns; process replaces them before it generates
		// any object section.
		objectId = "navi";
		objectType = "system";
		objectVersion = 1;
		
		//1. SQL to Access Object
		sql.append(genAccessObject(resources, messageCollector, objectType, objectVersion) + LINE_BLOCKER);
		
		//2. SQL to Access Condition
		//(Default Condition always $ANY)
		//Remove all the navi conditions when regenerate 
		sql.append("DELETE FROM " + TABLE_ACCESS_OBJECT_CONDITION + " WHERE " 
				+ property2Column("domainId") + " = " + quote(domainId) 
				+ " AND " + property2Column("accessObjectId") 
				+ " = " + getAccessObjIdSelectSql() + ";");
		
		sql.append(LINE_BLOCKER);
		
		// LinkedHashMap keeps insertion order, so the builder sees the columns in this order. The
		// access object and condition values are subselects, not ids.
		Map<String, String> colVal1 = new LinkedHashMap<String, String>();
		colVal1.put(property2Column("id"), ORACLE_UUID);
		colVal1.put(property2Column("revision"), REVISION);
		colVal1.put(property2Column("entityVersion"), ENTITY_VERSION);
		colVal1.put(property2Column("accessObjectId"), getAccessObjIdSelectSql());
		colVal1.put(property2Column(CONDITION_ID), getConditionIdSelectSql("$ANY", domainId));
		colVal1.put(property2Column("domainId"), quote(domainId));
		colVal1.put(HUB_DOMAIN_ID, quote(domainId));
		colVal1.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);
		
		// No restriction list is passed, unlike the role and access object inserts. The delete
		// just above removes the earlier link for this object.
		InsertSqlModel conditionModel = new InsertSqlModel(colVal1, TABLE_ACCESS_OBJECT_CONDITION, null);
		
		sql.append(insertSqlBuilder.build(conditionModel));
		
		sql.append(LINE_BLOCKER);
		
		//3. SQL to UI Rule
		//(Default Role and UI Navigation Root)
		//Remove navi ui rules when regenerate 
		sql.append("DELETE FROM " + TABLE_RULE_UI + " WHERE " 
				+ property2Column("accessObjectId") 
				+ " = " + getAccessObjIdSelectSql() + ";");
		
		sql.append(LINE_BLOCKER);
		
		Map<String, String> colVal2 = new LinkedHashMap<String, String>();
		colVal2.put(property2Column("id"), ORACLE_UUID);
		colVal2.put(property2Column("revision"), REVISION);
		colVal2.put(property2Column("entityVersion"), ENTITY_VERSION);
		colVal2.put(property2Column("accessObjectId"), getAccessObjIdSelectSql());
		colVal2.put(property2Column(ROLE_ID), getRoleIdSelectSql("$DEFAULT_ROLE"));
		colVal2.put(property2Column("uiId"), quote("ui"));
		colVal2.put(property2Column(CONDITION_ID), getConditionIdSelectSql("$ANY", domainId));
		colVal2.put(property2Column("domainId"), quote(domainId));
		
		// Type 2 with show yields the editable UI level, the same value as editable.
		colVal2.put(property2Column("accessRight"), accessRightConvert(2, ACCESS_SHOW) + "");
		colVal2.put(HUB_DOMAIN_ID, quote(domainId));
		colVal2.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);
		
		InsertSqlModel defaultUiRuleModel = new InsertSqlModel(colVal2, TABLE_RULE_UI, null);
		
		sql.append(insertSqlBuilder.build(defaultUiRuleModel));
		
		sql.append(LINE_BLOCKER);

		//(UI Rule)
		NodeList uiRuleNodeList = XPathUtil.findNodeList(resources, (SYSTEM_SECURITY_NODE + "/sheet[@id='navi']"+ "/NaviRule" + "/elements/*"));
		
		// When there are no NaviRule rows, the method logs a note instead of an error and returns
		// after the default rows, which are already in sql.
		if(uiRuleNodeList.getLength() < 1){
			
			messageCollector.log("LOG: No navigation ACL defined in system_security.xlsx" + " - " + "##" +"NaviRule");
			
			return sql.toString();
		}
		
		
		// The first row's children give the titles. extractTitle(1, …) skips the first child and
		// keeps the remaining names as roles; for example, children componentId, ADMIN, BUYER give
		// [ADMIN, BUYER]. The logger prints the name of that skipped child.
		NodeList firstUiRuleNode = uiRuleNodeList.item(0).getChildNodes();
		LOGGER.info(firstUiRuleNode.item(0).getNodeName());
		
		String[] uiRoleTitle = extractTitle(1, firstUiRuleNode);
		
		// Every row, including the first, is a data row, and each pair of row and role yields one
		// rule. No cell is skipped here: any value other than show, editable, readonly or hidden
		// is logged and stored as 100.
		for (int i = 0; i < uiRuleNodeList.getLength(); i++) {
			
			Node uiRuleNode = uiRuleNodeList.item(i);
			String componentId = XPathUtil.getChildNodeContent(uiRuleNode, COMPONENT_ID);
			
			String conditionName = ("$ANY");
			String uiId = componentId;
		
			for (String roleName : uiRoleTitle) {
				
				String accessRight = XPathUtil.getChildNodeContent(uiRuleNode, roleName);
				
				Map<String, String> colVal = new LinkedHashMap<String, String>();
				colVal.put(property2Column("id"), ORACLE_UUID);
				colVal.put(property2Column("revision"), REVISION);
				colVal.put(property2Column("entityVersion"), ENTITY_VERSION);
				colVal.put(property2Column("accessObjectId"), getAccessObjIdSelectSql());
				// getRoleIdSelectSql swaps the title through NameSwapSpace before matching, which
				// is the same name validateUiRule checks.
				colVal.put(property2Column(ROLE_ID), getRoleIdSelectSql(roleName));
				colVal.put(property2Column("uiId"), quote(uiId));
				colVal.put(property2Column(CONDITION_ID), getConditionIdSelectSql("$ANY", domainId));
				colVal.put(property2Column("domainId"), quote(domainId));
				
				colVal.put(property2Column("accessRight"), accessRightConvert(2, accessRight) + "");
				colVal.put(HUB_DOMAIN_ID, quote(domainId));
				colVal.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);
				
				InsertSqlModel roleUiRuleModel = new InsertSqlModel(colVal, TABLE_RULE_UI, null);
				
				sql.append(insertSqlBuilder.build(roleUiRuleModel));
				
				sql.append(LINE_BLOCKER);
			}
		}
		
		return sql.toString();
	}
	

	/**
	 * Writes the form section in this order: allowed actions, condition links, default-role action
	 * and UI rules from the default sheet, then role action, UI and field-deny rules from the acl
	 * sheet. Each part carries its own deletes, and a part whose table is absent contributes only
	 * a newline.
	 */
	private String genForForm(Document resources, MsgCollector messageCollector,Map<String, Object> context) {
		
		StringBuilder sql = new StringBuilder();
		
		 sql.append(genAccessObjectAction(resources, messageCollector) +  LINE_BLOCKER);
		 
		 sql.append(genObjectCondition(resources, messageCollector) +  LINE_BLOCKER);
		 
		 sql.append(genDefaultActionRule(resources, messageCollector) +  LINE_BLOCKER);
			
		 sql.append(genDefaultUiRule(resources, messageCollector) +  LINE_BLOCKER);
			
		 sql.append(genAdvanActionRule(resources, messageCollector) +  LINE_BLOCKER);
			
		 sql.append(genAdvanUiRule(resources, messageCollector) +  LINE_BLOCKER);
			
		 sql.append(genAdvanFieldDenyRule(resources, messageCollector)  +  LINE_BLOCKER);
		
		return sql.toString();
	}

	/**
	 * The view section has the same parts as a form without field-deny rules. genObjectCondition
	 * still runs, so objectConditions is updated, but its SQL is not appended. Here the role
	 * action rules come before the default UI rules.
	 */
	private String genForView(Document resources, MsgCollector messageCollector,Map<String, Object> context) {
		
		StringBuilder sql = new StringBuilder("");
		
		sql.append(genAccessObjectAction(resources, messageCollector) + LINE_BLOCKER);
		
		genObjectCondition(resources, messageCollector);
		
		sql.append(genDefaultActionRule(resources, messageCollector) + LINE_BLOCKER);
		
		sql.append(genAdvanActionRule(resources, messageCollector) + LINE_BLOCKER);
		
		sql.append(genDefaultUiRule(resources, messageCollector) + LINE_BLOCKER);
		
		sql.append(genAdvanUiRule(resources, messageCollector) + LINE_BLOCKER);
		
		return sql.toString();
	}

	/**
	 * The entity section writes only data rules: $DEFAULT_GROUP rows from the default sheet's
	 * DataConditionMatrix, then group rows from the acl sheet's DataRule. As in genForView,
	 * genObjectCondition is called only for its effect on objectConditions.
	 */
	private String genForEntity(Document resources, MsgCollector messageCollector,Map<String, Object> context) {
		
		StringBuilder sql = new StringBuilder("");

		genObjectCondition(resources, messageCollector);
		
		sql.append(genDefaultDataRule(resources, messageCollector)  + LINE_BLOCKER);
		
		sql.append(genAdvanDataRule(resources, messageCollector)  + LINE_BLOCKER);
		
		return sql.toString();
	}

	/**
	 * Mirrors the section loop of process but writes nothing. For each section present, it
	 * rebuilds the three sheet paths and runs that type's checks, which report through
	 * messageCollector.error. It sets neither domainId nor the object fields, because the checks
	 * only read sheets.
	 */
	@Override
	public void validate(Document resources, MsgCollector messageCollector) {
		
		List<String> objTypes = extractObjectTypes(resources, messageCollector);
		
		for (int i = 0; i < objTypes.size(); i++) {
			
			String objType = objTypes.get(i);	
			
			securityDefaultSheet = StringUtils.replace(
					"./resource/{type}_security/sheet[@id='default']", "{type}", objType);
				
			securityAclSheet = StringUtils.replace(
					"./resource/{type}_security/sheet[@id='acl']", "{type}", objType);
			
			securityConditionSheet = StringUtils.replace(
					"./resource/{type}_security/sheet[@id='condition']", "{type}", objType);
			
			if ("form".equals(objType)) {
				
				validateForForm(resources, messageCollector);
			}
			
			if ("view".equals(objType)) {
				
				validateForView(resources, messageCollector);
			}
			
			if ("entity".equals(objType)) {
				
				validateForEntity(resources, messageCollector);
			}
		}
	}
	
	/**
	 * View checks cover the condition list, the ActionConditionMatrix titles and the ActionRule
	 * role columns.
	 */
	private void validateForView(Document resources, MsgCollector messageCollector) {
		
		validateObjCondition(resources, messageCollector);
		
		validateDefaultActionConditionMatrix(resources, messageCollector);
		
		validateActionRule(resources, messageCollector);
	}

	/**
	 * Form checks add the UIConditionMatrix titles and the UIRule and FieldDenyRule role columns
	 * to the view checks.
	 */
	private void validateForForm(Document resources, MsgCollector messageCollector) {
		
		validateObjCondition(resources, messageCollector);
		
		validateDefaultActionConditionMatrix(resources, messageCollector);
		
		validateDefaultUiConditionMatrix(resources, messageCollector);
		
		validateActionRule(resources, messageCollector);
		
		validateUiRule(resources, messageCollector);
		
		validateFieldDenyRule(resources, messageCollector);
	}

	/**
	 * Entity checks cover the condition list, the DataConditionMatrix titles and the DataRule
	 * group columns.
	 */
	private void validateForEntity(Document resources, MsgCollector messageCollector) {
		
		validateObjCondition(resources, messageCollector);
		
		validateDataConditionMatrix(resources, messageCollector);
		
		validateDataRule(resources, messageCollector);
	}

	/**
	 * Collects action ids from the system action sheet and the action_extend sheet into a map used
	 * as a set, with each id mapped to itself. An id listed on both sheets ends up as one entry.
	 */
	private Map<String, String> extractActions(Document resources, MsgCollector messageCollector) {
		
		NodeList sysActionNodeList = XPathUtil.findNodeList(resources, SYSTEM_ACTION_ELEMENTS);
		
		NodeList extendActionNodeList = XPathUtil.findNodeList(resources, ACTION_EXTEND_ELEMENTS);
		
		Map<String, String> actions = new HashMap<String, String>();
		
		for (int i = 0; i < sysActionNodeList.getLength(); i++) {
			
			Node node = sysActionNodeList.item(i);
			String actionId = XPathUtil.getChildNodeContent(node, ACTION_ID);
			actions.put(actionId, actionId);
		}
		
		for (int i = 0; i < extendActionNodeList.getLength(); i++) {
			
			Node node = extendActionNodeList.item(i);
			String actionId = XPathUtil.getChildNodeContent(node, ACTION_ID);
			actions.put(actionId, actionId);
		}
		
		return actions;
	}

	/**
	 * Checks the header of the default sheet's ActionConditionMatrix. Each column title after the
	 * first must be ANY or a condition listed on the object's own condition sheet.
	 */
	private void validateDefaultActionConditionMatrix(Document resources, MsgCollector messageCollector) {
		
		//check extend action 
		NodeList actionConditionNodeList = XPathUtil.findNodeList(resources, securityDefaultSheet + SECURITY_ACTION_CONDITION_MATRIX);
		
		if(actionConditionNodeList.getLength() > 0 ){
			
			Map<String, String> actions = extractActions(resources, messageCollector);
			
			for (int i = 0; i < actionConditionNodeList.getLength(); i++) {
				
				Node actionConditionNode = actionConditionNodeList.item(i);
				
				String actionId = extractObjectId(XPathUtil.getChildNodeContent(actionConditionNode, ACTION_ID));
				
				if(!actions.containsKey(actionId)){
			
				}
			}
		}
		
		// extractObjCondition reads securityConditionSheet, which validate has already set for
		// this type.
		Map<String, Node> objConditions = extractObjCondition(resources);
		
		NodeList actionConditionMatrix = XPathUtil.findNodeList(resources, securityDefaultSheet + SECURITY_ACTION_CONDITION_MATRIX);
		
		if (actionConditionMatrix.getLength() > 0) {
			
			Node actionConditionTitNode = actionConditionMatrix.item(0);
			
			// Titles start at index 1 because the first column holds the action id.
			String[] actionConditionTitle = extractTitle(1,(actionConditionTitNode.getChildNodes()));
			
			for (int i = 0; i < actionConditionTitle.length; i++) {
				
				if(!"ANY".equals(actionConditionTitle[i])){
					
					if (!objConditions.containsKey(actionConditionTitle[i])) {
						
						// Errors point at the title row. Its position attribute is split on
						// commas, and the third part is reduced by one, e.g. "a,b,5" gives
						// Position("a", "b", "4"). Fewer than three parts throws
						// ArrayIndexOutOfBoundsException, and a non-numeric third part throws
						// NumberFormatException.
						String position = actionConditionTitNode.getAttributes().getNamedItem("position").getNodeValue();
						String msg =  "ActionConditionMatrix : No condtion named " + "\"" + actionConditionTitle[i]
								+ "\"" + " can be found. ";
						messageCollector.error(new ErrorMsg(new Position(position.split(",")[0], position.split(",")[1],
								Integer.parseInt(position.split(",")[2]) - 1 + ""), msg));
					}
				}
			}	
		}
	}

	/**
	 * Checks each role column of the acl sheet's ActionRule table. After NameSwapSpace.swap, the
	 * title must be a role id on the system role sheet. Each unknown column produces one error,
	 * placed at the first row.
	 */
	private void validateActionRule(Document resources, MsgCollector messageCollector) {
		
		NodeList actionRuleNodeList = XPathUtil.findNodeList(resources, securityAclSheet + SECURITY_ACTION_RULE);
		
		Map<String, String> actions = extractActions(resources, messageCollector);
		
		for (int i = 0; i < actionRuleNodeList.getLength(); i++) {
			
			Node actionRuleNode = actionRuleNodeList.item(i);
			
			String actionId = extractObjectId( XPathUtil.getChildNodeContent(actionRuleNode, ACTION_ID));
			
			if(!actions.containsKey(actionId)){
				
			}
		}
		
		// The role map is built once and shared by all title checks below.
		Map<String, Node> sysRoles = extractSysRole(resources);
		
		if (actionRuleNodeList.getLength() > 0) {
			
			Node actionRuleTitNode = actionRuleNodeList.item(0);
			String[] actionRuleTitle = extractTitle(1, actionRuleTitNode.getChildNodes());	
			
			for (int i = 0; i < actionRuleTitle.length; i++) {
				
				/*SWAP NAME by name_swap*/
				String roleName = NameSwapSpace.getInstance().swap(actionRuleTitle[i]);
				LOGGER.info("Get role name " + actionRuleTitle[i] + " as " + roleName);
				if (!sysRoles.containsKey(roleName)) {
					
					String position = actionRuleTitNode.getAttributes().getNamedItem("position").getNodeValue();
					String msg = "ActionRule : No Role named " + "\"" + roleName + "\"" + " can be found. ";
					messageCollector.error(new ErrorMsg(new Position(position.split(",")[0],
							position.split(",")[1], Integer.parseInt(position.split(",")[2]) - 1 + ""), msg));
				}
			}
		}
	}

	/**
	 * Same role-column check for the UIRule table. The swapped name is what getRoleIdSelectSql
	 * later matches when generating.
	 */
	private void validateUiRule(Document resources, MsgCollector messageCollector) {
		
		Map<String, Node> sysRoles = extractSysRole(resources);
		
		NodeList uiRuleNodeList = XPathUtil.findNodeList(resources, securityAclSheet + SECURITY_UI_RULE);
		
		if (uiRuleNodeList.getLength() > 0) {
			
			Node uiRuleTitNode = uiRuleNodeList.item(0);
			String[] uiRuleTitle = extractTitle(1, uiRuleTitNode.getChildNodes());	
			
			for (int i = 0; i < uiRuleTitle.length; i++) {
				
				String roleName = NameSwapSpace.getInstance().swap(uiRuleTitle[i]);
				
				if (!sysRoles.containsKey(roleName)) {
					
					String position = uiRuleTitNode.getAttributes().getNamedItem("position").getNodeValue();
					String msg = "UIRule : No Role named " + "\"" + roleName + "\"" + " can be found";
					messageCollector.error(new ErrorMsg(new Position(position.split(",")[0],
							position.split(",")[1], Integer.parseInt(position.split(",")[2]) - 1 + ""), msg));
				}
			}
		}
	}

	/**
	 * Same role-column check for the FieldDenyRule table. It returns quietly when the table has no
	 * rows.
	 */
	private void validateFieldDenyRule(Document resources, MsgCollector messageCollector) {
	
		Map<String, Node> sysRoles = extractSysRole(resources);
		
		NodeList fieldDenyRuleNodeList = XPathUtil.findNodeList(resources, securityAclSheet + SECURITY_FIELD_DENY_RULE);
		
		if(fieldDenyRuleNodeList.getLength() < 1){
			return ;
		}
		
		Node fieldDenyRuleTitNode = fieldDenyRuleNodeList.item(0);
		String[] fieldDenyRuleTitle = extractTitle(1, fieldDenyRuleTitNode.getChildNodes());	
		
		for (int i = 0; i < fieldDenyRuleTitle.length; i++) {
			
			String roleName = NameSwapSpace.getInstance().swap(fieldDenyRuleTitle[i]);
			
			if (!sysRoles.containsKey(roleName)) {
				
				String position = fieldDenyRuleTitNode.getAttributes().getNamedItem("position").getNodeValue();
				String msg = "UIConditionMatrix : No Role named " + "\"" + roleName + "\"" + " can be found . ";
				messageCollector.error(new ErrorMsg(new Position(position.split(",")[0],
						position.split(",")[1], Integer.parseInt(position.split(",")[2]) - 1 + ""), msg));
			}
		}
	}

	/**
	 * DataRule columns after the first are group names. Each one is swapped and then looked up on
	 * the system group sheet.
	 */
	private void validateDataRule(Document resources, MsgCollector messageCollector) {

		NodeList dataRuleNodeList = XPathUtil.findNodeList(resources, securityAclSheet + SECURITY_DATA_RULE);
		
		Node dataRuleTitNode = dataRuleNodeList.item(0);
		
		if(dataRuleNodeList.getLength() < 1){
			return ;
		}
		
		String[] dataRuleTitle = extractTitle(1,dataRuleTitNode.getChildNodes());
		
		Map<String, Node> sysGroups = extractSysGroup(resources);
		
		for (int i = 0; i < dataRuleTitle.length; i++) {
			
			String group = NameSwapSpace.getInstance().swap(dataRuleTitle[i]);
			
			if (!sysGroups.containsKey(group)) {
				
				String position = dataRuleTitNode.getAttributes().getNamedItem("position").getNodeValue();
				String msg = "DataRule : no group named " + "\"" + group + "\"" + " can be found. ";
				messageCollector.error(new ErrorMsg(new Position(position.split(",")[0],
						position.split(",")[1], Integer.parseInt(position.split(",")[2]) - 1 + ""), msg));
			}
		}
	}

	/**
	 * UI matrix titles other than ANY are checked against the system condition sheet, whereas the
	 * action and data matrices are checked against the object's condition list.
	 */
	private void validateDefaultUiConditionMatrix(Document resources, MsgCollector messageCollector) {

		NodeList uiConditionMatrix = XPathUtil.findNodeList(resources, securityDefaultSheet + SECURITY_UI_CONDITION_MATRIX);
		
		Map<String, Node> sysConditions = extractSysCondition(resources);
		
		if(uiConditionMatrix.getLength() < 1){
			return ;
		}
		
		Node uiConditionTitNode = uiConditionMatrix.item(0);
		
		String[] uiConditionTitle = extractTitle(1, uiConditionTitNode.getChildNodes());

		for (int i = 0; i < uiConditionTitle.length; i++) {
			
			if(!"ANY".equals(uiConditionTitle[i])){
				
				if (!sysConditions.containsKey(uiConditionTitle[i])) {
					
					String position = uiConditionTitNode.getAttributes().getNamedItem("position").getNodeValue();
					String msg = "UIConditionMatrix : No condtion named " + "\"" + uiConditionTitle[i]
							+ "\"" + " can be found . ";
					messageCollector.error(new ErrorMsg(new Position(position.split(",")[0],
							position.split(",")[1], Integer.parseInt(position.split(",")[2]) - 1 + ""), msg));
				}
			}
		}
	}

	/**
	 * All children of the first row are titles, index 0, matching genDefaultDataRule, which also
	 * reads conditions from every column. Each title other than ANY must be in the object's
	 * condition list.
	 */
	private void validateDataConditionMatrix(Document resources, MsgCollector messageCollector) {
		
		NodeList dataConditionMatrix = XPathUtil.findNodeList(resources, securityDefaultSheet + SECURITY_DATA_CONDITION_MATRIX);
		if(dataConditionMatrix.getLength() < 1){
			return ;
		}
		
		Map<String, Node> objConditions = extractObjCondition(resources);
		
		Node dataConditionTitNode = dataConditionMatrix.item(0);
		
		// ANY is skipped because getConditionIdSelectSql turns it into $ANY, which no condition
		// sheet lists.
		String[] dataConditionTitle = extractTitle(0, dataConditionTitNode.getChildNodes());
	
		for (int i = 0; i < dataConditionTitle.length; i++) {
			
			if(!"ANY".equals(dataConditionTitle[i])){
			
				if (!objConditions.containsKey(dataConditionTitle[i])) {
					
					String position = dataConditionTitNode.getAttributes().getNamedItem("position").getNodeValue();
					String msg = "DataConditionMatrix : No condtion named " + "\"" + dataConditionTitle[i]
							+ "\"" + " can be found. ";
					
					messageCollector.error(new ErrorMsg(new Position(position.split(",")[0],
							position.split(",")[1], Integer.parseInt(position.split(",")[2]) - 1 + ""), msg));
				}
			}
		}
	}

	/**
	 * Each condition on the object's condition sheet must be $ANY or be defined on the system
	 * condition sheet.
	 */
	private void validateObjCondition(Document resources, MsgCollector messageCollector) {
	
		Map<String, Node> objConditions = extractObjCondition(resources);
		Map<String, Node> sysConditions = extractSysCondition(resources);
		
		Iterator<Map.Entry<String, Node>> it = objConditions.entrySet().iterator();
		
		while(it.hasNext()){
			
			Map.Entry<String, Node> entry = it.next();
			String key = entry.getKey();
			if("$ANY".equals(key) ||sysConditions.containsKey(key)){
				
				continue;
				
			}

			// This error uses the entry's own position and passes the third part unchanged,
			// whereas the title-row checks subtract one.
			String position = entry.getValue().getAttributes().getNamedItem("position").getNodeValue();
			String msg = "ConditionList : No condtion named " + "\"" + key
					+ "\"" + " can be found. ";
			messageCollector.error(new ErrorMsg(new Position(position.split(",")[0],
					position.split(",")[1], position.split(",")[2]), msg));
			
		}
	}

	/**
	 * Maps each system role id to its row node. If an id appears twice, the later row replaces the
	 * earlier one.
	 */
	private Map<String, Node> extractSysRole(Document resources) {
		
		NodeList sysRoleNodeList = XPathUtil.findNodeList(resources, SYSTEM_ROLE_ELEMENTS);
		Map<String, Node> sysRoles = new HashMap<String, Node>();
		
		for (int i = 0; i < sysRoleNodeList.getLength(); i++) {
			Node node = sysRoleNodeList.item(i);
			String roleId = XPathUtil.getChildNodeContent(node, ROLE_ID);
			sysRoles.put(roleId, node);
		}
		
		return sysRoles;
	}
	
	/**
	 * Maps each system condition id to its row, in the same way as extractSysRole.
	 */
	private Map<String, Node> extractSysCondition(Document resources) {
		
		NodeList sysConditionNodelist = XPathUtil.findNodeList(resources, SYSTEM_CONDITION_ELEMENTS);
		Map<String, Node> sysConditions = new HashMap<String, Node>();
		
		for (int i = 0; i < sysConditionNodelist.getLength(); i++) {
			
			Node node = sysConditionNodelist.item(i);
			String conditionId = XPathUtil.getChildNodeContent(node, CONDITION_ID);
			
			sysConditions.put(conditionId, node);
		}
		
		return sysConditions;
	}
	
	/**
	 * Maps each system group name, read from the group column, to its row.
	 */
	private Map<String, Node> extractSysGroup(Document resources) {
		
		NodeList sysGroupNodelist = XPathUtil.findNodeList(resources, SYSTEM_GROUP_ELEMENTS);
		Map<String, Node> sysGroups = new HashMap<String, Node>();
		
		for (int i = 0; i < sysGroupNodelist.getLength(); i++) {
			Node node = sysGroupNodelist.item(i);
			String group = XPathUtil.getChildNodeContent(node, GROUP);
			sysGroups.put(group, node);
		}
		
		return sysGroups;
	}


	/**
	 * Reads the current securityConditionSheet, so it gives the conditions of whichever type was
	 * set last.
	 */
	private Map<String, Node> extractObjCondition(Document resources) {

		NodeList objectConditionNodelist = XPathUtil.findNodeList(resources, securityConditionSheet + SECURITY_CONDITION_ELEMENTS);
		Map<String, Node> objConditions = new HashMap<String, Node>();
		
		for (int i = 0; i < objectConditionNodelist.getLength(); i++) {
			
			Node node = objectConditionNodelist.item(i);
			String conditionId = XPathUtil.getChildNodeContent(node, CONDITION_ID);
			
			objConditions.put(conditionId, node);
		}
		
		return objConditions;
		
	}

	/**
	 * Builds "UPDATE table SET k1 = v1,k2 = v2 WHERE clause;" from the map in iteration order. For
	 * example, {REVISION: REVISION+1, NAME: 'r'} gives "UPDATE T SET REVISION = REVISION+1,NAME =
	 * 'r' WHERE …;".
	 */
	private static String constructUpdateSql(String tableName, Map<String, String> columns, String whereClause) {
		
		StringBuilder sb = new StringBuilder("UPDATE " + tableName + " SET ");
		
		for (Map.Entry<String,String>  column : columns.entrySet()) {
			
			sb.append(column.getKey() + " = " + column.getValue() + ",");
		}
		
		// Drops the trailing comma. With an empty map there is no comma to remove, and the SET
		// list stays empty.
		if (columns.size() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		sb.append(" WHERE " + whereClause);

		return sb.toString() + ";";
	}
	
	//Excute update sql after all insert sql done
	private String genSystemRole(Document resources, MsgCollector messageCollector) {
		
		// For each role row, builds one insert and one update against the latest row with the same
		// name and domain. Inserts and updates are collected in separate buffers so that every
		// insert comes before every update in the output.
		NodeList sysRoleNodeList = XPathUtil.findNodeList(resources, SYSTEM_ROLE_ELEMENTS);
		
		StringBuilder insertSql = new StringBuilder();
		StringBuilder updateSql = new StringBuilder();
		
		for (int i = 0; i < sysRoleNodeList.getLength(); i++) {
			Node sysRoleNode = sysRoleNodeList.item(i);
			String roleName = XPathUtil.getChildNodeContent(sysRoleNode, ROLE_ID);
			String desc = XPathUtil.getChildNodeContent(sysRoleNode, DESCRIPTION);
			Map<String, String> colVal = new LinkedHashMap<String, String>();
			
			colVal.put(property2Column("id"), ORACLE_UUID);
			colVal.put(property2Column("revision"), REVISION);
			colVal.put(property2Column("entityVersion"), ENTITY_VERSION);
			colVal.put(property2Column("version"), VERSION);
			// refNo and name both hold the role id from the sheet.
			colVal.put(property2Column("refNo"), quote(roleName));
			colVal.put(property2Column("name"), quote(roleName));
			colVal.put(property2Column("createUser"), quote(SYS_USER));
			colVal.put(property2Column("createUserName"), quote(SYS_USER));
			colVal.put(property2Column("createdOn"), ORACLE_SYSDATE);
			colVal.put(property2Column("domainId"), quote(domainId));
			// escapeSql doubles single quotes before quote wraps the text, so a description such
			// as it's becomes 'it''s'.
			colVal.put(property2Column("descn"), quote(StringEscapeUtils.escapeSql(desc)));
			colVal.put(property2Column("isLatest"), "1");
			
			colVal.put(HUB_DOMAIN_ID, quote(domainId));
			colVal.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);
			
			// These restrictions identify a latest role with the same name and domain, and are
			// passed to the builder along with the insert.
			List<String> restrictions = new ArrayList<String>();
			
			restrictions.add(" NAME = " + quote(roleName));
			restrictions.add(" DOMAIN_ID = " + quote(domainId));
			restrictions.add(DEFAULT_RES_IS_LATEST);
			
			InsertSqlModel insertSqlModel = new InsertSqlModel(colVal, TABLE_ROLE, restrictions);
			
			insertSql.append(insertSqlBuilder.build(insertSqlModel));
			
			insertSql.append(LINE_BLOCKER);
			
			// The same map is reused for the update. After removing id, the create audit columns
			// and the hub columns, revision, entityVersion, version, refNo, name, domainId, descn
			// and isLatest remain.
			colVal.remove(property2Column("id"));
			colVal.remove(property2Column("createUser"));
			colVal.remove(property2Column("createUserName"));
			colVal.remove(property2Column("createdOn"));
			colVal.remove(HUB_DOMAIN_ID);
			colVal.remove(IS_FOR_REFERENCE);
			
			// REVISION+1 has no quotes, so the database increments the stored value. The key
			// already exists, so it keeps its first place in the SET list.
			colVal.put(property2Column("revision"), "REVISION+1");
			// The update stamps the update* audit columns, at the end of the SET list, with the
			// system user and SYSDATE, and keeps the create* ones.
			colVal.put(property2Column("updateUser"), quote(SYS_USER));
			colVal.put(property2Column("updateUserName"), quote(SYS_USER));
			colVal.put(property2Column("updatedOn"), ORACLE_SYSDATE);
			
			// Targets the latest row with the same name and domain, e.g. ID = (SELECT ID FROM
			// CNT_ROLE WHERE <name column> = 'ADMIN' AND <domain column> = 'D' AND IS_LATEST = 1).
			String whereClause = new StringBuilder()
				.append("ID = (SELECT ID FROM " + TABLE_ROLE + " WHERE ").append(property2Column("name")).append(" = ")
					.append(quote(roleName)).append(" AND ")
					.append(property2Column("domainId")).append(" = ")
					.append(quote(domainId))
					.append(" AND ")
					.append(DEFAULT_RES_IS_LATEST)
					.append(")")
					.toString();
			
			updateSql.append(constructUpdateSql(TABLE_ROLE, colVal, whereClause));
			
			updateSql.append(LINE_BLOCKER);
			
			// Records the role names seen. systemRoles is an instance field, so names persist
			// across process calls on the same generator.
			systemRoles.put(roleName, StringUtils.EMPTY);
		}
		
		// $DEFAULT_ROLE gets an insert only, with no description and no update, and only when
		// neither a sheet row nor an earlier call has recorded that name. The default action, UI
		// and navigation rules look this role up by name.
		if(null == MapUtils.getObject(systemRoles, "$DEFAULT_ROLE")) {
			
			Map<String, String> colVal = new LinkedHashMap<String, String>();
			List<String> restrictions = new ArrayList<String>();
			
			colVal.put(property2Column("id"), ORACLE_UUID);
			colVal.put(property2Column("revision"), REVISION);
			colVal.put(property2Column("entityVersion"), ENTITY_VERSION);
			colVal.put(property2Column("version"), VERSION);
			colVal.put(property2Column("refNo"), quote("$DEFAULT_ROLE"));
			colVal.put(property2Column("name"), quote("$DEFAULT_ROLE"));
			colVal.put(property2Column("createUser"), quote(SYS_USER));
			colVal.put(property2Column("createUserName"), quote(SYS_USER));
			colVal.put(property2Column("createdOn"), ORACLE_SYSDATE);
			colVal.put(property2Column("domainId"), quote(domainId));
			colVal.put(property2Column("isLatest"), "1");

			colVal.put(HUB_DOMAIN_ID, quote(domainId));
			colVal.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);
			
			restrictions.add(" NAME = "
					+ quote("$DEFAULT_ROLE"));
			restrictions.add(" DOMAIN_ID = "
					+ quote(domainId));
			restrictions.add(DEFAULT_RES_IS_LATEST);
			
			InsertSqlModel insertSqlModel = new InsertSqlModel(colVal,
					TABLE_ROLE, restrictions);

			insertSql.append(insertSqlBuilder.build(insertSqlModel));
			
			insertSql.append(LINE_BLOCKER);
		}
		
		// Inserts, including the default role, come before all updates.
		return insertSql.toString() + updateSql.toString();
	}
	
	private String genSystemGroup(Document resources, MsgCollector messageCollector) {
		
		// Same insert-and-update scheme as genSystemRole, applied to the group sheet. Names come
		// from the group column and descriptions from groupDescription.
		NodeList sysGroupNodelist = XPathUtil.findNodeList(resources, SYSTEM_GROUP_ELEMENTS);
		StringBuilder insertSql = new StringBuilder();
		StringBuilder updateSql = new StringBuilder();
		
		for (int i = 0; i < sysGroupNodelist.getLength(); i++) {
			
			Node sysGroupNode = sysGroupNodelist.item(i);
			String groupName = XPathUtil.getChildNodeContent(sysGroupNode, GROUP);
			String desc = XPathUtil.getChildNodeContent(sysGroupNode, GROUP_DESCRIPTION);
			
			Map<String, String> colVal = new LinkedHashMap<String, String>();
			colVal.put(property2Column("id"), ORACLE_UUID);
			colVal.put(property2Column("revision"), REVISION);
			colVal.put(property2Column("entityVersion"), ENTITY_VERSION);
			colVal.put(property2Column("version"), VERSION);
			colVal.put(property2Column("refNo"), quote(groupName));
			colVal.put(property2Column("name"), quote(groupName));
			colVal.put(property2Column("createUser"), quote(SYS_USER));
			colVal.put(property2Column("createUserName"), quote(SYS_USER));
			colVal.put(property2Column("createdOn"), ORACLE_SYSDATE);
			colVal.put(property2Column("domainId"), quote(domainId));
			colVal.put(property2Column("descn"), quote(StringEscapeUtils.escapeSql(desc)));
			colVal.put(property2Column("isLatest"), "1");
			
			colVal.put(HUB_DOMAIN_ID, quote(domainId));
			colVal.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);
			
			List<String> restrictions = new ArrayList<String>();
		
			restrictions.add(" NAME = " + quote(groupName));
			restrictions.add(" DOMAIN_ID = " + quote(domainId));
			restrictions.add(DEFAULT_RES_IS_LATEST);
			
			InsertSqlModel insertSqlModel = new InsertSqlModel(colVal, TABLE_GROUP, restrictions);
		
			insertSql.append(insertSqlBuilder.build(insertSqlModel));
			insertSql.append(LINE_BLOCKER);
			
			colVal.remove(property2Column("id"));
			colVal.remove(property2Column("createUser"));
			colVal.remove(property2Column("createUserName"));
			colVal.remove(property2Column("createdOn"));
			colVal.remove(HUB_DOMAIN_ID);
			colVal.remove(IS_FOR_REFERENCE);
			
			
			colVal.put(property2Column("revision"), "REVISION+1");
			colVal.put(property2Column("updateUser"), quote(SYS_USER));
			colVal.put(property2Column("updateUserName"), quote(SYS_USER));
			colVal.put(property2Column("updatedOn"), ORACLE_SYSDATE);
			
			String whereClause = new StringBuilder()
				.append("ID = (SELECT ID FROM " + TABLE_GROUP + " WHERE ").append(property2Column("name")).append(" = ")
					.append(quote(groupName)).append(" AND ")
					.append(property2Column("domainId")).append(" = ")
					.append(quote(domainId))
					.append(" AND ")
					.append(DEFAULT_RES_IS_LATEST)
					.append(")")
					.toString();
				    
			updateSql.append(constructUpdateSql(TABLE_GROUP, colVal, whereClause));
			updateSql.append(LINE_BLOCKER);
			
			// Like systemRoles, this map keeps names across process calls on the same instance.
			systemGroups.put(groupName, StringUtils.EMPTY);
		}
		
		// The $DEFAULT_GROUP insert is appended to updateSql, so in the returned text it follows
		// the group updates. The default data rules refer to this group by name.
		if(null == MapUtils.getObject(systemGroups, "$DEFAULT_GROUP")) {
			
			Map<String, String> colVal = new LinkedHashMap<String, String>();
			
			colVal.put(property2Column("id"), ORACLE_UUID);
			colVal.put(property2Column("revision"), REVISION);
			colVal.put(property2Column("entityVersion"), ENTITY_VERSION);
			colVal.put(property2Column("version"), VERSION);
			colVal.put(property2Column("refNo"), quote("$DEFAULT_GROUP"));
			colVal.put(property2Column("name"), quote("$DEFAULT_GROUP"));
			colVal.put(property2Column("createUser"), quote(SYS_USER));
			colVal.put(property2Column("createUserName"), quote(SYS_USER));
			colVal.put(property2Column("createdOn"), ORACLE_SYSDATE);
			colVal.put(property2Column("domainId"), quote(domainId));
			colVal.put(property2Column("isLatest"), "1");
			
			colVal.put(HUB_DOMAIN_ID, quote(domainId));
			colVal.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);
			
			List<String> restrictions = new ArrayList<String>();
			restrictions.add(" NAME = "
					+ quote("$DEFAULT_GROUP"));
			restrictions.add(" DOMAIN_ID = "
					+ quote(domainId));
			restrictions.add(DEFAULT_RES_IS_LATEST);
			
			InsertSqlModel insertSqlModel = new InsertSqlModel(colVal,
					TABLE_GROUP, restrictions);
			updateSql.append(insertSqlBuilder.build(insertSqlModel));
			
			updateSql.append(LINE_BLOCKER);
		}
		
		return insertSql.toString() + updateSql.toString();
	}
	
	private String genAccessObject(Document resources, MsgCollector messageCollector, String objType, int objVersion) {
		
		// Builds the insert and update for the current access object. objType and objVersion come
		// in as parameters, while objectId, the refNo prefix and domainId come from fields. Both
		// callers pass the objectType and objectVersion fields, so these values agree.
		StringBuilder insertSql = new StringBuilder();
		Map<String, String> colVal = new LinkedHashMap<String, String>();
		colVal.put(property2Column("id"), ORACLE_UUID);
		colVal.put(property2Column("revision"), REVISION);
		colVal.put(property2Column("entityVersion"), ENTITY_VERSION);
		colVal.put(property2Column("version"), VERSION);
		//Add AccessObject
		colVal.put(property2Column("name"), quote(objectId));
		colVal.put(property2Column("createUser"), quote(SYS_USER));
		colVal.put(property2Column("createUserName"), quote(SYS_USER));
		colVal.put(property2Column("createdOn"), ORACLE_SYSDATE);
		colVal.put(property2Column("objectId"), quote(objectId));
		// refNo is an Oracle concatenation evaluated on insert, e.g. 'form' || ':' || 'order'
		// stores form:order.
		colVal.put(property2Column("refNo"), quote(objectType)+ " || "
				+ quote(":") + " || "+ quote(objectId));
		
		colVal.put(property2Column("objectType"), quote(objType));
		// Appending the empty string turns the int into its decimal text, e.g. 2 becomes "2".
		colVal.put(property2Column("objectVersion"), objVersion + StringUtils.EMPTY);
		
		colVal.put(property2Column("domainId"), quote(domainId));
		colVal.put(property2Column("descn"), quote(StringUtils.EMPTY));
		colVal.put(property2Column("isLatest"), "1");
		
		colVal.put(HUB_DOMAIN_ID, quote(domainId));
		colVal.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);
		
		List<String> restrictions = new ArrayList<String>();
		
		// The restrictions use the same five conditions that getAccessObjIdSelectSql filters on,
		// so they describe the row that later subselects find.
		restrictions.add(property2Column("objectId") + " = " + quote(objectId));
		restrictions.add(property2Column("objectType") + " = " + quote(objType));
		restrictions.add(property2Column("objectVersion") + " = " + objVersion);
		restrictions.add(property2Column("domainId") + " = " + quote(domainId));
		restrictions.add(DEFAULT_RES_IS_LATEST);
		
		InsertSqlModel insertSqlModel = new InsertSqlModel(colVal,
				TABLE_ACCESS_OBJECT, restrictions);
				
		insertSql.append(insertSqlBuilder.build(insertSqlModel) + LINE_BLOCKER);
				
		// As with roles, the id, the create audit columns and the hub and reference columns are
		// left out of the update, which stamps the update audit columns instead.
		colVal.remove(property2Column("createUser"));
		colVal.remove(property2Column("createUserName"));
		colVal.remove(property2Column("createdOn"));
		colVal.remove(property2Column("id"));
		colVal.remove(HUB_DOMAIN_ID);
		colVal.remove(IS_FOR_REFERENCE);
				
		colVal.put(property2Column("revision"), "REVISION+1");
		colVal.put(property2Column("updateUser"), quote(SYS_USER));
		colVal.put(property2Column("updateUserName"), quote(SYS_USER));
		colVal.put(property2Column("updatedOn"), ORACLE_SYSDATE);
						
		// Targets the latest row with the same object id, type, version and domain. As in the
		// roles update, REVISION+1 increments the stored revision.
		String whereClause = new StringBuilder()
			.append("ID = (SELECT ID FROM " + TABLE_ACCESS_OBJECT + " WHERE ").append(property2Column("objectId")).append(" = ")
			    .append(quote(objectId)).append(" AND ")
			    .append(property2Column("objectType")).append(" = ")
			    .append(quote(objType)).append(" AND ")
			    .append(property2Column("objectVersion")).append(" = ")
			    .append(objVersion).append(" AND ")
			    .append(property2Column("domainId")).append(" = ")
			    .append(quote(domainId))
			    .append(" AND ")
			    .append(DEFAULT_RES_IS_LATEST)
			    .append(")")
			    .toString();
			
		StringBuilder updateSql = new StringBuilder(constructUpdateSql(TABLE_ACCESS_OBJECT, colVal, whereClause));		
		updateSql.append(LINE_BLOCKER);		
			
		return insertSql.toString() + updateSql.toString();	
				
	}
	

	private String genAccessObjectAction(Document resources, MsgCollector messageCollector) {
		
		// Writes the actions the object offers: a delete of all its action links in this domain,
		// then one insert per ActionConditionMatrix row. The action id is stored as written;
		// extractObjectId is not applied to it.
		NodeList actionConditionMatrix = XPathUtil.findNodeList(resources, securityDefaultSheet + SECURITY_ACTION_CONDITION_MATRIX);
		
		//1.Delete sql of object_action
		String deleteSql = new StringBuilder()
				.append("DELETE FROM " + TABLE_ACCESS_OBJECT_ACTION + " WHERE ")
				.append(property2Column("domainId") + " = " + quote(domainId))
				.append(" AND ")
				.append(property2Column("accessObjectId") + " = " + getAccessObjIdSelectSql()+ ";")
				.append(LINE_BLOCKER)
				.toString();
		
		StringBuilder insertSql =  new StringBuilder();
		
		// Every row, including the first one whose children provide the matrix titles elsewhere,
		// yields a link.
		for (int i = 0; i < actionConditionMatrix.getLength(); i++) {
			
			Node actionConditionNode = actionConditionMatrix.item(i);
			Map<String, String> colVal = new LinkedHashMap<String, String>();
			
			String actionId = XPathUtil.getChildNodeContent(actionConditionNode, ACTION_ID);
			
			colVal.put(property2Column("id"), ORACLE_UUID);
			colVal.put(property2Column("revision"), REVISION);
			colVal.put(property2Column("entityVersion"), ENTITY_VERSION);
			colVal.put(property2Column("domainId"), quote(domainId));
			colVal.put(property2Column("accessObjectId"), getAccessObjIdSelectSql());
			colVal.put(property2Column(ACTION_ID), quote(actionId));
			
			colVal.put(HUB_DOMAIN_ID, quote(domainId));
			colVal.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);
			
			// The restrictions match on the access object and the action id, without the domain.
			List<String> restrictions = new ArrayList<String>();
			
			restrictions.add(property2Column("accessObjectId") + " = " + getAccessObjIdSelectSql());
			restrictions.add(property2Column(ACTION_ID) + " = " + quote(actionId));
			
			InsertSqlModel insertSqlModel = new InsertSqlModel(colVal, TABLE_ACCESS_OBJECT_ACTION, restrictions);
			
			insertSql.append(insertSqlBuilder.build(insertSqlModel) + LINE_BLOCKER);
		}
		
		return deleteSql + insertSql.toString();	
	}
	

	private String genObjectCondition(Document resources, MsgCollector messageCollector) {
		
		// Replaces the object's condition links: one delete for this access object and domain,
		// then one insert per row of the condition list. Each insert points at the condition
		// through a subselect by name.
		NodeList objConditionNodelist = XPathUtil.findNodeList(resources, securityConditionSheet + SECURITY_CONDITION_ELEMENTS);
		
		String deleteSql = new StringBuilder()
				.append("DELETE FROM " + TABLE_ACCESS_OBJECT_CONDITION + " WHERE ")
				.append(property2Column("domainId") + " = " + quote(domainId)).append(" AND ")
				.append(property2Column("accessObjectId") + " = " + getAccessObjIdSelectSql() + ";")
				.append(LINE_BLOCKER)
				.toString();
		
		StringBuilder insertSql =  new StringBuilder();
		
		for (int i = 0; i < objConditionNodelist.getLength(); i++) {
			
			Node objConditionNode = objConditionNodelist.item(i);
			String conditionName = XPathUtil.getChildNodeContent(objConditionNode, CONDITION_ID);
			
			Map<String, String> colVal = new LinkedHashMap<String, String>();
			colVal.put(property2Column("id"), ORACLE_UUID);
			colVal.put(property2Column("revision"), REVISION);
			colVal.put(property2Column("entityVersion"), ENTITY_VERSION);
			colVal.put(property2Column("accessObjectId"), getAccessObjIdSelectSql());
			colVal.put(property2Column(CONDITION_ID), getConditionIdSelectSql(conditionName, domainId));
			colVal.put(property2Column("domainId"), quote(domainId));
			
			colVal.put(HUB_DOMAIN_ID, quote(domainId));
			colVal.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);
			
			InsertSqlModel insertSqlModel = new InsertSqlModel(colVal, TABLE_ACCESS_OBJECT_CONDITION, null);
			
			insertSql.append(insertSqlBuilder.build(insertSqlModel));
			insertSql.append(LINE_BLOCKER);
			
			// Names are recorded with a null value. $ANY is added after the loop even when the
			// list is empty, and entries from earlier object types stay in the map.
			objectConditions.put(conditionName, null);
		}
		objectConditions.put("$ANY", "$ANY");
		
		return deleteSql + insertSql.toString();	
	}

	private String genDefaultActionRule(Document resources, MsgCollector messageCollector) {
		
		// Writes $DEFAULT_ROLE action rules from the ActionConditionMatrix. Columns after the
		// first are condition names, and each cell is allowed or disallowed.
		NodeList actionConditionMatrix = XPathUtil.findNodeList(resources, securityDefaultSheet + SECURITY_ACTION_CONDITION_MATRIX);
		
		StringBuilder sql = new StringBuilder();
		// When the matrix is absent the result is empty text, so neither the delete nor the
		// trailing newline is written.
		if (actionConditionMatrix.getLength() < 1) {
			return "";
		}
		
		NodeList actionConditionTitleNode = actionConditionMatrix.item(0).getChildNodes();
		String[] actionConditionTitle = extractTitle(1, actionConditionTitleNode);
		
		// Deletes only the default role's action rules for this object. Role rules from the acl
		// sheet are replaced separately by genAdvanActionRule.
		sql.append(new StringBuilder()
				.append("DELETE FROM  " + TABLE_RULE_ACTION + "  WHERE ").append(property2Column("accessObjectId"))
				.append(" = ").append(getAccessObjIdSelectSql()).append("AND ")
				.append(property2Column(ROLE_ID)).append(" = ")
				.append(getRoleIdSelectSql("$DEFAULT_ROLE")).append(";")
				.append(LINE_BLOCKER)
				.toString());
		
		// Each pair of row and condition column gives one rule. For example, a row with actionId
		// save and cells ANY=allowed and isOwner=disallowed gives two rows: $ANY at the allow
		// level and isOwner at the deny level. Any other cell value is logged and stored as 100.
		for (int i = 0; i < actionConditionMatrix.getLength(); i++) {
			
			Node actionConditionNode = actionConditionMatrix.item(i);
			String actionId = XPathUtil.getChildNodeContent(actionConditionNode, ACTION_ID);
	
			for (int j = 0; j < actionConditionTitle.length; j++) {

				String accessRight = XPathUtil.getChildNodeContent(actionConditionNode, actionConditionTitle[j]);
				
				Map<String, String> colVal = new LinkedHashMap<String, String>();
				colVal.put(property2Column("id"), ORACLE_UUID);
				colVal.put(property2Column("revision"), REVISION);
				colVal.put(property2Column("entityVersion"), ENTITY_VERSION);
				colVal.put(property2Column("accessObjectId"), getAccessObjIdSelectSql());
				colVal.put(property2Column(ROLE_ID), getRoleIdSelectSql("$DEFAULT_ROLE"));
				colVal.put(property2Column(ACTION_ID), quote(actionId));
				// getConditionIdSelectSql turns a title of ANY into $ANY.
				colVal.put(property2Column(CONDITION_ID), getConditionIdSelectSql(actionConditionTitle[j], domainId));
				colVal.put(property2Column("domainId"), quote(domainId));

				colVal.put(property2Column("accessRight"), accessRightConvert(1,accessRight) + "");
				colVal.put(HUB_DOMAIN_ID, quote(domainId));
				colVal.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);
				
				InsertSqlModel model = new InsertSqlModel(colVal, TABLE_RULE_ACTION, null);
				
				sql.append(insertSqlBuilder.build(model));
				sql.append(LINE_BLOCKER);
				
			}		
		}
		
		sql.append(LINE_BLOCKER);
		
		return sql.toString();
		
	}
	
	private String genDefaultUiRule(Document resources, MsgCollector messageCollector) {
		
		StringBuilder sql = new StringBuilder("");
		
		// Writes $DEFAULT_ROLE UI rules from the UIConditionMatrix. Columns after componentId are
		// condition names.
		NodeList uiConditionMatrix = XPathUtil.findNodeList(resources, securityDefaultSheet + SECURITY_UI_CONDITION_MATRIX);
		
		if(uiConditionMatrix.getLength() < 1){
			return "";
		}
		
		NodeList uiConditionTitleNode = uiConditionMatrix.item(0).getChildNodes();
		String[] uiConditionTitle = extractTitle(1,uiConditionTitleNode);
		
		sql.append(new StringBuilder()
				.append("DELETE FROM " + TABLE_RULE_UI + " WHERE ").append(property2Column("accessObjectId"))
				.append(" = ").append(getAccessObjIdSelectSql()).append(" AND ")
				.append(property2Column(ROLE_ID)).append(" = ")
				.append(getRoleIdSelectSql("$DEFAULT_ROLE")).append(";")
				.append(LINE_BLOCKER)
				.toString());
		
		for (int i = 0; i < uiConditionMatrix.getLength(); i++) {
			Node node = uiConditionMatrix.item(i);
			
			for (int j = 0; j < uiConditionTitle.length; j++) {
				String accessRight = XPathUtil.getChildNodeContent(node, uiConditionTitle[j]);
				
				// An inherit cell produces no row for that component and condition.
				if("inherit".equals(accessRight)) {
					continue;
				}
				
				String uiId = XPathUtil.getChildNodeContent(node, COMPONENT_ID);
			
				Map<String, String> colVal = new LinkedHashMap<String, String>();
				colVal.put(property2Column("id"), ORACLE_UUID);
				colVal.put(property2Column("revision"), REVISION);
				colVal.put(property2Column("entityVersion"), ENTITY_VERSION);
				colVal.put(property2Column("accessObjectId"), getAccessObjIdSelectSql());
				colVal.put(property2Column(ROLE_ID), getRoleIdSelectSql("$DEFAULT_ROLE"));
				colVal.put(property2Column("uiId"), quote(uiId));
				colVal.put(property2Column(CONDITION_ID), getConditionIdSelectSql(uiConditionTitle[j], domainId));
				colVal.put(property2Column("domainId"), quote(domainId));

				// show and editable store the editable level; readonly and hidden store their own
				// levels.
				colVal.put(property2Column("accessRight"), accessRightConvert(2, accessRight) + "");
				colVal.put(HUB_DOMAIN_ID, quote(domainId));
				colVal.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);
				
				InsertSqlModel model = new InsertSqlModel(colVal, TABLE_RULE_UI, null);
				
				sql.append(insertSqlBuilder.build(model));
				sql.append(LINE_BLOCKER);		
			}
		}
		
		sql.append(LINE_BLOCKER);
		
		return sql.toString();
		
	}

	private String genDefaultDataRule(Document resources, MsgCollector messageCollector) {
		
		StringBuilder sql = new StringBuilder("");
		
		// Writes default data rules for $DEFAULT_GROUP as member type 2 from the
		// DataConditionMatrix. Every child of the first row is a condition title, index 0, so each
		// cell of a row becomes a rule.
		NodeList dataConditionMatrix = XPathUtil.findNodeList(resources, securityDefaultSheet + SECURITY_DATA_CONDITION_MATRIX);
		
		if(dataConditionMatrix.getLength() < 1){
			return "";
		}
		
		NodeList dataConditionTitleNode = dataConditionMatrix.item(0).getChildNodes();
		String[] dataConditionTitle = extractTitle(0, dataConditionTitleNode);
		
		// The delete removes only this object's rows whose member is the default group with member
		// type 2.
		sql.append(new StringBuilder()
				.append("DELETE FROM " + TABLE_MEMBER_RULE_DATA + " WHERE ").append(property2Column("accessObjectId"))
				.append(" = ").append(getAccessObjIdSelectSql())
				.append(" AND MEMBER_TYPE=2 AND ").append("MEMBER_ID = ")
				.append(getGroupIdSelectSql("$DEFAULT_GROUP")).append(";")
				.append(LINE_BLOCKER)
				.toString());
		
		for (int i = 0; i < dataConditionMatrix.getLength(); i++) {
			
			Node node = dataConditionMatrix.item(i);

			for (int j = 0; j < dataConditionTitle.length; j++) {
			
				String conditionId = dataConditionTitle[j];
			
				String accessRight = XPathUtil.getChildNodeContent(node, dataConditionTitle[j]);
				
				Map<String, String> colVal = new LinkedHashMap<String, String>();
				colVal.put(property2Column("id"), ORACLE_UUID);
				colVal.put(property2Column("revision"), REVISION);
				colVal.put(property2Column("entityVersion"), ENTITY_VERSION);
				colVal.put(property2Column("accessObjectId"), getAccessObjIdSelectSql());
				colVal.put(property2Column("memberId"), getGroupIdSelectSql("$DEFAULT_GROUP"));
				colVal.put(property2Column("memberType"), "2");
				colVal.put(property2Column(CONDITION_ID), getConditionIdSelectSql(conditionId, domainId));
				colVal.put(property2Column("domainId"), quote(domainId));

				// Type 4 maps deletable, editable, readonly and deny to the data levels; any other
				// value is stored as 100. expireDateTime is written as SQL NULL.
				colVal.put(property2Column("accessRight"), accessRightConvert(4,accessRight) + "");
				colVal.put(property2Column("expireDateTime"), "NULL");
				colVal.put(HUB_DOMAIN_ID, quote(domainId));
				colVal.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);
				
				InsertSqlModel insertSqlModel = new InsertSqlModel(colVal, TABLE_MEMBER_RULE_DATA, null);
				
				sql.append(insertSqlBuilder.build(insertSqlModel));
				sql.append(LINE_BLOCKER);	
			}
		}
		
		return sql.toString();
		
	}
	private String genAdvanActionRule(Document resources, MsgCollector messageCollector) {
		
		StringBuilder sql = new StringBuilder();
		
		// Writes role action rules from the acl sheet's ActionRule table. The first column is an
		// action id with an optional [condition] suffix, and the other columns are role names.
		NodeList actionRuleNodeList = XPathUtil.findNodeList(resources, securityAclSheet + SECURITY_ACTION_RULE);
		
		if (actionRuleNodeList.getLength() < 1) {
			return "";
		}
		
		NodeList firstActionRuleNode = actionRuleNodeList.item(0).getChildNodes();
		String[] actionRoleTitle = extractTitle(1, firstActionRuleNode);
		
		// One delete per role column clears that role's rules for this object before any insert. A
		// role that has no column in the table keeps its existing rows.
		for (int i = 0; i < actionRoleTitle.length; i++) {
			
			String deleteSql = new StringBuilder()
				.append("DELETE FROM " + TABLE_RULE_ACTION + " WHERE ").append(property2Column("accessObjectId"))
				.append(" = ").append(getAccessObjIdSelectSql()).append(" AND ")
				.append(property2Column(ROLE_ID)).append(" = ")
				.append(getRoleIdSelectSql(actionRoleTitle[i])).append(";")
				.toString();
			
			sql.append(deleteSql + LINE_BLOCKER);
		}
		
		for (int i = 0; i < actionRuleNodeList.getLength(); i++) {
			
			Node node = actionRuleNodeList.item(i);
			
			String elementId = XPathUtil.getChildNodeContent(node, ACTION_ID);
			
			// For example, approve[isOwner] yields condition isOwner and action approve, while
			// approve alone yields $ANY and approve.
			String conditionName = extractConditionByObjId(elementId);
			
			String actionId = extractObjectId(elementId);

			
			for (int j = 0; j < actionRoleTitle.length; j++) {
				
				Map<String, String> colVal = new LinkedHashMap<String, String>();
				
				String accessRight = XPathUtil.getChildNodeContent(node, actionRoleTitle[j]);
				
				// not-has cells produce no row. Every other cell value is stored with access right
				// 1 and is not passed through accessRightConvert.
				if(ACCESS_GRANT_NOT_HAS.equals(accessRight)){
					continue;
				}

				colVal.put(property2Column("id"), ORACLE_UUID);
				colVal.put(property2Column("revision"), REVISION);
				colVal.put(property2Column("entityVersion"), ENTITY_VERSION);
				colVal.put(property2Column("accessObjectId"), getAccessObjIdSelectSql());
				colVal.put(property2Column(ROLE_ID), getRoleIdSelectSql(actionRoleTitle[j]));
				colVal.put(property2Column(ACTION_ID), quote(actionId));
				colVal.put(property2Column(CONDITION_ID), getConditionIdSelectSql(conditionName, domainId));
				
				colVal.put(property2Column("domainId"), quote(domainId));
	      		colVal.put(property2Column("accessRight"), "1");
	      		colVal.put(HUB_DOMAIN_ID, quote(domainId));
				colVal.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);
				
				InsertSqlModel insertSqlModel = new InsertSqlModel(colVal,TABLE_RULE_ACTION, null);
				
				sql.append(insertSqlBuilder.build(insertSqlModel));
				sql.append(LINE_BLOCKER);
					
			}
		}		
		
		sql.append(LINE_BLOCKER);	
		
		return sql.toString();		
	}
	
	private String genAdvanUiRule(Document resources, MsgCollector messageCollector) {
		
		StringBuilder sql = new StringBuilder("");
		
		// Writes role UI rules from the UIRule table. componentId carries an optional [condition]
		// suffix, and every role cell is converted with the UI mapping; none is skipped.
		NodeList uiRuleNodeList = XPathUtil.findNodeList(resources, securityAclSheet + SECURITY_UI_RULE);
		
		if (uiRuleNodeList.getLength() < 1) {
			return "";
		}
		
		NodeList firstUiRuleNode = uiRuleNodeList.item(0).getChildNodes();
		String[] uiRoleTitle = extractTitle(1, firstUiRuleNode);
		
		for (int i = 0; i < uiRoleTitle.length; i++) {
			
			// One delete per role column, placed before all inserts, as in genAdvanActionRule.
			String deleteSql = new StringBuilder()
					.append("DELETE FROM " + TABLE_RULE_UI + " WHERE ").append(property2Column("accessObjectId"))
					.append(" = ").append(getAccessObjIdSelectSql()).append("AND ")
					.append(property2Column(ROLE_ID)).append(" = ")
					.append(getRoleIdSelectSql(uiRoleTitle[i])).append(";")
					.toString();
			
			sql.append(deleteSql + LINE_BLOCKER);
		}
		
		for (int i = 0; i < uiRuleNodeList.getLength(); i++) {
			 
			Node uiRuleNode = uiRuleNodeList.item(i);
			String componentId = XPathUtil.getChildNodeContent(uiRuleNode, COMPONENT_ID);
			
			// For example, header[isDraft] gives condition isDraft and ui id header.
			String conditionName = extractConditionByObjId(componentId);
			
			String uiId = extractObjectId(componentId);
		
			for (int j = 0; j < uiRoleTitle.length; j++) {
			
				String accessRight = XPathUtil.getChildNodeContent(uiRuleNode, uiRoleTitle[j]);
				Map<String, String> colVal = new LinkedHashMap<String, String>();
				
				colVal.put(property2Column("id"), ORACLE_UUID);
				colVal.put(property2Column("revision"), REVISION);
				colVal.put(property2Column("entityVersion"), ENTITY_VERSION);
				colVal.put(property2Column("accessObjectId"), getAccessObjIdSelectSql());
				colVal.put(property2Column(ROLE_ID), getRoleIdSelectSql(uiRoleTitle[j]));
				colVal.put(property2Column("uiId"), quote(uiId));
				colVal.put(property2Column(CONDITION_ID), getConditionIdSelectSql(conditionName, domainId));
				colVal.put(property2Column("domainId"), quote(domainId));
				// Values outside show, editable, readonly and hidden are logged and stored as 100.
				colVal.put(property2Column("accessRight"), accessRightConvert(2, accessRight) + "");
				colVal.put(HUB_DOMAIN_ID, quote(domainId));
				colVal.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);
				
				InsertSqlModel insertSqlModel = new InsertSqlModel(colVal, TABLE_RULE_UI, null);
				
				sql.append(insertSqlBuilder.build(insertSqlModel));

				sql.append(LINE_BLOCKER);
				
			}	
		}
		
		sql.append(LINE_BLOCKER);
		
		return sql.toString();
		
	}

	private String genAdvanFieldDenyRule(Document resources, MsgCollector messageCollector) {
		
		StringBuilder sql = new StringBuilder("");
		
		// Writes field-deny rules from FieldDenyRule. The first column is fieldId and the other
		// columns are role names; each role column's old rows for this object are deleted first.
		NodeList fieldDenyRuleNodeList = XPathUtil.findNodeList(resources, securityAclSheet + SECURITY_FIELD_DENY_RULE);
		
		if(fieldDenyRuleNodeList.getLength() < 1){
			return "";
		}
		
		NodeList firstFieldDenyRuleElement = fieldDenyRuleNodeList.item(0).getChildNodes();
		String[] fieldDenyTitle = extractTitle(1, firstFieldDenyRuleElement);
		
		for (int i = 0; i < fieldDenyTitle.length; i++) {
			
			String deleteSql = new StringBuilder()
				.append("DELETE FROM " + TABLE_RULE_FIELD_DENY + " WHERE ").append(property2Column("accessObjectId"))
				.append(" = ").append(getAccessObjIdSelectSql()).append(" AND ")
				.append(property2Column(ROLE_ID)).append(" = ")
				.append(getRoleIdSelectSql(fieldDenyTitle[i])).append(";")
				.toString();
			
			sql.append(deleteSql + LINE_BLOCKER);
		}
		
		
		
		for (int i = 0; i < fieldDenyRuleNodeList.getLength(); i++) {
			
			Node node = fieldDenyRuleNodeList.item(i);
			
			String fieldId = XPathUtil.getChildNodeContent(node, FIELD_ID);
			
			for (int j = 0; j < fieldDenyTitle.length; j++) {
				String accessRight = XPathUtil.getChildNodeContent(node, fieldDenyTitle[j]);
				
				// Only cells whose type-3 conversion equals the field-deny level produce a row,
				// and that row has no access right column.
				if(!(AccessRight.ENTITY_FIELD_DENY.getLevel() == accessRightConvert(3, accessRight))) {
					continue;
				}
				
				Map<String, String> colVal = new LinkedHashMap<String, String>();
				
				colVal.put(property2Column("id"), ORACLE_UUID);
				colVal.put(property2Column("revision"), REVISION);
				colVal.put(property2Column("entityVersion"), ENTITY_VERSION);
				colVal.put(property2Column("accessObjectId"), getAccessObjIdSelectSql());
				colVal.put(property2Column(ROLE_ID), getRoleIdSelectSql(fieldDenyTitle[j]));
				colVal.put(property2Column(FIELD_ID), quote(fieldId));
				colVal.put(property2Column("domainId"), quote(domainId));
				
				colVal.put(HUB_DOMAIN_ID, quote(domainId));
				colVal.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);
				
				InsertSqlModel insertSqlModel = new InsertSqlModel(colVal,TABLE_RULE_FIELD_DENY, null);
				
				sql.append(insertSqlBuilder.build(insertSqlModel));
				
				sql.append(LINE_BLOCKER);
					
			}
		}
		
		
		sql.append(LINE_BLOCKER);
		
		return sql.toString();
		
	}

	private String genAdvanDataRule(Document resources, MsgCollector messageCollector) {
		
		StringBuilder sql = new StringBuilder();
		
		// Writes group data rules from DataRule. The first column is a condition id and the others
		// are group names, stored as member type 2 at the type-4 data levels.
		NodeList dataRuleNodeList = XPathUtil.findNodeList(resources, securityAclSheet + SECURITY_DATA_RULE);
		
		if (dataRuleNodeList.getLength() < 1) {
			return "";
		}
		
		NodeList firstDataRuleElement = dataRuleNodeList.item(0).getChildNodes();
		String[] dataMembers = extractTitle(1, firstDataRuleElement);
		
		// One delete per group column, matching member type 2 and that group's id, before any
		// insert.
		for (int i = 0; i < dataMembers.length; i++) {
			
			String deleteSql = new StringBuilder()
					.append("DELETE FROM " + TABLE_MEMBER_RULE_DATA + " WHERE ").append(property2Column("accessObjectId"))
					.append(" = ").append(getAccessObjIdSelectSql()).append(" AND ")
					.append(property2Column("memberType")).append(" = 2 ").append("AND ")
					.append(property2Column("memberId")).append(" = ")
					.append(getGroupIdSelectSql(dataMembers[i])).append(";")
					.toString();
			
			sql.append(deleteSql + LINE_BLOCKER);
		}	

		for (int i = 0; i < dataRuleNodeList.getLength(); i++) {
			
			Node node = dataRuleNodeList.item(i);
			// The condition id is taken as written and passed by name to getConditionIdSelectSql,
			// where ANY becomes $ANY.
			String conditionId = XPathUtil.getChildNodeContent(node, CONDITION_ID);
			
			for (int j = 0; j < dataMembers.length; j++) {
				String accessRight = XPathUtil.getChildNodeContent(node, dataMembers[j]);
				
				Map<String, String> colVal = new LinkedHashMap<String, String>();
				
				colVal.put(property2Column("id"), ORACLE_UUID);
				colVal.put(property2Column("revision"), REVISION);
				colVal.put(property2Column("entityVersion"), ENTITY_VERSION);
				colVal.put(property2Column("accessObjectId"), getAccessObjIdSelectSql());
				colVal.put(property2Column("memberId"), getGroupIdSelectSql(dataMembers[j]));
				colVal.put(property2Column("memberType"), "2");
				colVal.put(property2Column(CONDITION_ID), getConditionIdSelectSql(conditionId, domainId));
				colVal.put(property2Column("domainId"), quote(domainId));
				// deletable, editable, readonly and deny map to data levels; anything else is
				// logged and stored as 100.
				colVal.put(property2Column("accessRight"), accessRightConvert(4, accessRight) + "");
				colVal.put(property2Column("expireDateTime"), "NULL");
				colVal.put(HUB_DOMAIN_ID, quote(domainId));
				colVal.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);

				InsertSqlModel insertSqlModel = new InsertSqlModel(colVal, TABLE_MEMBER_RULE_DATA, null);
				
				sql.append(insertSqlBuilder.build(insertSqlModel));

				sql.append(LINE_BLOCKER);
				
			}
		}
		
		return sql.toString();
		
	}
	
	/**
	 * 
	 * Generate condition SQL for system 
	 * 
	 * @return sql
	 */
	private String genSystemCondition(Document resources, MsgCollector messageCollector) {
		
		// Builds insert-and-update pairs for every system condition, keyed by name and domain.
		// expression and description go through escapeSql, customClass is only quoted, and isSys
		// is written as 0.
		NodeList sysConditionNodelist = XPathUtil.findNodeList(resources, SYSTEM_CONDITION_ELEMENTS);
		StringBuilder insertSql = new StringBuilder();
		StringBuilder updateSql = new StringBuilder();
		
		for (int i = 0; i < sysConditionNodelist.getLength(); i++) {
			
			Node sysConditionNode = sysConditionNodelist.item(i);
			List<String> restrictions = new ArrayList<String>();
			
			String conditionId = XPathUtil.getChildNodeContent(sysConditionNode, CONDITION_ID);
			String expression = XPathUtil.getChildNodeContent(sysConditionNode, EXPRESSION);
			String customClass  = XPathUtil.getChildNodeContent(sysConditionNode, CUSTOMCLASS);
			String description = XPathUtil.getChildNodeContent(sysConditionNode, DESCRIPTION);
			
			Map<String, String> colVal = new LinkedHashMap<String, String>();
			colVal.put(property2Column("id"), ORACLE_UUID);
			colVal.put(property2Column("revision"), REVISION);
			colVal.put(property2Column("entityVersion"), ENTITY_VERSION);
			colVal.put(property2Column("name"), quote(conditionId));
			colVal.put(property2Column("expression"), quote(StringEscapeUtils.escapeSql(expression)));
			colVal.put(property2Column("customizeClass"), quote(customClass));
			colVal.put(property2Column("descn"), quote(StringEscapeUtils.escapeSql(description)));
			colVal.put(property2Column("domainId"), quote(domainId));
			colVal.put(property2Column("createUser"), quote(SYS_USER));
			colVal.put(property2Column("createUserName"), quote(SYS_USER));
			colVal.put(property2Column("createdOn"), ORACLE_SYSDATE);
			colVal.put(property2Column("isSys"), "0");
			colVal.put(property2Column("refNo"), quote(conditionId));
			colVal.put(property2Column("isLatest"), "1");
			
			colVal.put(HUB_DOMAIN_ID, quote(domainId));
			colVal.put(IS_FOR_REFERENCE, DEFAULT_VAL_IS_FOR_REFERENCE);
			
			restrictions.add(property2Column("name") + " = " + quote(conditionId));
			restrictions.add(property2Column("domainId") + " = " + quote(domainId));
			restrictions.add(DEFAULT_RES_IS_LATEST);
			
			InsertSqlModel insertSqlModel = new InsertSqlModel(colVal,
					TABLE_CONDITION, restrictions);
			
			insertSql.append(insertSqlBuilder.build(insertSqlModel));
			insertSql.append(LINE_BLOCKER);
			
			colVal.remove(property2Column("id"));
			colVal.remove(property2Column("createUser"));
			colVal.remove(property2Column("createUserName"));
			colVal.remove(property2Column("createdOn"));
			// Unlike the roles and groups update, the condition update also drops isLatest.
			colVal.remove(property2Column("isLatest"));
			colVal.remove(HUB_DOMAIN_ID);
			colVal.remove(IS_FOR_REFERENCE);
			
			colVal.put(property2Column("revision"), "REVISION+1");
			colVal.put(property2Column("updateUser"), quote(SYS_USER));
			colVal.put(property2Column("updateUserName"), quote(SYS_USER));
			colVal.put(property2Column("updatedOn"), ORACLE_SYSDATE);
			
			// The where clause writes the NAME and DOMAIN_ID column names directly instead of
			// using property2Column.
			String whereClause = new StringBuilder()
					.append(" ID = (SELECT ID FROM " + TABLE_CONDITION + " WHERE NAME = ").append(quote(conditionId))
					.append(" AND ").append("DOMAIN_ID = ").append(quote(domainId))
					.append(" AND ").append(DEFAULT_RES_IS_LATEST)
					.append(")")
					.toString();
			
			updateSql.append(constructUpdateSql(TABLE_CONDITION, colVal, whereClause));
			updateSql.append(LINE_BLOCKER);
		}
		
		return insertSql.toString() + updateSql.toString();
	}
	
	/**
	 * Wraps a value in single quotes and adds no escaping. A null value gives 'null'.
	 */
	private String quote(String value) {
		return "'" + value + "'";
	}
	
	/*
	 * Convert Access Right to DB Value
	 * */
	private int accessRightConvert(int type, String accessRight) {
		
		// Maps a sheet cell to its stored level for a table type: 1 for actions, 2 for UI, 3 for
		// field deny, 4 for data. An unknown value or type logs a warning and returns 100, which
		// most callers store as it is. For example, type 3 with readonly falls through and returns
		// the data-readonly level.
		switch(type){
		//ACTION Access Rights convert
		case 1:
			if(ACCESS_ALLOWED.equals(accessRight)){
				return  AccessRight.ACTION_ALLOW.getLevel();
			}
			else if(ACCESS_DISALLOWED.equals(accessRight)){
				return  AccessRight.ACTION_DENY.getLevel();
			}
			else{
				LOGGER.warn("", "Invalid ACTION access right definition : " + accessRight);
				return 100;
			}
		//UI Access Rights convert	
		case 2: 
			if(ACCESS_SHOW.equals(accessRight) || ACCESS_EDITABLE.equals(accessRight)){
				return  AccessRight.UI_EDITABLE.getLevel();
			}
			else if(ACCESS_READONLY.equals(accessRight)){
				return  AccessRight.UI_READONLY.getLevel();
			}
			else if(ACCESS_HIDDEN.equals(accessRight)){
				return  AccessRight.UI_HIDDEN.getLevel();
			}
			else{
				LOGGER.warn("", "Invalid UI access right definition : " + accessRight);
				return 100;
			}
			
		case 3:
			//FIELD_DENYT Rights convert
			if (ACCESS_DENY.equals(accessRight)) {

				return AccessRight.ENTITY_FIELD_DENY.getLevel();
			}
			// otherwise falls through to the data rights below
		case 4:    
			// ENTITY DATA Access Rights convert
			if (ACCESS_DELETABLE.equals(accessRight)) {

				return AccessRight.DATA_DELETABLE.getLevel();
			} else if (ACCESS_EDITABLE.equals(accessRight)) {

				return AccessRight.DATA_EDITABLE.getLevel();
			} else if (ACCESS_READONLY.equals(accessRight)) {

				return AccessRight.DATA_READONLY.getLevel();
			} else if (ACCESS_DENY.equals(accessRight)) {

				return AccessRight.DATA_DENY.getLevel();
			} else {
				LOGGER.warn("", "Invalid FIELD DENY access right definition : "
						+ accessRight);
				return 100;
			}

		default:
			LOGGER.warn("", "Invalid access type definition : " + type);
			return 100;
		}
		
	}
	
	/**
	 * Converts a property name to a column name with CharacterUtil, then upper-cases it with
	 * Locale.ROOT so the result does not depend on the default locale; under a Turkish default
	 * locale, i would otherwise become a dotted capital İ.
	 */
	private String property2Column(String property){
	   return CharacterUtil.separateWordsByCapitalLetterWithUnderscore(property).toUpperCase(Locale.ROOT);
	}
	
	/**
	 * Returns the node names of the children from beginColumnIdx on. For example, children
	 * actionId, ANY, isOwner with index 1 give [ANY, isOwner]. With fewer children than the index,
	 * the array size is negative and NegativeArraySizeException is thrown.
	 */
	private String[] extractTitle(int beginColumnIdx, NodeList nodeList){
		String[] title = new String[nodeList.getLength() - beginColumnIdx];
		for (int i = 0; i < nodeList.getLength() - beginColumnIdx; i++) {
			Node node = nodeList.item(i + beginColumnIdx);
			title[i] = node.getNodeName();	
		}
		return title;
	}
	
	/**
	 * Returns the text between the first [ and the next ], or $ANY when either bracket is missing.
	 * For example, submit[isDraft] gives isDraft and submit gives $ANY.
	 */
	private String extractConditionByObjId(String objectId) {
		
		if(StringUtils.contains(objectId, "[") && StringUtils.contains(objectId, "]")) {
			
			return StringUtils.substringBetween(objectId, "[", "]");
		}
		
		return "$ANY";
	}
	
	/**
	 * Removes the bracketed condition and keeps the rest. For example, submit[isDraft] gives
	 * submit, submit stays submit, and a[c]b gives ab.
	 */
	private String extractObjectId(String objectId) {
		
		String objId = objectId;
		if(StringUtils.contains(objId, "[") && StringUtils.contains(objId, "]")) {
			
			String conditionId = StringUtils.substringBetween(objId, "[", "]");
			
			objId = StringUtils.replace(objId, "[" + conditionId + "]", "");
		}
		
        return objId;
	}
	
	/**
	 * Reads all four current-object fields. For example, objectId order, type form, version 2 and
	 * domain D give (SELECT ID FROM CNT_ACCESS_OBJECT WHERE OBJECT_ID = 'order' AND OBJECT_TYPE =
	 * 'form' AND OBJECT_VERSION = 2 AND DOMAIN_ID = 'D' AND IS_LATEST = 1).
	 */
	private String getAccessObjIdSelectSql() {
		
		//SQL to find the UUID of AccessObject by Obj Ele Id and Obj Type;
		String format = "(SELECT ID FROM " +TABLE_ACCESS_OBJECT+" WHERE OBJECT_ID = '%1$s' AND OBJECT_TYPE = '%2$s' AND OBJECT_VERSION = %3$s AND DOMAIN_ID = '%4$s' AND IS_LATEST = 1)";
		return String.format(format,objectId,objectType,objectVersion,domainId);
	}

	/**
	 * Matrix titles come from element names, and XML names cannot begin with $, so a title of ANY
	 * is mapped to the stored name $ANY. The domainId parameter shadows the field, and every
	 * caller here passes the field.
	 */
	private String getConditionIdSelectSql(String name, String domainId) {
	
       	String format = "(SELECT ID FROM " +TABLE_CONDITION+" WHERE NAME = '%1$s' AND DOMAIN_ID = '%2$s' AND IS_LATEST = 1)";
      			
      	return String.format(format, "ANY".equals(name) ? "$ANY" : name, domainId);
	}
	
	/**
	 * The name goes through NameSwapSpace.swap before matching, the same step the validators
	 * apply, so generation and validation look up the same role name.
	 */
	private String getRoleIdSelectSql(String name) {
		
		//SQL to find the UUID of Role by Name;
		String format = "(SELECT ID FROM " + TABLE_ROLE + " WHERE NAME = '%1$s' AND DOMAIN_ID = '%2$s' AND IS_LATEST = 1)";
		return String.format(format, NameSwapSpace.getInstance().swap(name), domainId);
	}
	
	/**
	 * Groups use the same swap as roles, so the DataRule group columns resolve to the names
	 * validateDataRule checked.
	 */
	private String getGroupIdSelectSql(String name) {
		
		//SQL to find the UUID of Group by Group Name;
		String format = "(SELECT ID FROM " + TABLE_GROUP + " WHERE NAME = '%1$s' AND DOMAIN_ID = '%2$s' AND IS_LATEST = 1)";
		return String.format(format, NameSwapSpace.getInstance().swap(name), domainId);
	}	
	
	private void writeSqlToTargetFile(String sql, String fileName, boolean overwrite, MsgCollector messageCollector) {
		
		try {
			// TARGET_PATH is relative to the working directory. A directory that cannot be
			// created, or a write failure, is logged and reported, and does not stop generation.
			File targetDir = new File(TARGET_PATH);
			if (!targetDir.exists() && !new File(TARGET_PATH).mkdirs()) {
				LOGGER.error("", "Folder " + TARGET_PATH + " can not be created!");
				messageCollector.error("Folder " + TARGET_PATH + " can not be created!");
				return;
			}
			// fileName is appended directly to TARGET_PATH, whose trailing slash separates the
			// two. overwrite is passed unchanged to TargetWriter.
			File targetSqlFile = new File(TARGET_PATH + fileName);
			TargetWriter.write(targetSqlFile, sql, overwrite);
		} catch (IOException e) {
			LOGGER.error("", "Fail to write target file" + e);
			messageCollector.error("Fail to write target file " + e);
		}
	}
}
