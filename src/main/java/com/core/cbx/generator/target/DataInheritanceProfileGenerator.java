/*
 * Turns the data inheritance profile sheets in the resources XML into one SQL script per module,
 * plus an InheritanceConstants Java source. process finds each dataInheritanceProfile resource,
 * builds the XPath to its workbook and sheets, and hands each sheet to processSheet, which reads
 * every profile row into a name-to-text map. For each row it emits a DELETE of linked
 * CNT_CONDITION rows, an optional CNT_CONDITION INSERT, an UPDATE of the matching profile, then an
 * INSERT guarded by NOT EXISTS, all keyed on domain, profile name and action id. Collected action
 * ids are rendered into the constants class after all modules.
 */
package com.core.cbx.generator.target;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.common.util.IOUtil;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.common.util.XmlUtil;
import com.core.cbx.generator.Configuration;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.GeneratorConstants;
import com.core.cbx.generator.util.ConstantCollector;
import com.core.cbx.generator.util.FreemarkerUtil;
import com.core.cbx.generator.util.InsertSqlBuilder;
import com.core.cbx.generator.util.InsertSqlModel;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Generate DST of data inheritance profile from resources.
 * 
 * <p>Target:
 * <ol>
 * <li>CNT_DATA_INHERITANCE_PROFILE</li>
 * <li>CNT_CONDITION</li>
 * </ol>
 * </p>
 * 
 * <p>Source:
 * <ol>
 * <li>dataInheritanceProfile**.xlsx</li>
 * </ol>
 * </p>
 */
public class DataInheritanceProfileGenerator implements Generator {

    private static final String GET_MODULE_EXPRESSION = "/resource/dataInheritanceProfile";

    /**
     * Selects every child of the dataInheritanceProfile elements block of a sheet; each child is
     * one profile row whose own children are its columns.
     */
    private static final String DATA_INHERITANCE_PROFILE_EXPRESSION = "/DataInheritanceProfile/elements[@id='dataInheritanceProfile']/*";

    private static final String GET_ALL_DIP_EXPRESSION = "/resource/dataInheritanceProfile";

    private static final String SHEETS_EXPRESSION = "/sheet";

    private static final String SRC_ENTITY_NAME = "srcEntityName";

    private static final String DST_ENTITY_NAME = "dstEntityName";

    private static final String DST_CONDITION = "dstCondition";
    
    private static final String DOMAIN = "domain";

    private static final String ID = "id";

    private static final String BLANK = "";

    private static final char LINE_BLOCKER = '\n';

    /**
     * Each generated statement ends with ";" and a newline, so statements sit one per line before
     * wrapping.
     */
    private static final String SQL_END_BLOCKER = ";"
            + LINE_BLOCKER;

    /**
     * Passed through unquoted by prop2ColAndAddQuote2Value, so the database evaluates sysdate
     * instead of storing the word.
     */
    private static final String SYSDATE = "sysdate";

    private static final String SYSTEM = "system";

    private static final String MODULE = "module";

    /**
     * Digit strings like this one are not special-cased in prop2ColAndAddQuote2Value, so they are
     * written as quoted literals such as '0'.
     */
    private static final String REVISION = "0";

    private static final String ENTITY_VERSION = "1";

    private static final String VERSION = "1";

    private static final String IS_LATEST = "1";

    private static final String CNT_CONDITION = "CNT_CONDITION";

    private static final String CNT_DATA_INHERITANCE_PROFILE = "CNT_DATA_INHERITANCE_PROFILE";

    /**
     * Relative to the working directory; the module name, upper-cased, is prefixed to FILE_NAME
     * when the resource has one.
     */
    private static final String TARGET_SYSTEM_PATH = "output" + File.separator
            + "scripts"
            + File.separator;

    private static final String FILE_NAME = "DML_DATA_INHERITANCE_PROFILE.sql";

    private static final String DOMAIN_ID = "DOMAIN_ID";

    private static final String PROFILE_NAME = "PROFILE_NAME";

    private static final String ACTION_ID = "ACTION_ID";
    
