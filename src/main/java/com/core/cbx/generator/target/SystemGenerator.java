/*
 * Turns the system sheets of an XML resource document into SQL scripts and checks those sheets for
 * errors. process runs in a fixed order: it reads the domain id and the label collector, sets the
 * insert SQL builder, writes the navigation script, sets the action class builder, then writes the
 * audit template script and the sequence script. Each step selects nodes by XPath, maps column
 * names to SQL literals, hands them to InsertSqlBuilder and writes the result under output/sql/.
 * The domainId, labelCollector and insertSqlBuilder fields are shared by the generator methods, so
 * they must be set before those methods run. validate stands apart: it only reports problems
 * through the MsgCollector and writes nothing.
 */
package com.core.cbx.generator.target;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.common.util.IOUtil;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.generator.Configuration;
import com.core.cbx.generator.ErrorMsg;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.GeneratorConstants;
import com.core.cbx.generator.Position;
import com.core.cbx.generator.helper.EntityHelper;
import com.core.cbx.generator.util.ActionClassBuilder;
import com.core.cbx.generator.util.ActionClassModel;
import com.core.cbx.generator.util.InsertSqlBuilder;
import com.core.cbx.generator.util.InsertSqlModel;
import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.TargetWriter;
import com.core.cbx.generator.util.XPathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This generator is for generate navigation, audit template and sequence related resources.
 */
public class SystemGenerator implements Generator {

	/**
	 * Receives XPath, IO and data lookup failures that the methods catch and log instead of
	 * reporting to the MsgCollector.
	 */
	private static final CNTLogger logger = LogFactory
			.getLogger(SystemGenerator.class);
	/**
	 * Appended to each navigation sub-sheet path so the query returns every element child of that
	 * sheet's elements node.
	 */
	private static final String MAIN_NAVI_EXPRESSION_SUFFIX =
			"/elements/*";
	/**
	 * Root of the navigation sheet; the NaviModule, NaviEntry and NaviDefault paths are built on
	 * it, both in validate and in generateNavi.
	 */
	private static final String MAIN_NAVI_EXPRESSION_PREFIX =
			"./resource/system"
			+ "/sheet" + "[@id='navi']";
	/**
	 * validate and genAuditTemplateStrFromXml both append /Action/elements/element to this path,
	 * so they see the same set of Action elements.
	 */
	private static final String MAIN_AUDIT_TEMPLATE_EXPRESSION_PREFIX =
			"./resource/system" + "/sheet" + "[@id='auditTemplate']";
	/**
	 * Each node this matches is one sequence definition, whose children are read by the SeqDef
	 * field-name constants below.
	 */
	private static final String SEQ_DEF_EXPRESSION =
			"./resource/system"
					+ "/sheet" + "[@id='seqDef']/SeqDef/elements/*";
	/**
	 * Relative directory, so it resolves against the working directory; file names are appended
	 * directly, which is why it must end with a slash.
	 */
	private static final String TARGET_FILE = "output/sql/";
	/**
	 * Navigation script, written with overwrite set to true so each run replaces it.
	 */
	private static final String TARGET_FILE_NAME = "init_navi_data.sql";
	private static final String CREATE_SEQUENCE_FILE = "create_sequence.sql";
	/**
	 * Receives the insert-if-missing and update statements that genSequenceDml builds for every
	 * sequence definition.
	 */
	private static final String UPDATE_SEQUENCE_FILE = "update_sequence.sql";
	private static final String AUDIT_SQL_FILE_NAME = "audit_template.sql";

	/**
	 * Table names passed to InsertSqlBuilder; the CNT_NAVI_DEFAULT name is also used in a
	 * hand-written DELETE in generateNavi.
	 */
	private static final String NAVI_MODULE_TABLE = "cnt_navi_module";
	private static final String NAVI_ENTRY_TABLE = "cnt_navi_entry";
	private static final String NAVI_DEFAULT_TABLE = "CNT_NAVI_DEFAULT";
	/**
	 * Label properties file, loaded and stored back by genAuditTemplateStrFromXml from the i18n
	 * folder that getLabelFile resolves.
	 */
	private static final String LABEL_FILE_NAME =
			"ActionLabelResources.properties";
	/**
	 * Child element names of a SeqDef node, read through XPathUtil.getChildNodeContent in both
	 * validate and genSequenceSql.
	 */
	private static final String SEQ_ID = "seqId";
	private static final String START_WITH = "startWith";
	private static final String MAX_VALUE = "maxValue";
	private static final String INCREMENT_BY = "incrementBy";
	private static final String CYCLE = "cycle";
	private static final String CACHE_SIZE = "cacheSize";
	/**
	 * Prefix that overrideSysAction puts before the capitalised action id to probe for a common
	 * action class.
	 */
	private static final String COMMON_BASIC_ACTION_PACK_PREFIX =
			"com.core.cbx.action.";
	/**
	 * Child element holding an action's id; it is also the key of the audit template map, so it
	 * decides which Action elements count as duplicates.
	 */
	private static final String ACTION_ID = "actionId";
	/**
	 * validate skips the uniqueness check for any Action whose position text contains this marker.
	 */
	private static final String AUDIT_TEMPLATE_EXTEND = "auditTemplate_extend";
	private static final String DESCRIPTION = "description";
	private static final String CLASS_NAME = "className";
	private static final String ACCESS_OBJECT_TYPE = "accessObjectType";
	private static final String ACCESS_OBJECT = "accessObject";
	private static final String AUDIT_TEMPLATE_ID = "auditTemplateId";
	private static final String AUDIT_EXTRA_VALUE = "auditExtraValue";
	private static final String AUDIT_CUSTOMIZED_HANDLER =
			"auditCustomizedHandler";
	
	/**
	 * These names are compared case-insensitively against child element names after they are
	 * converted from camel case to underscore form; type and region are matched only for
	 * NaviDefault nodes.
	 */
	private static final String ATTR_LABEL = "label";
	private static final String ATTR_ID = "id";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_REGION = "region";

    /**
     * Used both as the converted child name to match and as the column that receives the dashboard
     * label key.
     */
    private static final String ATTR_DASHBOARD_LABEL = "dashboard_Label";
    /**
     * Oracle expression, inserted without quotes, so the database itself generates a lowercase
     * GUID as the ID of each navigation entry row.
     */
    private static final String ORACLE_UUID = "LOWER(SYS_GUID())";
    
    
	/**
	 * Null until process sets it; every SQL-building method dereferences it, so they cannot run
	 * before process.
	 */
	private InsertSqlBuilder insertSqlBuilder;

	/**
	 * Set in process after generateNavi has run; only the action-class helpers (overrideSysAction,
	 * genActionForCust) use it.
	 */
	private ActionClassBuilder actionClassBuilder;

	/**
	 * Taken from the context map in process; the navigation methods ask it for label keys and
	 * record default label text under those keys.
	 */
	private LabelCollector labelCollector;
	/**
	 * Scopes every generated DELETE, INSERT and UPDATE to one domain; set in process and read
	 * again in generateNavi.
	 */
	private String domainId;

	public void execute() {
	}

	/**
	 * The order matters: insertSqlBuilder must be set before generateNavi, and generateNavi writes
	 * the navigation labels into the collector after it has been switched to the system module.
	 */
	@Override
	public void process(Document resources, MsgCollector messageCollector,
			Map<String, Object> context) {
		// Read first because every generated statement embeds it.
		domainId = EntityHelper.getDomainId(resources);
		// If the context has no collector, this cast yields null and the switchModule call below
		// throws a NullPointerException.
		labelCollector = (LabelCollector) context.get(GeneratorConstants.PARAM_LABEL_COLLECTOR);
		// Switches the collector to the system module so the label keys created by the navigation
		// methods are filed under that module.
		labelCollector.switchModule(GeneratorConstants.MODULE_SYSTEM);
		setInsertSqlBuilder(InsertSqlBuilder.getInstance());
		this.generateNavi(resources, messageCollector);
		this.setActionClassBuilder(ActionClassBuilder.getInstance());
		// Runs after the action class builder is set, although the audit path reaches only
		// insertSqlBuilder.
		this.generateAuditTemplate(resources, messageCollector);
		this.generateSequenceSql(resources, messageCollector);
	}