    private static final String TARGET_CONSTANT_PATH = "output" + File.separator
            + "constant" + File.separator
            + "inheritance" + File.separator;
    
    private static final String INHERITANCE_CONSTANT_CLASS_TEMPLATE = "inheritance_constant_java.ftl";

    private static final String INHERITANCE_CONSTANTS_FILE_NAME = "InheritanceConstants.java";
   
    private static final CNTLogger LOGGER = LogFactory
            .getLogger(DataInheritanceProfileGenerator.class);
    
    /**
     * One model is shared by every INSERT built here; createCondition and
     * genDataInheritanceProfile each set table and columns right before calling build, so that
     * order must be kept.
     */
    private final InsertSqlModel insertSqlModel = new InsertSqlModel(null, null, null);
    
    private final InsertSqlBuilder insertSqlBuilder = InsertSqlBuilder.getInstance();
    
    /**
     * Process resources xml and write to DST.
     * 
     * @param resources resources document.
     * @param messageCollector message collector.
     * @param context generation context.
     */
    @Override
    public void process(Document resources, MsgCollector messageCollector,
            Map<String, Object> context) {
        // Each matched node is one profile resource; its optional module attribute picks the
        // workbook name and the output file.
        NodeList dipNodes = XPathUtil.findNodeList(resources, GET_MODULE_EXPRESSION);
        ConstantCollector constantCollector = ConstantCollector.getInstance();
        constantCollector.setCurrentType(ConstantCollector.ConstantType.INHERITANCE);
        Configuration configuration = Configuration.getConfiguration();
        // NumberUtils.toInt falls back to the default length when the configured value is missing
        // or not a number.
        int lineLength = NumberUtils.toInt(configuration.get(GeneratorConstants.TARGET_LINE_LENGTH),
                GeneratorConstants.DEFAULT_SQL_LINE_LENGTH);
        for (int i = 0; i < dipNodes.getLength(); i++) {
            // One buffer per resource, so each module gets its own script holding the SQL of all
            // its sheets.
            StringBuffer fileBuf = new StringBuffer();
            String module = getAttrValue(dipNodes.item(i), MODULE);
            String filePath = null;
            StringBuilder filePathBuilder = null;
            // For module "sales" the predicate is [@position='sales_dataInheritanceProfile.xlsx'];
            // without a module it is the fixed dataInheritanceProfile.xlsx.
            if (module != null) {
                filePathBuilder = new StringBuilder();
                filePathBuilder.append("[@position='");
                filePathBuilder.append(module);
                filePathBuilder.append("_dataInheritanceProfile.xlsx");
                filePathBuilder.append("']");
                filePath = filePathBuilder.toString();
            } else {
                filePath = "[@position='dataInheritanceProfile.xlsx']";
            }
            NodeList sheets = XPathUtil.findNodeList(resources, GET_ALL_DIP_EXPRESSION
                    + filePath
                    + SHEETS_EXPRESSION);
            for (int index = 0; index < sheets.getLength(); index++) {
                // A sheet with id "s1" yields [@id='s1'], appended after the workbook predicate to
                // reach that sheet's rows.
                String sheetPath = "[@id='"
                        + getAttrValue(sheets.item(index), ID)
                        + "']";
                // Called before each sheet so the collector files the action ids of that sheet
                // under the current module.
                constantCollector.switchSheet(module);
                processSheet(resources, fileBuf, module, filePath, sheetPath, constantCollector);
            }
            try {
                // Wrapping runs once on the whole module script, after every sheet has been
                // appended.
                String wrappedSql = CharacterUtil.wrapLine(fileBuf.toString(), ",", lineLength);
                if (module != null) {
                    // For module "sales" the file is
                    // output/scripts/SALES_DML_DATA_INHERITANCE_PROFILE.sql, using the platform
                    // separator.
                    IOUtil.writeBytesToFile(wrappedSql.getBytes("UTF-8"),
                            TARGET_SYSTEM_PATH + module.toUpperCase() + "_" + FILE_NAME);
                } else {
                    IOUtil.writeBytesToFile(wrappedSql.getBytes("UTF-8"),
                            TARGET_SYSTEM_PATH + FILE_NAME);
                }
            } catch (UnsupportedEncodingException e) {
                // Write failures are only logged, so the loop continues with the next module and
                // the constants class is still generated.
                LogFactory.getLogger(DataMappingGenerator.class).error("error.generator.Encoding",
                        "Sql cannot be write with UTF-8 encoding.", e);
            } catch (IOException e) {
                LogFactory.getLogger(DataMappingGenerator.class).error("error.generator.IOException",
                        "Lable cannot be write to file.", e);
            }
        }
        // Runs once after every module, so the constants class covers action ids from all sheets
        // read in this call.
        genInheritanceConstants(constantCollector);
    }

    /**
     * Build delete(insert, update) sql for CNT_DATA_INHERITANCE_PROFILE(CNT_CONDITION).
     * 
     * @param resources resources document.
     * @param fileBuf buffer of written content.
     * @param module module of the profile file.
     * @param filePath attribute of file xlsx element.
     * @param sheetPath attribute of sheet element.
     * @param constantCollector collector of the action id constants.
     */
    private void processSheet(Document resources, StringBuffer fileBuf, String module,
            String filePath, String sheetPath, ConstantCollector constantCollector) {
        NodeList dIPEls = XPathUtil.findNodeList(resources,
                GET_ALL_DIP_EXPRESSION
                        + filePath
                        + SHEETS_EXPRESSION
                        + sheetPath
                        + DATA_INHERITANCE_PROFILE_EXPRESSION);
        if (dIPEls != null) {
            for (int count = 0; count < dIPEls.getLength(); count++) {
                // A fresh map per row; column names become keys, and a repeated name keeps its
                // last value.
                Map<String, String> map = new HashMap<String, String>();
                Node dIPEle = dIPEls.item(count);
                // DOM child lists also hold text nodes, such as whitespace between elements; they
                // enter the map under #text and are not read afterwards.
                NodeList columns = dIPEle.getChildNodes();
                for (int index = 0; index < columns.getLength(); index++) {
                    String name = columns.item(index).getNodeName().trim();
                    String value = columns.item(index).getTextContent().trim();
                    map.put(name, value);
                    // Only the actionId column is collected, with its text as value and the column
                    // name as second argument.
                    if(StringUtils.equals(name, "actionId")){
                    	constantCollector.addInheritanceConstant(value, name);
                    }
                }

                StringBuffer buf = new StringBuffer();
                // The DELETE comes first so the condition row tied to an existing profile is gone
                // before a new one may be inserted for it.
                appendDeleteSql(setDeleteCondition(getKeyMap(map)), buf);

                genDataInheritanceProfile(map, buf);
                fileBuf.append(buf);
            }
        }
    }

    /**
     * Removes only CNT_CONDITION rows referenced by the matching profiles; the profile row itself
     * stays and is updated by the later UPDATE.
     */
    private void appendDeleteSql(String condition, StringBuffer buf) {
        buf.append("DELETE FROM CNT_CONDITION WHERE ID IN "
                + "(SELECT DESTINATION_CONDITION_ID FROM "
                + "CNT_DATA_INHERITANCE_PROFILE WHERE ID IN ("
                + condition + "))");

        buf.append(SQL_END_BLOCKER);
    }

    /**
     * Makes the profile INSERT a no-op when a row with the same domain, profile name and action id
     * already exists, so rerunning the script adds no duplicates.
     */
    private String setInsertCondition(Map<String, String> map, StringBuffer buf) {
        String condition = "  WHERE NOT EXISTS (SELECT 1 FROM CNT_DATA_INHERITANCE_PROFILE WHERE"
                + " $CONDITION)";
        // The NOT EXISTS clause is spliced in before the last ';' in the built INSERT, so the
        // builder output must end with its terminating ';'.
        buf.insert(
                buf.lastIndexOf(";"),
                condition.replace("$CONDITION", getConditionSql(map)));
        // For builder output "X;" the result is "X  WHERE NOT EXISTS (SELECT 1 FROM
        // CNT_DATA_INHERITANCE_PROFILE WHERE ...);".
        return buf.toString();
    }