	/**
	 * Runs three separate checks (Action ids, sequence definitions, navigation entries) and
	 * reports every problem it finds instead of stopping at the first one.
	 */
	@Override
	public void validate(Document resources, MsgCollector messageCollector) {

		XPathFactory xFactory = XPathFactory.newInstance();
		XPath xpath = xFactory.newXPath();
		// validate that actionIds are unique, skipping auditTemplate_extend entries
		Map<String, String> map = new HashMap<>();

		// Same node set that genAuditTemplateStrFromXml turns into audit configurations, so a
		// duplicate found here would otherwise collapse into one configuration there.
		NodeList elementList =
				getNodeListByXPath(xpath, resources,
						MAIN_AUDIT_TEMPLATE_EXPRESSION_PREFIX + "/Action"
								+ "/elements/element");

		for (int j = 0; j < elementList.getLength(); j++) {
			final Node actionElement = elementList.item(j);
			// Every Action element is expected to carry a position attribute; the empty check
			// below covers only an attribute that is present with an empty value.
			String positionStr =
					actionElement.getAttributes().getNamedItem("position")
							.getNodeValue();
			if (StringUtils.isEmpty(positionStr)) {
				messageCollector
						.log("Cannot found the attribute - \"position\" of Action element.");
			}
			else {
				// The position has the form "excel,worksheet,cellRef". StringUtils.split drops
				// empty tokens, so "book,,A1" yields two parts and is reported as invalid.
				String[] positions = StringUtils.split(positionStr, ",");
				if (positions.length < 3) {
					messageCollector
							.log("Attribute - \"position\" of Action element is invalid.");
				}
				else {
					// These three parts locate the source cell that is attached to each error
					// message.
					String excel = positionStr.split(",")[0];
					String worksheet = positionStr.split(",")[1];
					String cellRef = positionStr.split(",")[2];
					Position position = new Position(excel, worksheet, cellRef);

					final NodeList childNodeList = actionElement.getChildNodes();

					for (int childNodeListIdx = 0; childNodeListIdx < childNodeList
							.getLength(); childNodeListIdx++) {
						final Node childNode = childNodeList.item(childNodeListIdx);
						// Only actionId children are checked, and entries from an extending sheet
						// are exempt, so they may repeat an id that is already defined.
						if (StringUtils.equals(childNode.getNodeName(), ACTION_ID)
								&& !StringUtils.contains(positionStr, AUDIT_TEMPLATE_EXTEND)) {
							// The id is capitalised here and trimmed when stored, so "approve "
							// and "Approve" both become the key "Approve" and the second one is
							// reported.
							String actionId =
									StringUtils.capitalize(childNode.getFirstChild().getNodeValue()); 

							if (!map.containsKey(actionId.trim())) {
								map.put(actionId.trim(), actionId.trim());
							}
							else {
								// The message quotes the raw text content, not the normalised key.
								String msg = "Action: " + "\"" + childNode.getTextContent()
										+ "\" " + "is not unique.";
								messageCollector.error(new ErrorMsg(position, msg));
							}
						}
					}
				}
			}

		}

		// validate seq id.
		NodeList seqDefElements = XPathUtil.findNodeList(resources, SEQ_DEF_EXPRESSION);
		// Records the seq ids already seen; a repeat is reported at the position of its later
		// occurrence.
		List<String> seqIdList = new ArrayList<String>();
		for (int i = 0; i < seqDefElements.getLength(); i++) {
			final Node seqDef = seqDefElements.item(i);
			// Each SeqDef is expected to have a position attribute, and its value must have at
			// least three comma-separated parts for the Position built below.
			String positionStr = seqDef.getAttributes().getNamedItem("position").getNodeValue();
			if (StringUtils.isEmpty(positionStr)) {
				messageCollector
				.log("Cannot found the attribute - \"position\" of Action element.");
			}
			else {
				// Read before the blank check, so a blank id is also added to the list, and a
				// second blank id is reported as not unique as well as blank.
				final String seqId = XPathUtil.getChildNodeContent(seqDef, SEQ_ID);
				Position position = new Position(positionStr.split(",")[0], positionStr.split(",")[1],
						positionStr.split(",")[2]);
				if (!seqIdList.contains(seqId)) {
					seqIdList.add(seqId);
				}
				else {
					messageCollector
					.error(new ErrorMsg(position, "The seqId " + seqId + " is not unique!"));
				}

				Connection conn = null;
				try {
					// The connection is opened inside the try block so that a DataException is
					// reported at this definition's position; the finally block closes it even
					// when continue is taken.
					conn = DaoFactory.getInstance().getConnection();
					// continue skips the length and cycle checks for this definition, but the
					// finally block still runs.
					if (StringUtils.isBlank(seqId)) {
						messageCollector.error(new ErrorMsg(position,
								"The seqId can't not be null!"));
						continue;
					}
					// The seq id may be no longer than the database's maximum table name length;
					// with a limit of 30, a 31-character id is rejected.
					if (seqId.length() > DaoFactory.getInstance().getMaxTableNameLength()) {
						messageCollector.error(new ErrorMsg(position, "The length of seqId should less than "
								+ DaoFactory.getInstance().getMaxTableNameLength()));
						continue;
					}
					//validate cycle
					String cycle = XPathUtil.getChildNodeContent(seqDef, CYCLE);
					// The match ignores case, so "m" and "all" pass while "Q" is reported.
					if (StringUtils.isNotBlank(cycle) == false
							|| StringUtils.equalsIgnoreCase(cycle, "D") 
							|| StringUtils.equalsIgnoreCase(cycle, "M")
							|| StringUtils.equalsIgnoreCase(cycle, "W")
							|| StringUtils.equalsIgnoreCase(cycle, "Y")
							|| StringUtils.equalsIgnoreCase(cycle, "ALL")) {
						// blank or a known cycle is valid
					} else {
						messageCollector.error(new ErrorMsg(position, "The value of cycle is invalid."));
					}

				} catch (DataException e) {
					// Raised by getConnection or by the lookup of the maximum name length.
					messageCollector.error(new ErrorMsg(position, "Failed to connect to db and get the mapper."));
				} catch (RuntimeException e) {
					// Runtime failures are reported against this definition so the loop can go on
					// to the next sequence definition.
					messageCollector.error(new ErrorMsg(position, "Runtime Exception: " + e.getMessage()));
				} finally {
					DBUtility.close(conn);
				}
			}
		}
		
        // Validate NaviEntry - Group Node should not be default
		NodeList naviEntries =
	                getNodeListByXPath(xpath, resources, MAIN_NAVI_EXPRESSION_PREFIX
	                        + "/NaviEntry/elements/*");
		// An entry whose isDefault is "true" and whose type is "EntryGroup" is rejected; both
		// comparisons ignore case.
		for (int idx = 0; idx < naviEntries.getLength(); idx++) {
		    final Node naviNode = naviEntries.item(idx);
		    // Each NaviEntry needs a position attribute with at least three comma-separated parts
		    // for the Position built below.
		    String positionStr =
		            naviNode.getAttributes().getNamedItem("position")
		                    .getNodeValue();
		    if (StringUtils.isEmpty(positionStr)) {
		        messageCollector
		                .log("Cannot found the attribute - \"position\" of NaviEntry element.");
		    } else {
		        Position position =
		                new Position(positionStr.split(",")[0],
		                        positionStr.split(",")[1], positionStr.split(",")[2]);
		        final String isDefault = XPathUtil.getChildNodeContent(naviNode, "isDefault");
		        final String nodeType = XPathUtil.getChildNodeContent(naviNode, "type");
		        if (StringUtils.equalsIgnoreCase("TRUE", isDefault)
		                && StringUtils.equalsIgnoreCase(nodeType, "EntryGroup")) {
                    messageCollector.error(new ErrorMsg(position, "EntryGroup cannot be set default"));
		        }
		    }
		}

	}