    private String setDeleteCondition(Map<String, String> map) {
        String condition = "SELECT ID FROM CNT_DATA_INHERITANCE_PROFILE WHERE $CONDITION";

        // The result is used as the inner subselect of appendDeleteSql, matching profiles by the
        // key columns from getKeyMap.
        return condition.replace("$CONDITION", getConditionSql(map));
    }

    /**
     * Renames the row columns domain, id and actionId to the key column names; the same key map
     * feeds both the DELETE subselect and the INSERT guard, so both address the same row.
     */
    private Map<String, String> getKeyMap(Map<String, String> map) {
        Map<String, String> targetMap = new HashMap<String, String>();
        targetMap.put(DOMAIN_ID, map.get(DOMAIN));
        targetMap.put(PROFILE_NAME, map.get(ID));
        targetMap.put(ACTION_ID, map.get("actionId"));
        return targetMap;
    }

    private String getConditionSql(Map<String, String> map) {
        // Counts down to detect the final entry, since a HashMap gives no index during iteration.
        int length = map.size();
        StringBuffer conditionBuf = new StringBuffer();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // The last entry gets no trailing AND. HashMap iteration order decides the order of
            // the predicates, which does not change the result. Single quotes in values are
            // doubled so they stay inside the SQL literal.
            String value = StringUtils.replace(entry.getValue(), "'", "''");
            if (--length == 0) {
                // For keys DOMAIN_ID=d1, PROFILE_NAME=p1, ACTION_ID=a1 the result is DOMAIN_ID =
                // 'd1' AND PROFILE_NAME = 'p1' AND ACTION_ID = 'a1', in some order.
                conditionBuf.append(entry.getKey() + " = '" + value
                        + "'");
            } else {
                conditionBuf.append(entry.getKey() + " = '" + value
                        + "' AND ");
            }
        }
        return conditionBuf.toString();
    }

    private String getAttrValue(Node attrNode, String attribute) {
        String attrValue = null;
        try {
            // Reads the named attribute's text; getAttributes is null for non-element nodes, and
            // the resulting NullPointerException is turned into a null return.
            attrValue = XmlUtil
                    .getTextChildNodesValue(attrNode
                            .getAttributes()
                            .getNamedItem(attribute));
        } catch (NullPointerException e) {
            return null;
        }
        return attrValue;
    }

    /**
     * Generate sql for CNT_DATA_INHERITANCE_PROFILE.
     * 
     * @param map map saved with template info.
     * @param buf buffer of written content.
     */
    private void genDataInheritanceProfile(Map<String, String> map, StringBuffer buf) {
        // A HashMap, so INSERT column order follows hash order rather than the order of the puts
        // below.
        Map<String, Object> colVal = new HashMap<String, Object>();

        // Id, RevisionAndVersionInfo
        colVal.put("id", UUIDGenerator.getUUID());
        setRevAndVerInfo(colVal);

        // CreateInfo
        setCreateInfo(colVal);

        // ChangedInfo
        setChangedInfo(colVal);

        // ProfileName
        colVal.put("profileName", map.get(ID));

        // ActionId
        colVal.put("actionId", map.get("actionId"));

        // Version
        colVal.put("version", VERSION);

        // IsLatest
        colVal.put("isLatest", IS_LATEST);

        // DmrName
        colVal.put("dmrName", map.get("dmrName"));

        // DmrVersion
        colVal.put("dmrVersion", map.get("dmrVersion"));

        // SourceEntityName
        colVal.put("sourceEntityName", map.get(SRC_ENTITY_NAME));

        // DestinationEntityName
        colVal.put("destinationEntityName", map.get(DST_ENTITY_NAME));

        // DomainId
        colVal.put("domainId", map.get(DOMAIN));

        // RefNo
        colVal.put("refNo", map.get(ID));

        // Only these columns are rewritten on an existing profile; id, profile name, action id,
        // version and dmrVersion are left as stored.
        Map<String, Object> updateMap = new HashMap<String, Object>();
        setChangedInfo(updateMap);
        updateMap.put("dmrName", map.get("dmrName"));
        updateMap.put("sourceEntityName", map.get(SRC_ENTITY_NAME));
        updateMap.put("destinationEntityName", map.get(DST_ENTITY_NAME));
        setChangedInfo(updateMap);

        // DestinationCondition
        if (!map.get(DST_CONDITION).equals(BLANK)) {
            // The condition INSERT goes into buf ahead of the profile statements, so the new id
            // exists before the profile refers to it.
            String conditionId = createCondition(map, buf);

            colVal.put("destinationConditionId", conditionId);
            updateMap.put("destinationConditionId", conditionId);
        } else {
            // The old condition row is deleted above, so an existing row points at none.
            updateMap.put("destinationConditionId", null);
        }
        // Same three key columns as getKeyMap, so the UPDATE and the guarded INSERT address the
        // same row.
        Map<String, String> where = new HashMap<String, String>();
        where.put(DOMAIN_ID, map.get(DOMAIN));
        where.put(PROFILE_NAME, map.get(ID));
        where.put(ACTION_ID, map.get("actionId"));
        // The UPDATE precedes the INSERT: an existing row is refreshed, and a new row is inserted
        // only because NOT EXISTS then finds no match.
        buf.append(genUpdateSql(CNT_DATA_INHERITANCE_PROFILE, prop2ColAndAddQuote2Value(updateMap),
                where));

        insertSqlModel.setTable(CNT_DATA_INHERITANCE_PROFILE);
        insertSqlModel.setColVal(prop2ColAndAddQuote2Value(colVal));
        Map<String, String> targetMap = getKeyMap(map);
        buf.append(setInsertCondition(targetMap,
                new StringBuffer(insertSqlBuilder.build(insertSqlModel))));
        buf.append(LINE_BLOCKER);
    }

    /**
     * Inserts one CNT_CONDITION row holding the dstCondition expression and returns its fresh UUID
     * for the profile's destinationConditionId.
     */
    private String createCondition(Map<String, String> map, StringBuffer buf) {
        String conditionId = UUIDGenerator.getUUID();
        // LinkedHashMap keeps the condition columns in the order they are put here.
        Map<String, Object> colVal = new LinkedHashMap<String, Object>();
        colVal.put(ID, conditionId);
        // Name and refNo both take the profile id from the row.
        colVal.put("name", map.get(ID));
        colVal.put("refNo", map.get(ID));
        colVal.put("expression", map.get(DST_CONDITION));
        colVal.put("domainId", map.get(DOMAIN));
        colVal.put("createUser", SYSTEM);
        colVal.put("createUserName", SYSTEM);
        colVal.put("createdOn", SYSDATE);

        // Adds revision and entityVersion after the other columns, keeping them last in the
        // LinkedHashMap order.
        setRevAndVerInfo(colVal);

        insertSqlModel.setTable(CNT_CONDITION);
        insertSqlModel.setColVal(prop2ColAndAddQuote2Value(colVal));
        // Appends a newline after the builder output, so the condition INSERT stands on its own
        // line.
        buf.append(insertSqlBuilder.build(insertSqlModel) + LINE_BLOCKER);
        return conditionId;
    }

    private void setRevAndVerInfo(Map<String, Object> colVal) {
        colVal.put("revision", REVISION);
        colVal.put("entityVersion", ENTITY_VERSION);
    }

    private void setCreateInfo(Map<String, Object> colVal) {
        colVal.put("createUser", SYSTEM);
        colVal.put("createUserName", SYSTEM);
        colVal.put("createdOn", SYSDATE);
    }

    private void setChangedInfo(Map<String, Object> colVal) {
        colVal.put("updateUser", SYSTEM);
        colVal.put("updateUserName", SYSTEM);
        colVal.put("updatedOn", SYSDATE);
    }

    @Override
    public void validate(Document resources, MsgCollector messageCollector) {
        // Nothing need to do currently.
    }

    /**
     * Check data inheritance profile ID's max length.
     * 
     * @param resources resources document.
     * @param messageCollector message collector.
     * @param module module of the profile file.
     * @param filePath attribute of file xlsx element.
     * @param sheetPath attribute of sheet element.
     */
    private void validateDataInheritanceProfileId(Document resources,
            MsgCollector messageCollector, String module, String filePath, String sheetPath) {
        // Uses the same row path as processSheet, so it checks exactly the rows that would be
        // generated.
        NodeList dIPEls = XPathUtil.findNodeList(resources,
                GET_ALL_DIP_EXPRESSION
                        + filePath
                        + SHEETS_EXPRESSION
                        + sheetPath
                        + DATA_INHERITANCE_PROFILE_EXPRESSION);
        if (dIPEls != null) {
            for (int count = 0; count < dIPEls.getLength(); count++) {
                Map<String, String> map = new HashMap<String, String>();
                Node dIPEle = dIPEls.item(count);
                NodeList columns = dIPEle.getChildNodes();
                for (int index = 0; index < columns.getLength(); index++) {
                    String name = columns.item(index).getNodeName().trim();
                    String value = columns.item(index).getTextContent().trim();
                    map.put(name, value);
                }
                // With no module, domain "ABC" plus a 30-character id gives 33 characters and
                // raises the error; a module name adds its length as well.
                String dipId = module == null ? map.get(DOMAIN) + map.get(ID)
                        : module
                                + map.get(DOMAIN) + map.get(ID);
                if (dipId.length() > 32) {
                    messageCollector.error("ID : " + dipId + " exceed 32 digital!");
                }
            }
        }
    }

    private void validateSheet(Document resources, MsgCollector messageCollector, String filePath,
            String sheetPath) {
        NodeList dIPEls = XPathUtil.findNodeList(resources,
                GET_ALL_DIP_EXPRESSION
                        + filePath
                        + SHEETS_EXPRESSION
                        + sheetPath
                        + DATA_INHERITANCE_PROFILE_EXPRESSION);
        if (dIPEls != null) {
            for (int count = 0; count < dIPEls.getLength(); count++) {
                Node dIPEle = dIPEls.item(count);
                NodeList subRuleEle = dIPEle.getChildNodes();
                // Only elements present in the row are checked; a mandatory column with no element
                // raises no message.
                int amount = subRuleEle.getLength();
                for (int index = 0; index < amount; index++) {
                    String name = subRuleEle.item(index).getNodeName().trim();
                    String value = subRuleEle.item(index).getTextContent().trim();
                    if (ID.equals(name) || DST_ENTITY_NAME.equals(name) || "actionId".equals(name)
                            || "dmrName".equals(name) || "domainId".equals(name)) {
                        validateMandatoryField(name, value, messageCollector);
                    }
                }
            }
        }
    }

    private void validateMandatoryField(String name, String value, MsgCollector messageCollector) {
        // Values arrive trimmed, so an all-space cell counts as empty here.
        if (value.equals(BLANK)) {
            messageCollector.error("The " + name + " should not be empty!");
        }
    }

    /**
     * Convert property to column, and add quote to value.
     * 
     * @param colVal column value pair map.
     * @return converted colVal.
     */
    private Map<String, String> prop2ColAndAddQuote2Value(
            Map<String, Object> colVal) {
        Map<String, String> target = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> entry : colVal.entrySet()) {
            // A missing value is written as NULL. Values are classified by prefix: subselects get
            // brackets, values starting with "timestamp'" and the exact words "sysdate", "var" and
            // "revision" go in unquoted as SQL expressions. Only the remaining values are quoted. A
            // value containing a quote is quoted with each ' doubled, e.g. O'Neil becomes 'O''Neil'.
            if (entry.getValue() == null) {
                // A null value stays null in the column map instead of being quoted.
                target.put(property2Column(entry.getKey()), null);
            } else if (((String) entry.getValue()).startsWith("SELECT ID")) {
                // Subselects are wrapped in brackets so they stand as a single value, e.g. (SELECT
                // ID FROM ...).
                target.put(property2Column(entry.getKey()), appendBrackets(entry.getValue()));
            } else if (((String) entry.getValue()).startsWith("timestamp'")) {
                target.put(property2Column(entry.getKey()), (String) entry.getValue());
            } else if (((String) entry.getValue()).equals(SYSDATE)) {
                target.put(property2Column(entry.getKey()), (String) entry.getValue());
            } else if (((String) entry.getValue()).contains("'")) {
                target.put(property2Column(entry.getKey()),
                        quote(((String) entry.getValue()).replace("'", "''")));
            } else if (((String) entry.getValue()).equals("var")) {
                target.put(property2Column(entry.getKey()), (String) entry.getValue());
            } else if (((String) entry.getValue()).equals("revision")) {
                target.put(property2Column(entry.getKey()), (String) entry.getValue());
            } else {
                target.put(property2Column(entry.getKey()),
                        quote(entry.getValue()));
            }
        }
        return target;
    }

    /**
     * Convert property to column.
     * 
     * @param property property.
     * @return column.
     */
    private String property2Column(String property) {
        // Camel case becomes upper snake case, e.g. sourceEntityName becomes SOURCE_ENTITY_NAME;
        // upper-casing is locale-independent.
        return CharacterUtil
                .separateWordsByCapitalLetterWithUnderscore(property).toUpperCase(
                        Locale.ROOT);
    }

    private String quote(Object obj) {
        return "'" + ObjectUtils.toString(obj) + "'";
    }
    
    private String appendBrackets(Object obj) {
        return "(" + ObjectUtils.toString(obj) + ")";
    }

    /**
     * Gen update sql.
     * 
     * @param tableName name of table.
     * @param srcMap map which includes all updated column-value map.
     * @param whereClause where clause map.
     * @return update sql.
     */
    private String genUpdateSql(String tableName, Map<String, String> srcMap,
            Map<String, String> whereClause) {
        // Builds a statement of the form UPDATE T SET A = 'x' ,B = sysdate WHERE ...; each column
        // appends " ,".
        StringBuilder conditionBuf = new StringBuilder("UPDATE " + tableName + " SET ");
        for (Map.Entry<String, String> entry : srcMap.entrySet()) {
            // ID, DOMAIN_ID and NAME are skipped so key and identity columns are never rewritten
            // by the UPDATE.
            if (!entry.getKey().equals("ID")) {
            	if(!entry.getKey().equals(DOMAIN_ID) && !entry.getKey().equals("NAME")) {
                    conditionBuf.append(entry.getKey() + " = " + entry.getValue() + " ,");
                }
            }
        }
        // Removes the comma after the last column, leaving "B = sysdate " followed by WHERE; the
        // space before it keeps the SQL valid.
        conditionBuf.deleteCharAt(conditionBuf.length() - 1);

        // The WHERE clause reuses getConditionSql, so values in the key map are quoted and their
        // quotes doubled the same way.
        conditionBuf.append("WHERE " + getConditionSql(whereClause) + ";" +
                LINE_BLOCKER);

        return conditionBuf.toString();
    }
    
    /**
     * generate the inheritance constant java class from ftl.
     * By the way remove all the constants from current collector.
     * 
     * @param collector the constant value collector
     */
    private void genInheritanceConstants(ConstantCollector collector) {
        // With no collected constants, no file is written and the collector is left as is.
        if (MapUtils.isNotEmpty(collector.getAllConstants())) {
            String inheritanceConstantClass = null;
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("inheritanceConstantMap", collector.getAllConstants());
            // The template receives the constant map and the current time under createDate.
            params.put("createDate", new Date());
            try {
                inheritanceConstantClass = FreemarkerUtil.processTemplateIntoString(
                        INHERITANCE_CONSTANT_CLASS_TEMPLATE, params);
                String prodFileName = TARGET_CONSTANT_PATH + INHERITANCE_CONSTANTS_FILE_NAME;
                IOUtil.writeBytesToFile(inheritanceConstantClass.getBytes("UTF-8"), prodFileName);
            } catch (Exception e) {
                // Template and write errors both end up here and abort generation, unlike the
                // per-module SQL writes, which only log.
                throw new GenerationException("Fail to generate constant classes", e);
            }
            // Cleared after a successful write so a later run starts without these constants.
            collector.clearAllConstants();
            LOGGER.info("Gen out constants file : " + TARGET_CONSTANT_PATH + INHERITANCE_CONSTANTS_FILE_NAME);
        }
    }
}