	/**
	 * Reads every SeqDef node, appends its SQL to the DML buffer, then wraps the lines and writes
	 * each buffer that holds text to its own file. An IO failure is reported as an error; a
	 * runtime failure is only logged as a message.
	 */
	private void generateSequenceSql(Document resources, MsgCollector messageCollector) {
		StringBuffer genSeqDDLBuffer = new StringBuffer();
		StringBuffer genSeqDMLBuffer = new StringBuffer();

		NodeList seqDefElements = XPathUtil.findNodeList(resources, SEQ_DEF_EXPRESSION);
		try {
			for (int i = 0; i < seqDefElements.getLength(); i++) {
				final Node seqDef = seqDefElements.item(i);

				final String seqId = XPathUtil.getChildNodeContent(seqDef, SEQ_ID);
				String startWith = XPathUtil.getChildNodeContent(seqDef, START_WITH);
				String incrementBy = XPathUtil.getChildNodeContent(seqDef, INCREMENT_BY);
				String cacheSize = XPathUtil.getChildNodeContent(seqDef, CACHE_SIZE);
				String maxValue = XPathUtil.getChildNodeContent(seqDef, MAX_VALUE);
				String cycle = XPathUtil.getChildNodeContent(seqDef, CYCLE);

				// A cycle without a max value gets an upper bound of 999999, so the UPDATE never
				// writes MAX_VALUE = null for a cycling sequence; a sequence with neither writes
				// MAX_VALUE = NULL.
				if (StringUtils.isBlank(maxValue) && StringUtils.isNotBlank(cycle)) {
					maxValue = "999999";
				}

				// The returned string is ignored because genSequenceDml appends directly to the
				// buffer passed in.
				genSequenceDml(genSeqDMLBuffer, seqId, startWith, maxValue, incrementBy, cycle, cacheSize);

			}

			final Configuration configuration = Configuration.getConfiguration();
			// NumberUtils.toInt falls back to the default when the setting is missing or not
			// numeric.
			int lineLength = NumberUtils.toInt(configuration.get(GeneratorConstants.TARGET_LINE_LENGTH),
					GeneratorConstants.DEFAULT_SQL_LINE_LENGTH);
			if (genSeqDDLBuffer.length() > 0) {
				// Passes the comma as the break character and the configured line length to
				// CharacterUtil.wrapLine.
				String wrappedSql =
						CharacterUtil.wrapLine(genSeqDDLBuffer.toString(), ",", lineLength);
				// An UnsupportedEncodingException from getBytes is an IOException, so it is caught
				// and reported below.
				IOUtil.writeBytesToFile(wrappedSql.getBytes("UTF-8"), TARGET_FILE
						+ CREATE_SEQUENCE_FILE, true);
			}
			if (genSeqDMLBuffer.length() > 0) {
				String wrappedSql =
						CharacterUtil.wrapLine(genSeqDMLBuffer.toString(), ",", lineLength);
				IOUtil.writeBytesToFile(wrappedSql.getBytes("UTF-8"), TARGET_FILE
						+ UPDATE_SEQUENCE_FILE, true);
			}
		} catch (IOException e) {
			messageCollector.error("IO Exception: " + e.getMessage());
		} catch (RuntimeException e) {
			// Logged rather than raised as an error, so process still goes on after this step.
			messageCollector.log("Runtime Exception: " + e.getMessage());
		}

	}

	/**
	 * Builds a fresh XPath for the audit sheet and hands the work to genAuditTemplateStrFromXml.
	 */
	public void generateAuditTemplate(Document resources,
			MsgCollector messageCollector) {
		XPathFactory xFactory = XPathFactory.newInstance();
		XPath xpath = xFactory.newXPath();
		String expression =
				MAIN_AUDIT_TEMPLATE_EXPRESSION_PREFIX + "/*";
		genAuditTemplateStrFromXml(expression, xpath, resources, messageCollector);
	}

	/**
	 * True only when the map holds a non-null value for the id; a key mapped to null counts as
	 * missing.
	 */
	private boolean isSysAction(Map<String, AuditTemplateObject> sysActions,
			String actionId) {
		if (null != sysActions.get(actionId)) {
			return true;
		}
		return false;
	}

	/**
	 * Loads the label properties, builds one delete-and-insert block per distinct action id,
	 * writes audit_template.sql, then stores the properties back to the same file. A failure to
	 * load is only logged, and processing continues with whatever was loaded.
	 */
	private void genAuditTemplateStrFromXml(String expression, XPath xpath,
			Document resources, MsgCollector messageCollector) {
		String domainPackage = EntityHelper.getDomainPackageName(resources);

		// getLabelFile also creates the i18n folder if it does not exist yet.
		File labelFile = getLabelFile();
		Properties labelSource = new Properties();
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = new FileInputStream(labelFile);
			labelSource.load(inputStream);
		}
		catch (IOException e) {
			messageCollector.log("Reading properties file error: " + e);
		}
		finally {
			IOUtils.closeQuietly(inputStream);
		}
		NodeList actionElemList =
				getNodeListByXPath(xpath, resources,
						MAIN_AUDIT_TEMPLATE_EXPRESSION_PREFIX + "/Action"
								+ "/elements/element");
		// Keyed by action id; because this is a HashMap, the blocks in the script come out in hash
		// order, not in document order.
		Map<String, AuditTemplateObject> auditTemplates =
				new HashMap<String, AuditTemplateObject>();
		extractAuditTemplateObjs(actionElemList, auditTemplates);
		StringBuilder auditTemplateSql = new StringBuilder();
		for (AuditTemplateObject auditTemplate : auditTemplates.values()) {

			// For domain package "cbx" and action id "save" this gives
			// "com.core.cbx.action.actionContext.SaveAction"; for package "demo" and access object
			// "Order" it gives "com.core.demo.order.action.actionContext.SaveAction".
			String actionClass =
					getActionPackagePath(domainPackage,
							auditTemplate.getAccessObject())
							+ "action.actionContext."
							+ StringUtils.capitalize(auditTemplate.getActionId()) + "Action";
			auditTemplateSql.append(this.genAuditConfig(this.domainId, auditTemplate, actionClass));

		}

		// Overwrite is true, so the file holds only this run's audit configurations.
		writeSqlToTargetFile(auditTemplateSql.toString(), AUDIT_SQL_FILE_NAME, true, messageCollector);

		try {
			outputStream = new FileOutputStream(labelFile);
			labelSource.store(outputStream, null);
		}
		catch (IOException e) {
			messageCollector.log("Exception: " + e);
		}
		finally {
			IOUtils.closeQuietly(outputStream);
		}
	}

	/**
	 * Returns DELETE statements for this domain and action, one CNT_AUDIT_CONFIG insert, and one
	 * CNT_AUDIT_CONFIG_FIELD insert per extra field. The entity version lookup runs before
	 * anything is appended, so a DataException leaves only the trailing "\n".
	 */
	private String genAuditConfig(String domainId, AuditTemplateObject auditTemplate, String actionClass) {
		String sql = "";
		String extraValue = auditTemplate.getAuditExtraValue();
		// auditExtraValue is a comma list of extra field ids; a blank value, or none when the
		// column is missing, yields no fields.
		String[] fields = StringUtils.split(StringUtils.defaultString(extraValue), ",");
		StringBuffer genSql = new StringBuffer();

		try {
			// From here on, ACTION_ID in both the deletes and the inserts is the template's action
			// id as written, not the class name that was passed in.
			actionClass = auditTemplate.getActionId();

			List<String> restrictions = new ArrayList<>();
			// This one id becomes both the config row's ID and the CONFIG_ID of every field row,
			// which links the child rows to their parent.
			final String auditConfigId = UUIDGenerator.getUUID();
			Integer entityVersion = EntityDefManager.getLatestEntityVersion("AuditConfig");
			// Field rows are deleted through a subquery on the config table before the config rows
			// themselves, so reruns do not pile up rows and no orphaned fields remain.
			genSql.append("DELETE FROM CNT_AUDIT_CONFIG_FIELD WHERE CONFIG_ID IN (SELECT ID FROM CNT_AUDIT_CONFIG WHERE "
					+ " DOMAIN_ID = " + getSqlValue(domainId) + " AND " + "ACTION_ID= " + getSqlValue(actionClass)
					+ ");\n");
			genSql.append(
					"DELETE FROM CNT_AUDIT_CONFIG WHERE DOMAIN_ID = " + getSqlValue(domainId) + " AND "
							+ "ACTION_ID= " + getSqlValue(actionClass) + ";\n\n");

			Map<String, String> colVal = new HashMap<>();
			colVal.put("ID", getSqlValue(auditConfigId));
			// getSqlValue quotes numbers too, so 0 becomes '0'.
			colVal.put("REVISION", getSqlValue(0));
			colVal.put("ENTITY_VERSION", getSqlValue(entityVersion));
			colVal.put("DOMAIN_ID", getSqlValue(domainId));
			colVal.put("IS_LATEST", getSqlValue(1));
			colVal.put("HUB_DOMAIN_ID", getSqlValue(domainId));
			colVal.put("IS_FOR_REFERENCE", getSqlValue(0));
			colVal.put("CREATE_USER", getSqlValue("system"));
			colVal.put("CREATE_USER_NAME", getSqlValue("system"));
			colVal.put("UPDATE_USER", getSqlValue("system"));
			colVal.put("UPDATE_USER_NAME", getSqlValue("system"));
			// Left unquoted so the database evaluates SYSDATE when the script runs.
			colVal.put("CREATED_ON", "SYSDATE");
			colVal.put("UPDATED_ON", "SYSDATE");
			colVal.put("ACTION_ID", getSqlValue(actionClass));
			colVal.put("TEMPLATE_ID", getSqlValue(auditTemplate.getAuditTemplateId()));
			// A missing handler becomes an unquoted null through getSqlValue.
			colVal.put("EXTRA_HANDLER", getSqlValue(auditTemplate.getAuditCustomizedHandler()));

			InsertSqlModel insertSqlModel = new InsertSqlModel(colVal, "CNT_AUDIT_CONFIG", restrictions);
			sql = insertSqlBuilder.build(insertSqlModel);
			genSql.append(sql);
			genSql.append("\n");
			

			// INTERNAL_SEQ_NO counts from 1 in list order; "price,qty" gives price=1 and qty=2,
			// and "price,,qty" gives the same result because empty tokens are dropped.
			for (int i = 0; i < fields.length; i++) {
				colVal = new HashMap<>();
				colVal.put("ID", getSqlValue(UUIDGenerator.getUUID()));
				colVal.put("REVISION", getSqlValue(0));
				colVal.put("ENTITY_VERSION", getSqlValue(entityVersion));
				colVal.put("DOMAIN_ID", getSqlValue(domainId));
				colVal.put("HUB_DOMAIN_ID", getSqlValue(domainId));
				colVal.put("IS_FOR_REFERENCE", getSqlValue(0));
				colVal.put("CONFIG_ID", getSqlValue(auditConfigId));
				colVal.put("EXTRA_FIELD_ID", getSqlValue(fields[i]));
				colVal.put("INTERNAL_SEQ_NO", getSqlValue(i + 1));
				insertSqlModel = new InsertSqlModel(colVal, "CNT_AUDIT_CONFIG_FIELD", restrictions);
				sql = insertSqlBuilder.build(insertSqlModel);
				genSql.append(sql);
				genSql.append("\n");
			}
		} catch (DataException e) {
			logger.error("DataException: ", "Exception In SystemGenerator.java ", e);
		}

		return genSql.toString() + "\n";
	}


	/**
	 * Doubles each single quote and wraps the result in quotes, so it's becomes 'it''s'; a null
	 * value throws a NullPointerException.
	 */
	private String quote(String value) {
		value = value.replace("'", "''");
		return "'" + value + "'";
	}

	/**
	 * Copies the eight child values of each Action element into an AuditTemplateObject and adds it
	 * to the map under its action id.
	 */
	private void extractAuditTemplateObjs(NodeList auditTemplateDoms,
			Map<String, AuditTemplateObject> auditTemplates) {
		for (int i = 0; i < auditTemplateDoms.getLength(); i++) {
			AuditTemplateObject auditTemplate = new AuditTemplateObject();
			Node auditTemplateNode = auditTemplateDoms.item(i);
			auditTemplate.setActionId(XPathUtil.getChildNodeContent(
					auditTemplateNode, ACTION_ID));
			auditTemplate.setDescription(XPathUtil.getChildNodeContent(
					auditTemplateNode, DESCRIPTION));
			auditTemplate.setClassName(XPathUtil.getChildNodeContent(
					auditTemplateNode, CLASS_NAME));
			auditTemplate.setAccessObjectType(XPathUtil.getChildNodeContent(
					auditTemplateNode, ACCESS_OBJECT_TYPE));
			auditTemplate.setAccessObject(XPathUtil.getChildNodeContent(
					auditTemplateNode, ACCESS_OBJECT));
			auditTemplate.setAuditTemplateId(XPathUtil.getChildNodeContent(
					auditTemplateNode, AUDIT_TEMPLATE_ID));
			auditTemplate.setAuditExtraValue(XPathUtil.getChildNodeContent(
					auditTemplateNode, AUDIT_EXTRA_VALUE));
			auditTemplate.setAuditCustomizedHandler(XPathUtil
					.getChildNodeContent(auditTemplateNode,
							AUDIT_CUSTOMIZED_HANDLER));
			// A later element with the same action id replaces the earlier one.
			auditTemplates.put(auditTemplate.getActionId(), auditTemplate);
		}
	}

	/**
	 * Looks the name up on the classpath; only ClassNotFoundException maps to false, and any other
	 * error propagates.
	 */
	private boolean isClassExisted(String className) {
		try {
			ClassUtils.getClass(className);
			return true;
		}
		catch (ClassNotFoundException e) {
			return false;
		}

	}

	/**
	 * Builds one INSERT ... SELECT that adds an action map row for each CNT_ACCESS_OBJECT row
	 * whose OBJECT_ID and OBJECT_TYPE match, so no match inserts nothing. The values are placed
	 * between literal quotes just as they are given.
	 */
	private String constructInsertActionMapSql(String domainId,
			String accessObject, String accessType, String actionId,
			String actionClass) {
		StringBuilder result = new StringBuilder();
		result.append("INSERT INTO CNT_ACTION_MAP (ID, REVISION, ENTITY_VERSION, ");
		result.append("DOMAIN_ID, ACCESS_OBJECT_ID, ACTION_ID, ACTION_CLASS, ");
		result.append("CREATED_ON, UPDATED_ON, CREATE_USER, UPDATE_USER, REF_NO) ");
		result.append("SELECT lower(sys_guid()), 1, 1, ");
		result.append("'" + domainId + "', cao.ID, '" + actionId + "', '"
				+ actionClass + "', ");
		result.append("sysdate, sysdate, 'system', 'system', cao.Id || '_' || NVL("
				+ actionId + ", '') ");
		result.append("FROM CNT_ACCESS_OBJECT cao WHERE cao.OBJECT_ID = '"
				+ accessObject + "' AND cao.OBJECT_TYPE = '" + accessType + "'; ");
		return result.toString();
	}

	/**
	 * With an explicit className it only appends action map SQL; otherwise it generates the action
	 * class and its test class. A missing common action class is logged, and processing goes on.
	 */
	private void overrideSysAction(String domainId, String domainPackage,
			AuditTemplateObject action, MsgCollector messageCollector, StringBuilder insertActionMapSql) {
		final String actionId = StringUtils.capitalize(action.getActionId());
		String accessObject = action.getAccessObject();
		String accessObjectType = action.getAccessObjectType();
		final String className = action.getClassName();
		// For action id "save" this probes "com.core.cbx.action.Save".
		String actionClassName =
				COMMON_BASIC_ACTION_PACK_PREFIX + actionId;
		if (!isClassExisted(actionClassName)) {
			messageCollector
					.log("Cannot find the action class " + actionClassName
							+ " for action:" + actionId);

		}
		if (StringUtils.isNotBlank(className)) {
			insertActionMapSql.append(constructInsertActionMapSql(domainId, accessObject,
					accessObjectType, actionId, className));
			insertActionMapSql.append("\n");
		} else {
			final ActionClassModel actionClassModel =
					new ActionClassModel(domainId, domainPackage, accessObject, actionId,
							false, ActionClassModel.TYPE_ACTION);

			// A blank result is only logged; it is still passed on to writeActionToTargetFile.
			final String content = actionClassBuilder.build(actionClassModel);
			if (StringUtils.isBlank(content)) {
				messageCollector.log("Cannot gen content for action:" + actionId);
			}
			writeActionToTargetFile(content, actionClassModel, false);

			// The same model is reused; switching its gen type to TYPE_TEST makes
			// writeActionToTargetFile place the file under src/test.
			actionClassModel.setGenType(ActionClassModel.TYPE_TEST);
			final String testContent = actionClassBuilder.build(actionClassModel);
			if (StringUtils.isBlank(testContent)) {
				messageCollector.log("Cannot gen content for action:" + actionId);
			}
			writeActionToTargetFile(testContent, actionClassModel, false);
		}
	}

	/**
	 * Works like overrideSysAction but builds the model with the customised flag set to true, and
	 * also generates the action context class.
	 */
	private void genActionForCust(String domainId, String domainPackage,
			AuditTemplateObject action, MsgCollector messageCollector, StringBuilder insertActionMapSql) {
		final String actionId = StringUtils.capitalize(action.getActionId());
		String accessObject = action.getAccessObject();
		String accessObjectType = action.getAccessObjectType();
		final String className = action.getClassName();
		if (StringUtils.isNotBlank(className)) {
			insertActionMapSql.append(constructInsertActionMapSql(domainId, accessObject,
					accessObjectType, actionId, className));
			insertActionMapSql.append("\n");
		} else {
			final ActionClassModel actionClassModel =
					new ActionClassModel(domainId, domainPackage, accessObject, actionId,
							true, ActionClassModel.TYPE_ACTION);
			final String actionContent = actionClassBuilder.build(actionClassModel);
			writeActionToTargetFile(actionContent, actionClassModel, false);

			actionClassModel.setGenType(ActionClassModel.TYPE_TEST);
			final String testActionContent = actionClassBuilder.build(actionClassModel);
			writeActionToTargetFile(testActionContent, actionClassModel, false);

			actionClassModel
					.setGenType(ActionClassModel.TYPE_CONTEXT);
			final String contextContent = actionClassBuilder.build(actionClassModel);
			writeActionToTargetFile(contextContent, actionClassModel, false);
			// Checked only after the file has been written, so a blank context class is still
			// passed to the writer.
			if (StringUtils.isBlank(contextContent)) {
				messageCollector.log("Cannot gen content for action:" + actionId
						+ " with genType=" + 1);
			}
		}
	}

	/**
	 * Resolves the label file under the configured target path, or under "." when none is set; a
	 * target of "gen" gives gen/src/main/resources/i18n/ActionLabelResources.properties.
	 */
	private File getLabelFile() {
		final String targetPath =
				Configuration.getConfiguration()
						.get(GeneratorConstants.CONFIG_TARGET_PATH);
		String labelFolder =
				StringUtils.defaultIfBlank(targetPath, ".")
						+ "/src/main/resources/i18n/";

		final File folder = new File(labelFolder);
		if (!folder.exists()) {
			try {
				// mkdirs reports most failures by returning false; this catch sees only exceptions
				// such as SecurityException.
				folder.mkdirs();
			}
			catch (Exception e) {
				logger.warn("Exception: ",
						"Cannot create folder: " + folder);
			}
		}

		return new File(labelFolder + LABEL_FILE_NAME);
	}

	/**
	 * When the target path is blank, the result starts with the separator, so it is rooted at the
	 * file system root rather than at the working directory.
	 */
	private String getActionFilePath(String targetPath,
			ActionClassModel actionClassModel) {
		String path =
				(StringUtils.isBlank(targetPath) ? "" : targetPath)
						+ File.separator
						+ "src"
						+ File.separator
						+ "main"
						+ File.separator
						+ "java"
						+ File.separator
						+ actionClassModel
								.getActionClassPath()
						+ File.separator;

		return path;

	}

	/**
	 * For "cbx" the module is ignored and the result is "com.core.cbx."; any other package adds
	 * the lowercased module, e.g. "demo" and "Order" give "com.core.demo.order.".
	 */
	private static String getActionPackagePath(String domainPackage, String module) {
		String result = "com.core.";
		result =
				result
						+ ("cbx"
								.equals(domainPackage) ? domainPackage
								: domainPackage
										+ "."
										+ StringUtils.lowerCase(module))
						+ ".";
		return result;
	}

	/**
	 * Builds the java file's folder from the target path and the model's class path, adjusts it
	 * for the gen type, creates it when needed, and writes through TargetWriter. IO failures are
	 * only logged.
	 */
	private void writeActionToTargetFile(String content,
			ActionClassModel actionClassModel, boolean overwrite) {
		try {
			String fileName = actionClassModel.getClassName() + ".java";
			final String targetPath =
					Configuration.getConfiguration().get(
							GeneratorConstants.CONFIG_TARGET_PATH);
			String targetActionFile =
					this.getActionFilePath(targetPath, actionClassModel);
			int genType = actionClassModel.getGenType();
			// action context classes go into a sub folder, test classes under src/test
			if (genType == ActionClassModel.TYPE_CONTEXT) {
				targetActionFile +=
						File.separator + "actionContext"
								+ File.separator;
			}
			else if (genType == ActionClassModel.TYPE_TEST) {
				// Swaps "main" for "test" so the test class lands under src/test/java.
				targetActionFile = StringUtils.replace(targetActionFile, "main", "test");
			}

			File targetDir = new File(targetActionFile);
			// 如果文件夹不存在则创建
			if (!targetDir.exists() && !new File(targetActionFile).mkdirs()) {
				logger.info("Folder " + targetActionFile + " can not be created!");
				return;
			}
			// The folder string already ends with a separator, so the file name is appended
			// directly.
			File targetActionFileName = new File(targetActionFile + fileName);
			TargetWriter.write(targetActionFileName, content, overwrite);
		}
		catch (IOException e) {
			logger.error("IOException: ", "Exception In SystemGenerator.java ", e);
		}
	}

	/**
	 * The script deletes entries before modules, then inserts modules, entries and the
	 * module-to-navigation map, and finally deletes and reinserts the defaults; everything is
	 * scoped to domainId.
	 */
	private void generateNavi(Document resources,
			MsgCollector messageCollector) {

		domainId = EntityHelper.getDomainId(resources);
		XPathFactory xFactory = XPathFactory.newInstance();
		XPath xpath = xFactory.newXPath();
		final StringBuffer genSql = new StringBuffer();
		// SET DEFINE OFF is a SQL*Plus directive that turns off substitution, so an ampersand in a
		// value is inserted literally.
		genSql.append("SET DEFINE OFF; \n");

		genSql.append("--//generate sql clear table cnt_navi_entry\n");
		genSql.append("DELETE FROM cnt_navi_entry WHERE DOMAIN_ID = "
				+ getSqlValue(domainId) + ";\n\n");

		genSql.append("--//generate sql clear table cnt_navi_module\n");
		genSql.append("DELETE FROM cnt_navi_module WHERE DOMAIN_ID = "
				+ getSqlValue(domainId) + ";\n\n");

		genSql.append("--//generate sql insert for table cnt_navi_module\n");
		final NodeList naviModules =
				getNodeListByXPath(xpath, resources,
						MAIN_NAVI_EXPRESSION_PREFIX + "/NaviModule"
								+ MAIN_NAVI_EXPRESSION_SUFFIX);
		// Maps each module name listed on a NaviModule to that module's id, for use by
		// mergeModuleNaviMapping.
		Map<String, String> mmp = this.genNaviModulesInsertSql(genSql, naviModules, messageCollector);

		genSql.append("--//generate sql insert for table cnt_navi_entry\n");
		final NodeList naviEntries =
				getNodeListByXPath(xpath, resources,
						MAIN_NAVI_EXPRESSION_PREFIX + "/NaviEntry"
								+ MAIN_NAVI_EXPRESSION_SUFFIX);
		// Maps each defaultForModule value to the id of its navigation entry.
		Map<String, String> mep = this.genNaviEntryInsertSql(genSql, naviEntries, messageCollector);
		Map<String, String[]> mnp = mergeModuleNaviMapping(mmp, mep);
		this.genModuleNaviMappingSql(genSql, mnp);

		genSql.append("--//generate sql clear table CNT_NAVI_DEFAULT\n");
		genSql.append("DELETE FROM CNT_NAVI_DEFAULT WHERE DOMAIN_ID = "
	            + getSqlValue(domainId) + ";\n\n");

		genSql.append("--//generate sql insert for table CNT_NAVI_DEFAULT\n");
		final NodeList naviDefaults =
				getNodeListByXPath(xpath, resources,
						MAIN_NAVI_EXPRESSION_PREFIX + "/NaviDefault"
								+ MAIN_NAVI_EXPRESSION_SUFFIX);
		this.genNaviDefaultsInsertSql(genSql, naviDefaults, messageCollector);

		this.writeSqlToTargetFile(genSql.toString(), TARGET_FILE_NAME, true, messageCollector);

	}

	/**
	 * Merges the two maps into module -> [naviModuleId, naviEntryId]. With mmp {Order=M1} and mep
	 * {Order=E1, Item=E2}, the result is Order=[M1,E1] and Item=[null,E2].
	 */
	private Map<String, String[]> mergeModuleNaviMapping(Map<String, String> mmp, Map<String, String> mep) {
		Map<String, String[]> mnp = new HashMap<String, String[]>();

		for (Map.Entry<String, String> entry : mmp.entrySet()) {
			String[] navi = mnp.get(entry.getKey());

			if (navi == null) {
				navi = new String[2];
			}

			navi[0] = entry.getValue();

			mnp.put(entry.getKey(), navi);
		}

		for (Map.Entry<String, String> entry : mep.entrySet()) {
			String[] navi = mnp.get(entry.getKey());

			if (navi == null) {
				navi = new String[2];
			}

			navi[1] = entry.getValue();

			mnp.put(entry.getKey(), navi);
		}

		return mnp;
	}

	/**
	 * Writes nothing, not even the DELETE, when no module mapping exists. A failed entity version
	 * lookup is rethrown as GenerationException, which is unchecked here and stops the rest of
	 * generateNavi.
	 */
	private void genModuleNaviMappingSql(StringBuffer genSql, Map<String, String[]> mnp) {
		if (CollectionUtils.isEmpty(mnp.entrySet())) {
			return;
		}

		Integer entityVersion = 0;
		try {
			entityVersion = EntityDefManager.getLatestEntityVersion("ModuleNaviMap");
		} catch (DataException e) {
			throw new GenerationException("Can't get entity version of ModuleNaviMap", e);
		}
		genSql.append("--//generate delete sql for table CNT_MODULE_NAVI_MAP\n");
		genSql.append("DELETE FROM CNT_MODULE_NAVI_MAP WHERE DOMAIN_ID = "
				+ getSqlValue(this.domainId) + ";\n\n");
		genSql.append("--//generate insert sql for table CNT_MODULE_NAVI_MAP\n");

		for (Map.Entry<String, String[]> entry : mnp.entrySet()) {
			logger.info(entry.getKey() + " : " + Arrays.toString(entry.getValue()));
			Map<String, String> colVal = new HashMap<>();
			List<String> restrictions = new ArrayList<String>();

			colVal.put("ID", getSqlValue(UUIDGenerator.getUUID()));
			colVal.put("REVISION", getSqlValue(0));
			colVal.put("ENTITY_VERSION", getSqlValue(entityVersion));
			colVal.put("DOMAIN_ID", getSqlValue(this.domainId));
			colVal.put("MODULE", getSqlValue(entry.getKey()));
			// A side missing from the merge becomes an unquoted null through getSqlValue.
			colVal.put("NAVI_MODULE_ID", getSqlValue(entry.getValue()[0]));
			colVal.put("NAVI_ENTRY_ID", getSqlValue(entry.getValue()[1]));
			colVal.put("HUB_DOMAIN_ID", "'" + this.domainId + "'");
			colVal.put("IS_FOR_REFERENCE", "'0'");

			// The module column is passed to InsertSqlBuilder as the restriction for this row.
			restrictions.add(" MODULE = " + getSqlValue(entry.getKey()));

			InsertSqlModel insertSqlModel =
					new InsertSqlModel(colVal, "CNT_MODULE_NAVI_MAP", restrictions);

			final String sql = insertSqlBuilder.build(insertSqlModel);
			genSql.append(sql);
			genSql.append("\n\n");
		}
	}

    /**
     * Returns the bare word null for a null value; otherwise it wraps the value's text form in
     * single quotes as it is, so 5 becomes '5'.
     */
    private String getSqlValue(Object val) {
        String value = "null";

        if (val != null) {
            value = "'" + ObjectUtils.toString(val) + "'";
        }

        return value;
    }

	/**
	 * Each child element of a NaviModule becomes a column named by its underscore form; MODULES,
	 * LABEL and DASHBOARD_LABEL are handled separately. A node without an id child produces no
	 * restriction and is skipped. Returns the module name -> module id map.
	 */
	private Map<String, String> genNaviModulesInsertSql(StringBuffer genSql, NodeList naviModules,
			MsgCollector messageCollector) {
		Map<String, String> mmp = new HashMap<String, String>();

		for (int i = 0; i < naviModules.getLength(); i++) {
			final Node naviModule = naviModules.item(i);

			final NodeList naviModuleAttrs = naviModule.getChildNodes();
			Map<String, String> colVal = new HashMap<>();
			List<String> restrictions = new ArrayList<String>();
			String naviModuleId = "";
			String attrLabel = "";
			String dashboardLabel = "";
			String[] modules = null;

			for (int j = 0; j < naviModuleAttrs.getLength(); j++) {
				final Node nma = naviModuleAttrs.item(j);
				String attrName =
						CharacterUtil.separateWordsByCapitalLetterWithUnderscore(nma.getNodeName());
				String attrVal = nma.getTextContent();
				if (StringUtils.equalsIgnoreCase(attrName, "MODULES")) {
					if (StringUtils.isNotBlank(attrVal)) {
						// "Order,Item" maps both names to this module's id; a later module that
						// lists the same name replaces the earlier mapping.
						modules = StringUtils.split(attrVal, ",");
					}
					continue;
				} else if (StringUtils.equalsIgnoreCase(attrName, ATTR_LABEL)) {
					attrLabel = attrVal;
				} else if (StringUtils.equalsIgnoreCase(attrName, ATTR_DASHBOARD_LABEL)) {
					dashboardLabel = attrVal;
				} else {
					if (StringUtils.equalsIgnoreCase(attrName,
							"SHOW_IN_PROD")) {
						// A blank SHOW_IN_PROD defaults to TRUE, so after the conversion below it
						// is stored as 1.
						attrVal = StringUtils.defaultIfBlank(attrVal, "TRUE");
					}

					if (StringUtils.equalsIgnoreCase(attrName, "IS_DEFAULT")
							|| StringUtils.equalsIgnoreCase(attrName,
									"SHOW_IN_PROD")) {
						// "true" in any case becomes 1; any other value, such as "Yes", becomes 0.
						attrVal = StringUtils.equalsIgnoreCase(attrVal, "TRUE") ? "1" : "0";
					}

					colVal.put(attrName, "'" + attrVal + "'");

					if (StringUtils.equalsIgnoreCase(attrName, ATTR_ID)) {
						naviModuleId = attrVal;
						// The id is both a column and the restriction; without it, the
						// restrictions stay empty and the node is skipped below.
						restrictions.add(" " + attrName + " = '" + attrVal + "'");
					}
				}

			}
			if (colVal.isEmpty() || restrictions.isEmpty()) {
				continue;
			}

			if (modules != null && modules.length > 0) {
				for (String m : modules) {
					// Recorded only for nodes that reach this point, so skipped modules add no
					// mapping.
					mmp.put(m, naviModuleId);
				}
			}

			colVal.put("REVISION", "'0'");
			colVal.put("ENTITY_VERSION", "'1'");
			colVal.put("DOMAIN_ID", "'" + domainId + "'");

			// The LABEL column stores the collector's key, and the label text is kept in the
			// collector as that key's default.
			final String lblKey = labelCollector.naviModule(naviModuleId);
			labelCollector.setDefaultLabel(lblKey, attrLabel);
			colVal.put("LABEL", "'" + lblKey + "'");


			final String dashBoardKey = labelCollector.dashboardModule(naviModuleId);
			labelCollector.setDefaultLabel(dashBoardKey, dashboardLabel);
			colVal.put(ATTR_DASHBOARD_LABEL, "'" + dashBoardKey + "'");

			// SEQ comes from the node's index and is written unquoted; skipped nodes still use up
			// a number, so numbering can have gaps.
			colVal.put("SEQ", String.valueOf(i+1));

			colVal.put("CREATE_USER", "'system'");
			colVal.put("CREATE_USER_NAME", "'system'");
			// Left unquoted so the database evaluates systimestamp.
			colVal.put("CREATED_ON", "systimestamp");

			colVal.put("REF_NO", "'" + naviModuleId + "'");
			colVal.put("HUB_DOMAIN_ID", "'" + this.domainId + "'");
			colVal.put("IS_FOR_REFERENCE", "'0'");

			InsertSqlModel insertSqlModel =
					new InsertSqlModel(colVal, NAVI_MODULE_TABLE, restrictions);

			final String sql = insertSqlBuilder.build(insertSqlModel);
			genSql.append(sql);
			genSql.append("\n\n");
		}

		return mmp;
	}

	/**
	 * Works like genNaviModulesInsertSql, except that the row ID is generated by the database, the
	 * entry's own id goes into NAVI_ENTRY_ID, the restrictions also include the domain, and
	 * DEFAULT_FOR_MODULE builds the returned module -> entry id map.
	 */
	private Map<String, String> genNaviEntryInsertSql(StringBuffer genSql, NodeList naviEntries,
			MsgCollector messageCollector) {
		Map<String, String> mep = new HashMap<String, String>();

		for (int i = 0; i < naviEntries.getLength(); i++) {
			final Node naviEntry = naviEntries.item(i);
			Map<String, String> colVal = new HashMap<>();
			List<String> restrictions = new ArrayList<String>();
			String sql = "";
			// Stays null when there is no id child; such a node produces no restrictions and is
			// skipped.
			String naviEntryId = null;
			String attrLabel = "";
			String dashboardLabel = "";
			String module = "";

			final NodeList naviEntryAttrs = naviEntry.getChildNodes();

			for (int k = 0; k < naviEntryAttrs.getLength(); k++) {
				final Node nea = naviEntryAttrs.item(k);
				String attrName =
						CharacterUtil.separateWordsByCapitalLetterWithUnderscore(nea.getNodeName());
				String attrVal = nea.getTextContent();

				if (StringUtils.equalsIgnoreCase(attrName, "DEFAULT_FOR_MODULE")) {
					if (StringUtils.isNotBlank(attrVal)) {
						module = attrVal;
					}
					continue;
				} else if (StringUtils.equalsIgnoreCase(attrName, ATTR_LABEL)) {
					attrLabel = attrVal;
				} else if (StringUtils.equalsIgnoreCase(attrName, ATTR_DASHBOARD_LABEL)) {
					dashboardLabel = attrVal;
				} else {
					if (StringUtils.equalsIgnoreCase(attrName,
							"SHOW_IN_PROD")) {
						attrVal = StringUtils.defaultIfBlank(attrVal, "TRUE");
					}

					if (StringUtils.equalsIgnoreCase(attrName, "IS_DEFAULT")
							|| StringUtils.equalsIgnoreCase(attrName,
									"SHOW_IN_PROD")) {
						attrVal = StringUtils.equalsIgnoreCase(attrVal, "TRUE") ? "1" : "0";
					}

					if (StringUtils.equalsIgnoreCase(attrName, ATTR_ID)) {
						naviEntryId = attrVal;
						// The matched id column receives the database GUID expression, while the
						// configured id is kept in NAVI_ENTRY_ID.
						colVal.put(attrName, ORACLE_UUID);
						colVal.put("NAVI_ENTRY_ID", "'" + attrVal + "'");
						restrictions.add("NAVI_ENTRY_ID = '" + attrVal + "'");
						restrictions.add("DOMAIN_ID = '" + domainId + "'");
					}
					else {
						colVal.put(attrName, "'" + attrVal + "'");
					}

				}
			}

			if (colVal.isEmpty() || restrictions.isEmpty()) {
				continue;
			}

			if (StringUtils.isNotBlank(module)) {
				// A later entry that names the same module replaces the earlier one.
				mep.put(module, naviEntryId);
			}

			colVal.put("REVISION", "'0'");
			colVal.put("ENTITY_VERSION", "'1'");
			colVal.put("DOMAIN_ID", "'" + domainId + "'");

			final String lblKey = labelCollector.naviEntry(naviEntryId);
			labelCollector.setDefaultLabel(lblKey, attrLabel);
			colVal.put("LABEL", "'" + lblKey + "'");

			final String dashBoardKey = labelCollector.dashboardEntry(naviEntryId);
			labelCollector.setDefaultLabel(dashBoardKey, dashboardLabel);
			colVal.put(ATTR_DASHBOARD_LABEL, "'" + dashBoardKey + "'");

			colVal.put("SEQ", String.valueOf(i+1));

			colVal.put("HUB_DOMAIN_ID", "'" + this.domainId + "'");
			colVal.put("IS_FOR_REFERENCE", "'0'");

			InsertSqlModel insertSqlModel =
					new InsertSqlModel(colVal, NAVI_ENTRY_TABLE, restrictions);

			sql = insertSqlBuilder.build(insertSqlModel);
			genSql.append(sql);
			genSql.append("\n\n");
		}

		return mep;
	}

	/**
	 * Every NaviDefault node produces an insert, because the domain restriction is always added. A
	 * blank id leaves out the NAVI_ID column but still adds a NAVI_ID = '' restriction.
	 */
	private void genNaviDefaultsInsertSql(StringBuffer genSql, NodeList naviDefaults , MsgCollector messageCollector) {
		for (int i = 0; i < naviDefaults.getLength(); i++) {
			final Node naviDefault = naviDefaults.item(i);
			Map<String, String> colVal = new HashMap<>();
			List<String> restrictions = new ArrayList<String>();

			final NodeList naviDefaultAttrs = naviDefault.getChildNodes();
			for (int k = 0; k < naviDefaultAttrs.getLength(); k++) {
				final Node nda = naviDefaultAttrs.item(k);
				String attrName =
						CharacterUtil.separateWordsByCapitalLetterWithUnderscore(nda.getNodeName());
				String attrVal = nda.getTextContent();

				if (StringUtils.equalsIgnoreCase(attrName, ATTR_ID)) {
					if (StringUtils.isNotBlank(attrVal)) {
						colVal.put("NAVI_ID", "'" + attrVal + "'");
					}
					restrictions.add(" NAVI_ID = '" + attrVal + "'");
				} else if (StringUtils.equalsIgnoreCase(attrName, ATTR_TYPE)) {
					colVal.put("NAVI_TYPE", "'" + attrVal + "'");
				} else if (StringUtils.equalsIgnoreCase(attrName, ATTR_REGION)) {
					colVal.put("NAVI_REGION", "'" + attrVal + "'");
				}
			}

			// A database-generated GUID, not lowercased, unlike the navigation entry ids.
			colVal.put("ID", "SYS_GUID()");
	        colVal.put("REVISION", "'0'");
	        colVal.put("ENTITY_VERSION", "'1'");
	        colVal.put("DOMAIN_ID", "'" + domainId + "'");
	        restrictions.add(" DOMAIN_ID = '" + domainId + "'");

	        colVal.put("HUB_DOMAIN_ID", "'" + this.domainId + "'");
	        colVal.put("IS_FOR_REFERENCE", "'0'");

			InsertSqlModel insertSqlModel =
					new InsertSqlModel(colVal, NAVI_DEFAULT_TABLE, restrictions);

			final String sql = insertSqlBuilder.build(insertSqlModel);
			genSql.append(sql);
			genSql.append("\n\n");
		}
	}

	/**
	 * Creates output/sql/ when needed and writes the script there through TargetWriter. A folder
	 * that cannot be created, or an IO failure, is both logged and reported as an error.
	 */
	private void writeSqlToTargetFile(String sql, String fileName,
			boolean overwrite, MsgCollector messageCollector) {
		try {

			File targetDir = new File(TARGET_FILE);
			// 如果文件夹不存在则创建
			if (!targetDir.exists() && !new File(TARGET_FILE).mkdirs()) {
				logger.info("Folder " + TARGET_FILE + " can not be created!");
				messageCollector.error("Folder " + TARGET_FILE + " can not be created!");
				return;
			}
			File targetSqlFile = new File(TARGET_FILE + fileName);
			TargetWriter.write(targetSqlFile, sql, overwrite);
		}
		catch (IOException e) {
			logger.error("IOException: ", "Exception In SystemGenerator.java ", e);
			messageCollector.error("Fail to write " + TARGET_FILE + fileName + ": " + e);
		}
	}

	/**
	 * Compiles and evaluates the expression against the whole document. On an
	 * XPathExpressionException it logs and returns null, and callers that then call getLength
	 * would throw a NullPointerException.
	 */
	private NodeList getNodeListByXPath(XPath xpath, Document resources,
			String expression) {
		NodeList nodeList = null;
		try {
			XPathExpression xPathExpression = xpath.compile(expression);

			Object result =
					xPathExpression.evaluate(resources, XPathConstants.NODESET);

			nodeList = (NodeList) result;
		}
		catch (XPathExpressionException e) {
			logger.error("XPathExpressionException: ", "Exception In SystemGenerator.java ", e);
		}

		return nodeList;
	}

	/**
	 * @return the insertSqlBuilder
	 */
	public InsertSqlBuilder getInsertSqlBuilder() {
		return insertSqlBuilder;
	}

	/**
	 * @param insertSqlBuilder
	 *            the insertSqlBuilder to set
	 */
	public void setInsertSqlBuilder(InsertSqlBuilder insertSqlBuilder) {
		this.insertSqlBuilder = insertSqlBuilder;
	}

	/**
	 * @return the actionClassBuilder
	 */
	public ActionClassBuilder getActionClassBuilder() {
		return actionClassBuilder;
	}

	/**
	 * @param actionClassBuilder
	 *            the actionClassBuilder to set
	 */
	public void setActionClassBuilder(ActionClassBuilder actionClassBuilder) {
		this.actionClassBuilder = actionClassBuilder;
	}

	/**
	 * Holds the child values of one Action element. genAuditConfig reads actionId,
	 * auditTemplateId, auditExtraValue and auditCustomizedHandler, and accessObject feeds the
	 * action class path.
	 */
	private class AuditTemplateObject {
		private String actionId;
		private String description;
		private String className;
		private String accessObjectType;
		private String accessObject;
		private String auditTemplateId;
		private String auditExtraValue;
		private String auditCustomizedHandler;

		/**
		 * @return the actionId
		 */
		public String getActionId() {
			return actionId;
		}

		/**
		 * @param actionId
		 *            the actionId to set
		 */
		public void setActionId(String actionId) {
			this.actionId = actionId;
		}

		/**
		 * @return the description
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * @param description
		 *            the description to set
		 */
		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * @return the className
		 */
		public String getClassName() {
			return className;
		}

		/**
		 * @param className
		 *            the className to set
		 */
		public void setClassName(String className) {
			this.className = className;
		}

		/**
		 * @return the accessObjectType
		 */
		public String getAccessObjectType() {
			return accessObjectType;
		}

		/**
		 * @param accessObjectType
		 *            the accessObjectType to set
		 */
		public void setAccessObjectType(String accessObjectType) {
			this.accessObjectType = accessObjectType;
		}

		/**
		 * @return the accessObject
		 */
		public String getAccessObject() {
			return accessObject;
		}

		/**
		 * @param accessObject
		 *            the accessObject to set
		 */
		public void setAccessObject(String accessObject) {
			this.accessObject = accessObject;
		}

		/**
		 * @return the auditTemplateId
		 */
		public String getAuditTemplateId() {
			return auditTemplateId;
		}

		/**
		 * @param auditTemplateId
		 *            the auditTemplateId to set
		 */
		public void setAuditTemplateId(String auditTemplateId) {
			this.auditTemplateId = auditTemplateId;
		}

		/**
		 * @return the auditExtraValue
		 */
		public String getAuditExtraValue() {
			return auditExtraValue;
		}

		/**
		 * @param auditExtraValue
		 *            the auditExtraValue to set
		 */
		public void setAuditExtraValue(String auditExtraValue) {
			this.auditExtraValue = auditExtraValue;
		}

		/**
		 * @return the auditCustomizedHandler
		 */
		public String getAuditCustomizedHandler() {
			return auditCustomizedHandler;
		}

		/**
		 * @param auditCustomizedHandler
		 *            the auditCustomizedHandler to set
		 */
		public void setAuditCustomizedHandler(String auditCustomizedHandler) {
			this.auditCustomizedHandler = auditCustomizedHandler;
		}

	}
	
	/**
	 * Appends two statements per sequence: an INSERT that runs only when the domain has no row for
	 * this id, so reruns keep the current NEXT_VAL, then an UPDATE of the definition. For seqId
	 * "PO" with startWith, incrementBy and cacheSize blank, maxValue "999999" and cycle "M", it
	 * writes NEXT_VAL 1, then START_WITH = 1, MAX_VALUE = 999999, INCREMENT_BY = 1, CYCLE = 'M',
	 * CACHE_SIZE = 0.
	 */
	private String genSequenceDml(final StringBuffer genSeqDMLBuffer, final String seqId, 
			final String startWith, final String maxValue, final String incrementBy, final String cycle, final String cacheSize) {
		// insert if not exists
		genSeqDMLBuffer.append("INSERT INTO CNT_SEQ_DEF (ID, REVISION, ENTITY_VERSION, DOMAIN_ID, SEQ_ID, NEXT_VAL, CYCLE_STARTED_ON, UPDATED_ON) SELECT SYS_GUID(), 1, 1, ").append("'")
				.append(domainId).append("', '").append(seqId).append("', ").append(StringUtils.defaultIfBlank(startWith, "1"))
				.append(", SYSTIMESTAMP, SYSTIMESTAMP FROM DUAL WHERE NOT EXISTS ")
				.append("(SELECT 1 FROM CNT_SEQ_DEF WHERE DOMAIN_ID = '").append(domainId)
				.append("' AND SEQ_ID = '").append(seqId).append("')");
		genSeqDMLBuffer.append(";\n");
		// update the sequence definition
		genSeqDMLBuffer.append("UPDATE CNT_SEQ_DEF SET START_WITH = ")
				.append(StringUtils.defaultIfBlank(startWith, "1")).append(", MAX_VALUE = ").append(StringUtils.defaultIfBlank(maxValue, "NULL"))
				.append(", INCREMENT_BY = ").append(StringUtils.defaultIfBlank(incrementBy, "1"))
				.append(", CYCLE = '").append(StringUtils.defaultString(cycle)).append("', CACHE_SIZE = ")
				.append(StringUtils.defaultIfBlank(cacheSize, "0"))
				.append(" WHERE DOMAIN_ID = '").append(domainId).append("' AND SEQ_ID = '").append(seqId).append("'");
		genSeqDMLBuffer.append(";\n");
		// Returns the whole buffer, including statements appended by earlier calls.
		return genSeqDMLBuffer.toString();
	}

}
