/*
 * Turns parsed data mapping rule workbooks into a SQL script for each workbook, and checks
 * processor counts before generation. process walks every dataMappingRule node and every sheet in
 * it. For each sheet, processSheet emits DELETE statements, then an UPDATE and a guarded INSERT
 * for the rule, then INSERTs for field mapping rules, conditions, customized processors and
 * processor templates. The script is written to one file per workbook. The sheet methods share
 * mutable state: dmrCommonInfo carries the rule id, name and domain to later steps, one
 * InsertSqlModel is reused for every insert, and messageCollector is set by process before
 * getFileContent uses it.
 */
package com.core.cbx.generator.target;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.common.util.IOUtil;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.common.util.XmlUtil;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.generator.Configuration;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.GeneratorConstants;
import com.core.cbx.generator.util.InsertSqlBuilder;
import com.core.cbx.generator.util.InsertSqlModel;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Generate sql of DML, customized_processor, field_mapping_rule, condition,processor_template
 * tables from mapping rule excel.
 */
public class DataMappingGenerator implements Generator {
  /**
   * Attribute and child element names read from the rule XML. The same strings also serve as
   * column-map keys, so ID becomes the ID column that genUpdateSql skips.
   */
  private static final String ID = "id";

  private static final String DESCRIPTION = "description";

  private static final String STATUS = "status";

  private static final String SRC_ENTITY_NAME = "srcEntityName";

  private static final String SRC_ENTITY_VERSION = "srcEntityVersion";

  private static final String DST_ENTITY_NAME = "dstEntityName";

  private static final String DST_ENTITY_VERSION = "dstEntityVersion";

  private static final String DOMAIN = "domain";

  private static final String EFFECTIVE_DATE = "effectiveDate";

  private static final String MODULE = "module";

  private static final String SRC_FIELD_ID = "srcFieldId";

  private static final String DST_FIELD_ID = "dstFieldId";

  private static final String DST_FIELD_TYPE = "dstFieldType";

  private static final String CONDITION = "condition";

  private static final String COLLECTION = "collection";

  private static final String ENTITY = "entity";

  private static final String TYPE = "type";

  private static final String IMPLEMENTATION_CLASS = "implementationClass";

  /**
   * Marks the top-level section row. The generator records that row's id as the parent of undotted
   * section paths, and the validation methods skip field lookup when a field id equals it.
   */
  private static final String ROOT = "$Root";

  private static final String BLANK = "";

  /**
   * Index 0, "Section", is the value compared throughout to decide whether a row is a section
   * mapping or a field mapping.
   */
  private static final String[] MAPPING_TYPE_VALUES = new String[]{
    "Section", "Field"};

  /**
   * Allowed-value lists that getFieldValues hands to validateSpecifiedValue. Comparison is exact
   * and case-sensitive.
   */
  private static final String[] MAPPED_VALUE_TYPE_VALUES = new String[]{
    "Constant", "Formula", "Field"};

  private static final String[] MAPPING_STRATEGY_VALUES = new String[]{
    "Multiple", "Aggregation"};

  private static final String[] AGGREGATION_TYPE_VALUES = new String[]{
    "sum", "average", "distinct", "first", "last"};

  private static final String[] PROCESSOR_TYPE_VALUES = new String[]{
    "PreProcessor", "PostProcessor", "MainProcessor"};

  /**
   * Ends each DELETE and the UPDATE. Built INSERTs are only followed by LINE_BLOCKER, because
   * setInsertCondition expects them to already end with ';'.
   */
  private static final String SQL_END_BLOCKER = ";\n";

  private static final char LINE_BLOCKER = '\n';

  /**
   * Generation uses this expression and validation uses FOR_MODULE_EXPRESSION. They hold the same
   * text, so both passes see the same workbooks.
   */
  private static final String GET_ALL_DMR_EXPRESSION = "/resource/dataMappingRule";

  private static final String SHEETS_EXPRESSION = "/sheet";

  private static final String FOR_MODULE_EXPRESSION = "/resource/dataMappingRule";

  private static final String DMR_ATTRIBUTE = "/DataMappingRule";

  /**
   * Appended after the workbook and sheet predicates. They select the rule rows, the processor
   * rows, and the processor rows whose type is PreProcessor or PostProcessor.
   */
  private static final String DMR_RULE_EXPRESSION = "/DataMappingRule/elements[@id='mappingRule']/*";

  private static final String DMR_PROCESSOR_EXPRESSION = "/DataMappingRule/elements[@id='customizedProcessor']/*";

  private static final String DMR_PREPROCESSOR_EXPRESSION = "/DataMappingRule/elements[@id='customizedProcessor']/element/type[text()='PreProcessor']";

  private static final String DMR_POSTPROCESSOR_EXPRESSION = "/DataMappingRule/elements[@id='customizedProcessor']/element/type[text()='PostProcessor']";

  /**
   * Attributes that validateDataMappingRuleAttr requires on the DataMappingRule node. It reports
   * only the first one that is missing.
   */
  private static final String MANDATORY_ATTRIBUTE_ARRAY[] = new String[]{
    ID, STATUS, SRC_ENTITY_NAME, SRC_ENTITY_VERSION,
    DST_ENTITY_NAME, DST_ENTITY_VERSION, DOMAIN};

  private static final String CNT_DATA_MAPPING_RULE = "CNT_DATA_MAPPING_RULE";

  private static final String CNT_FIELD_MAPPING_RULE = "CNT_FIELD_MAPPING_RULE";

  private static final String CNT_CONDITION = "CNT_CONDITION";

  private static final String CNT_PROCESSOR_TEMPLATE = "CNT_PROCESSOR_TEMPLATE";

  private static final String CNT_CUSTOMIZED_PROCESSOR = "CNT_CUSTOMIZED_PROCESSOR";

  /**
   * Relative paths, so processor templates are read from, and scripts are written to, directories
   * under the process working directory.
   */
  private static final String TEMPLATE_PATH = "excel"
    + File.separator + "inheritance" + File.separator + "template" + File.separator;

  private static final String TARGET_SYSTEM_PATH = "output" + File.separator + "scripts"
    + File.separator;

  private static final String FILE_NAME = "DML_DATA_MAPPING_RULE.sql";

  /**
   * Fixed values written into every generated row by setRevAndVerInfo and handleDataMappingRule.
   */
  private static final String ENTITY_VERSION = "1";

  private static final String REVISION = "0";

  private static final String VERSION = "1";

  private static final String IS_LATEST = "0";

  CNTLogger logger = LogFactory.getLogger(DataMappingGenerator.class);

  /**
   * Per-sheet state keyed by dataMappingRuleId, dmrName and domainId. handleDataMappingRule fills
   * the last two, so it must run before the field-rule and processor handlers that read them.
   */
  private final Map<String, String> dmrCommonInfo = new HashMap<String, String>();

  /**
   * A single mutable model shared by every insert. Each build must directly follow its own
   * setTable and setColVal calls, or it would emit the previous table or columns.
   */
  private final InsertSqlModel insertSqlModel = new InsertSqlModel(null, null, null);

  private final InsertSqlBuilder insertSqlBuilder = InsertSqlBuilder.getInstance();

  /**
   * Assigned in process. getFileContent reports read errors through it, so templates are only read
   * after process has run.
   */
  private MsgCollector messageCollector;

  /**
   * For each rule workbook, builds one buffer from all its sheets, wraps it and writes it out. Any
   * earlier error in the shared collector suppresses all output.
   */
  @Override
  public void process(Document resources, MsgCollector messageCollector,
                      Map<String, Object> context) {
    // When validate has run first with the same collector, any error it recorded stops generation
    // here.
    if (messageCollector.hasErrMsg()) {
      return;
    }

    this.messageCollector = messageCollector;

    NodeList dmrNodes = XPathUtil.findNodeList(resources, GET_ALL_DMR_EXPRESSION);

    Configuration configuration = Configuration.getConfiguration();
    int lineLength = NumberUtils.toInt(configuration.get(GeneratorConstants.TARGET_LINE_LENGTH),
      GeneratorConstants.DEFAULT_SQL_LINE_LENGTH);

    for (int count = 0; count < dmrNodes.getLength(); count++) {
      // A new buffer for each workbook node, so each node produces its own output file.
      StringBuffer fileBuf = new StringBuffer();
      String module = getAttrValue(dmrNodes.item(count), MODULE);
      String filePath;
      if (module != null) {
        // Selects the workbook by its position attribute. For example, module "abc" gives
        // "[@position='abc_dataMappingRule.xlsx']". With no module attribute, the default workbook
        // name is used.
        filePath = new StringBuilder().append("[@position='").append(module).append("_dataMappingRule.xlsx").append("']").toString();
      } else {
        filePath = "[@position='dataMappingRule.xlsx']";
      }
      NodeList sheets = XPathUtil.findNodeList(resources, GET_ALL_DMR_EXPRESSION + filePath + SHEETS_EXPRESSION);

      for (int index = 0; index < sheets.getLength(); index++) {
        // Selects one sheet by its id attribute, for example "[@id='R1']". The processor-count
        // messages later read the rule name back out of this string.
        String sheetPath = "[@id='" + getAttrValue(sheets.item(index), ID) + "']";

        processSheet(resources, filePath, sheetPath, module, fileBuf);
      }

      try {
        // Wrapping runs once, over the whole workbook script, after every sheet has been appended.
        String wrappedSql = CharacterUtil.wrapLine(fileBuf.toString(), ",", lineLength);
        if (module != null) {
          // For example, module "abc" writes output/scripts/ABC_DML_DATA_MAPPING_RULE.sql. Without
          // a module, the file is DML_DATA_MAPPING_RULE.sql.
          IOUtil.writeBytesToFile(wrappedSql
            .getBytes("UTF-8"), TARGET_SYSTEM_PATH + module.toUpperCase() + "_" + FILE_NAME);
        } else {
          IOUtil.writeBytesToFile(wrappedSql
            .getBytes("UTF-8"), TARGET_SYSTEM_PATH + FILE_NAME);
        }
      } catch (UnsupportedEncodingException e) {
        // Write failures are only logged, and the loop goes on to the next workbook.
        LogFactory.getLogger(DataMappingGenerator.class).error("error.generator.Encoding",
          "Sql cannot be write with UTF-8 encoding.", e);
      } catch (IOException e) {
        LogFactory.getLogger(DataMappingGenerator.class).error("error.generator.IOException",
          "Lable cannot be write to file.", e);
      }
    }
  }

  /**
   * Emits one sheet's SQL in a fixed order: deletes, then the rule, then field rules, then
   * processors. Each step depends on dmrCommonInfo values set by an earlier one.
   */
  private void processSheet(Document resources, String filePath, String sheetPath, String module, StringBuffer fileBuf) {
    // Handle data mapping rule.
    Node dmrAttrNode = XPathUtil.findNode(resources, GET_ALL_DMR_EXPRESSION + filePath + SHEETS_EXPRESSION + sheetPath + DMR_ATTRIBUTE);

    // Generate delete sql.
    String condition = setDeleteCondition(getKeyMap(dmrAttrNode));
    // Existing child rows for the same rule key are deleted first, so running the script again
    // replaces them instead of duplicating them.
    appendDeleteSql(fileBuf, condition);

    // This fresh UUID is only used as the ID of the rule's own INSERT.
    dmrCommonInfo.put("dataMappingRuleId", UUIDGenerator.getUUID());

    handleDataMappingRule(fileBuf, dmrAttrNode);
    // Child rows get the subquery instead of the UUID. prop2ColAndAddQuote2Value brackets it, so
    // the child's DATA_MAPPING_RULE_ID resolves in the database. That is needed because the rule
    // INSERT is skipped when a rule with the same key already exists, and the new UUID would then
    // match no row.
    dmrCommonInfo.put("dataMappingRuleId", condition);
    handleFieldMappingRule(resources, fileBuf, filePath, sheetPath);

    handleCustomizedProcessor(resources, fileBuf, filePath, sheetPath);
  }

  /**
   * The order matters. Template deletes find their rows through CNT_CUSTOMIZED_PROCESSOR, and
   * condition deletes find theirs through CNT_FIELD_MAPPING_RULE. Deleting processors or field
   * rules first would leave those rows unreachable.
   */
  private void appendDeleteSql(StringBuffer buf, String condition) {
    deleteProcessorTemplate(condition, buf);
    deleteCustomizedProcessor(condition, buf);
    deleteCondition(condition, buf);

    deleteFieldMappingRule(condition, buf);
  }

  /**
   * The parameter holds the rule-lookup subquery text, not an id, so this deletes the conditions
   * referenced by the rule's field mapping rules.
   */
  private void deleteCondition(String dataMappingRuleId, StringBuffer buf) {
    buf.append(
      "DELETE FROM CNT_CONDITION"
        + " WHERE ID IN "
        + "("
        + " SELECT SECTION_CONDITION_ID FROM CNT_FIELD_MAPPING_RULE WHERE DATA_MAPPING_RULE_ID IN (" + dataMappingRuleId + ")"
        + ")");
    buf.append(SQL_END_BLOCKER);
  }

  private void deleteFieldMappingRule(String dataMappingRuleId, StringBuffer buf) {
    buf.append(
      "DELETE FROM CNT_FIELD_MAPPING_RULE "
        + "WHERE DATA_MAPPING_RULE_ID IN (" + dataMappingRuleId + ")");
    buf.append(SQL_END_BLOCKER);
  }

  private void deleteCustomizedProcessor(String dataMappingRuleId, StringBuffer buf) {
    buf.append(
      "DELETE FROM CNT_CUSTOMIZED_PROCESSOR "
        + "WHERE DATA_MAPPING_RULE_ID IN (" + dataMappingRuleId + ")");
    buf.append(SQL_END_BLOCKER);
  }

  /**
   * The result nests two subqueries: template rows whose PROCESSOR_ID is in the processors whose
   * DATA_MAPPING_RULE_ID is in the rules matching the key.
   */
  private void deleteProcessorTemplate(String dataMappingRuleId, StringBuffer buf) {
    buf.append("DELETE FROM CNT_PROCESSOR_TEMPLATE "
      + "WHERE PROCESSOR_ID IN (" + "SELECT ID FROM CNT_CUSTOMIZED_PROCESSOR "
      + "WHERE DATA_MAPPING_RULE_ID IN (" + dataMappingRuleId + ")" + ")");
    buf.append(SQL_END_BLOCKER);
  }

  /**
   * Emits one INSERT per rule row, in document order. parentSectionIdMap maps each section's
   * destination path to that section row's id. currentSectionMappingId is the most recent section,
   * which later field rows attach to as their parent. Parent sections must therefore appear before
   * their children.
   */
  private void handleFieldMappingRule(Document resources,
                                      StringBuffer fieldMappingRuleBuf, String filePath, String sheetPath) {
    // Handle field mapping rule.
    NodeList fmrNodes = XPathUtil.findNodeList(resources, GET_ALL_DMR_EXPRESSION + filePath + SHEETS_EXPRESSION + sheetPath + DMR_RULE_EXPRESSION);
    Map<String, String> parentSectionIdMap = new HashMap<String, String>();
    String currentSectionMappingId = null;

    for (int count = 0; count < fmrNodes.getLength(); count++) {
      // LinkedHashMap keeps the insertion order, so columns come out in the order they were added.
      Map<String, String> colVal = new LinkedHashMap<String, String>();
      Node eachRecord = fmrNodes.item(count);
      NodeList columns = eachRecord.getChildNodes();

      int amount = columns.getLength();
      String entityId = UUIDGenerator.getUUID();
      String dstFieldId = null;

      // This flag only takes effect if mappingType appears among a row's children before
      // srcFieldId and dstFieldId.
      boolean isSection = false;

      colVal.put(ID, entityId);
      colVal.put("dataMappingRuleId", dmrCommonInfo
        .get("dataMappingRuleId"));
      colVal.put("domainId", dmrCommonInfo.get("domainId"));

      setRevAndVerInfo(colVal);

      for (int index = 0; index < amount; index++) {

        String name = columns.item(index).getNodeName();
        String value = columns.item(index).getTextContent();

        if ("mappingType".equals(name)) {
          colVal.put("mappingType", value);
          if (value.equals(MAPPING_TYPE_VALUES[0])) {
            isSection = true;
          }
        } else if (SRC_FIELD_ID.equals(name)) {
          // A source id of "$Root" makes this row the current section for the field rows that
          // follow.
          if (value.equals(ROOT)) {
            currentSectionMappingId = entityId;
            colVal.put("sourceFieldId", value);
          } else {
            if (isSection) {
              if (value.contains(".")) {
                colVal.put("sourceFieldId", value);
              } else {
                colVal.put("sourceFieldId", value);
              }
            } else {
              colVal.put("sourceFieldId", value);
            }
          }
        } else if (DST_FIELD_ID.equals(name)) {
          // For section rows, a dotted path such as "a.b.c" takes its parent from the section
          // registered for "a.b". If that parent is missing, generation aborts. An undotted path
          // other than "$Root" uses the root section as its parent, and "$Root" registers itself.
          if (isSection) {
            if (value.contains(".")) {
              colVal.put("destinationFieldId", value);

              String parentFieldId = value.substring(0,
                value.lastIndexOf("."));
              String parentSecId = parentSectionIdMap.get(parentFieldId);

              if (StringUtils.isEmpty(parentSecId)) {
                logger.fatal("Definition Error",
                  "No parent section defined: " + parentFieldId);
                throw new GenerationException("No parent section defined: "
                  + parentFieldId);
              }

              colVal.put(
                "parentSectionMappingRuleId",
                parentSecId);
            } else {
              if (!ROOT.equals(value)) {
                colVal
                  .put(
                    "parentSectionMappingRuleId",
                    parentSectionIdMap.get(ROOT));
              } else {
                parentSectionIdMap.put(ROOT, entityId);
              }

              colVal.put(
                "destinationFieldId", value);
            }

            // Registers this section's path, so deeper sections can find it, and makes it the
            // parent for the field rows that follow.
            parentSectionIdMap.put(value, entityId);
            currentSectionMappingId = entityId;
          } else {
            colVal.put("destinationFieldId",
              value);
            colVal.put(
              "parentSectionMappingRuleId",
              currentSectionMappingId);
          }
          // Kept for naming the condition. This assumes dstFieldId comes before condition among
          // the row's children; otherwise the name gets a null or earlier value.
          dstFieldId = value;
        } else if (DST_FIELD_TYPE.equals(name)) {
          colVal.put("destinationFieldType", value);
        } else if (CONDITION.equals(name)) {
          // A non-blank condition appends its CNT_CONDITION insert before this field rule's
          // insert, and links the new row through sectionConditionId.
          if (!value.equals(BLANK)) {
            String conditionId = createCondition(dmrCommonInfo, value, dstFieldId, fieldMappingRuleBuf);
            colVal.put("sectionConditionId", conditionId);
          }
        } else {
          // Any other child element is copied unchanged and becomes a column through
          // property2Column.
          colVal.put(name, value);
        }
      }

      // The shared model is reset here because createCondition may have set it to CNT_CONDITION
      // while this row was being read.
      insertSqlModel.setTable(CNT_FIELD_MAPPING_RULE);
      logger.debug("Count: " + count + ", Field Rule: " + colVal);
      insertSqlModel.setColVal(prop2ColAndAddQuote2Value(colVal));

      fieldMappingRuleBuf.append(insertSqlBuilder
        .build(insertSqlModel) + LINE_BLOCKER);
    }
  }

  /**
   * Emits one CNT_CUSTOMIZED_PROCESSOR insert per processor row. An optional
   * CNT_PROCESSOR_TEMPLATE insert comes before it, keyed by this processor's generated id.
   */
  private void handleCustomizedProcessor(Document resources,
                                         StringBuffer customizedProcessorBuf, String filePath, String sheetPath) {
    //Handle customized processor.
    NodeList crNodes = XPathUtil.findNodeList(resources, GET_ALL_DMR_EXPRESSION + filePath + SHEETS_EXPRESSION + sheetPath + DMR_PROCESSOR_EXPRESSION);
    for (int count = 0; count < crNodes.getLength(); count++) {
      Map<String, String> colVal = new LinkedHashMap<String, String>();
      Node eachRecord = crNodes.item(count);
      NodeList columns = eachRecord.getChildNodes();

      int amount = columns.getLength();
      String entityId = UUIDGenerator.getUUID();

      colVal.put(ID, entityId);
      colVal.put("dataMappingRuleId", dmrCommonInfo
        .get("dataMappingRuleId"));
      colVal.put("domainId", dmrCommonInfo.get("domainId"));

      setRevAndVerInfo(colVal);

      String templateName = null;
      for (int index = 0; index < amount; index++) {

        String name = columns.item(index).getNodeName();
        String value = columns.item(index).getTextContent();
        if (TYPE.equals(name)) {
          colVal.put("processorType", value);
        } else if (IMPLEMENTATION_CLASS.equals(name)) {
          colVal.put("processorImpl", value);
        } else if ("templateName".equals(name)) {
          // The template is created only if templateName appears before templateFile among the
          // row's children.
          templateName = value;
        } else if ("templateFile".equals(name)
          && (templateName != null && value != null)) {
          String templateId = createProcessorTemplate(dmrCommonInfo,
            entityId, templateName, value, customizedProcessorBuf);
          colVal.put("templateId", templateId);
        }
      }

      insertSqlModel.setTable(CNT_CUSTOMIZED_PROCESSOR);
      insertSqlModel.setColVal(prop2ColAndAddQuote2Value(colVal));

      customizedProcessorBuf.append(insertSqlBuilder
        .build(insertSqlModel) + LINE_BLOCKER);
    }
  }

  /**
   * Inserts a condition row and returns its id. The name and refNo are the rule name followed by
   * the destination field id, for example rule "R1" and field "items" give "R1items". The value
   * "sysdate" for createdOn is left unquoted, so the database sets the time.
   */
  private String createCondition(Map<String, String> map, String expression,
                                 String dstFieldId, StringBuffer buf) {
    String conditionId = UUIDGenerator.getUUID();
    Map<String, String> colVal = new LinkedHashMap<String, String>();
    colVal.put(ID, conditionId);
    colVal.put("name", map.get("dmrName") + dstFieldId);
    colVal.put("refNo", map.get("dmrName") + dstFieldId);
    colVal.put("expression", expression);
    colVal.put("domainId", map.get("domainId"));
    colVal.put("createUser", "system");
    colVal.put("createUserName", "system");
    colVal.put("createdOn", "sysdate");
    setRevAndVerInfo(colVal);

    insertSqlModel.setTable(CNT_CONDITION);
    insertSqlModel.setColVal(prop2ColAndAddQuote2Value(colVal));
    buf.append(insertSqlBuilder.build(insertSqlModel) + LINE_BLOCKER);

    return conditionId;
  }

  /**
   * Stores the template file's text as templateContent, read relative to TEMPLATE_PATH, and
   * returns the new template id for the processor row.
   */
  private String createProcessorTemplate(Map<String, String> map,
                                         String processorId, String templateName, String templateFile,
                                         StringBuffer buf) {
    String templateId = UUIDGenerator.getUUID();
    Map<String, String> colVal = new LinkedHashMap<String, String>();
    colVal.put(ID, templateId);
    setRevAndVerInfo(colVal);
    colVal.put("processorId", processorId);
    colVal.put("templateName", templateName);
    colVal.put("domainId", map.get("domainId"));
    colVal.put("templateContent", getFileContent(
      TEMPLATE_PATH, templateFile));

    insertSqlModel.setTable(CNT_PROCESSOR_TEMPLATE);
    insertSqlModel.setColVal(prop2ColAndAddQuote2Value(colVal));
    buf.append(insertSqlBuilder.build(insertSqlModel) + LINE_BLOCKER);

    return templateId;
  }

  /**
   * Returns the file's lines, each followed by '\n'. A blank file name gives empty content. A read
   * failure is recorded in messageCollector and returns whatever was read before it, so the insert
   * is still emitted.
   */
  private String getFileContent(String pathName, String fileName) {
    if (StringUtils.isBlank(fileName)) {
      return BLANK;
    }

    StringBuffer buf = new StringBuffer();
    Reader reader = null;
    try {
      reader = new FileReader(pathName + fileName);
      for (String data : IOUtils.readLines(reader)) {
        buf.append(data + LINE_BLOCKER);
      }
    } catch (IOException e) {
      messageCollector.error("Can't read file: " + pathName + fileName);
    } finally {
      IOUtils.closeQuietly(reader);
    }
    return buf.toString();
  }

  private void setCreateInfo(Map<String, String> colVal) {
    colVal.put("createUser", "system");
    colVal.put("createUserName", "system");
    colVal.put("createdOn", "sysdate");
  }

  private void setRevAndVerInfo(Map<String, String> colVal) {
    colVal.put("revision", REVISION);
    colVal.put("entityVersion", ENTITY_VERSION);
  }

  /**
   * Runs the same workbook and sheet iteration as process, but only reports errors through the
   * collector. It emits no SQL.
   */
  @Override
  public void validate(Document resources, MsgCollector messageCollector) {
    NodeList dmrNodes = XPathUtil.findNodeList(resources, FOR_MODULE_EXPRESSION);

    for (int count = 0; count < dmrNodes.getLength(); count++) {

      String module = getAttrValue(dmrNodes.item(count), MODULE);
      String filePath;
      if (module != null) {
        filePath = new StringBuilder().append("[@position='").append(module).append("_dataMappingRule.xlsx").append("']").toString();
      } else {
        filePath = "[@position='dataMappingRule.xlsx']";
      }

      NodeList sheets = XPathUtil.findNodeList(resources, FOR_MODULE_EXPRESSION + filePath + SHEETS_EXPRESSION);

      for (int index = 0; index < sheets.getLength(); index++) {
        String sheetPath = "[@id='" + getAttrValue(sheets.item(index), ID)
          + "']";
        validateSheet(resources, messageCollector, filePath, sheetPath);
      }
    }
  }

  /**
   * Reports an error when module, domain and rule id, joined together, are longer than 32
   * characters. For example, "abc", "D" and "R1" give "abcDR1", which has 6 characters.
   */
  private void validateDataMappingRuleId(Document resources, MsgCollector messageCollector, String module, String filePath, String sheetPath) {
    // Handle data mapping rule.
    Node dmrAttrNode = XPathUtil.findNode(resources, FOR_MODULE_EXPRESSION + filePath + SHEETS_EXPRESSION + sheetPath + DMR_ATTRIBUTE);
    //Check data mapping rule id
    if (dmrAttrNode != null) {
      String id = module == null ? getAttrValue(dmrAttrNode, DOMAIN) + getAttrValue(dmrAttrNode, ID) : module + getAttrValue(dmrAttrNode, DOMAIN) + getAttrValue(dmrAttrNode, ID);
      if (id.length() > 32) {
        messageCollector.error("ID : " + id + " exceed 32 digital!");
      }
    }
  }

  /**
   * Per sheet, only the pre- and post-processor count checks run.
   */
  private void validateSheet(Document resources, MsgCollector messageCollector, String filePath, String sheetPath) {
    validateCustomProcessor(resources, messageCollector, filePath, sheetPath);
  }

  /**
   * Stops at the first mandatory attribute that is absent. Entity names are checked only when all
   * of them are present.
   */
  private void validateDataMappingRuleAttr(Document resources, MsgCollector messageCollector, String filePath, String sheetPath) {
    Node dmrAttrNode = XPathUtil.findNode(resources, FOR_MODULE_EXPRESSION + filePath + SHEETS_EXPRESSION + sheetPath + DMR_ATTRIBUTE);
    if (dmrAttrNode != null) {
      for (String attribute : MANDATORY_ATTRIBUTE_ARRAY) {
        String attrValue = getAttrValue(dmrAttrNode, attribute);
        if (attrValue == null) {
          messageCollector.error("The attribute of " + attribute
            + "can not be empty!");
          return;
        }
      }
      validateEntityName(messageCollector, getAttrValue(dmrAttrNode,
        SRC_ENTITY_NAME), getAttrValue(dmrAttrNode, DST_ENTITY_NAME));
    }
  }

  /**
   * Reports an error for each name that has no latest definition. A DataException is only logged,
   * so that name produces no error.
   */
  private void validateEntityName(MsgCollector messageCollector,
                                  String... entityNames) {
    List<String> entityArray = new ArrayList<String>();
    CollectionUtils.addAll(entityArray, entityNames);

    for (String entityName : entityArray) {
      try {
        if (EntityDefModel.getEntityDefinition(entityName,
          EntityDefManager.getLatestEntityVersion(entityName)) == null) {

          messageCollector
            .error("The srcEntityName or dstEntityName is incorrect!");
        }
      } catch (DataException e) {
        logger.info("Cannot get entity definition according to " + entityName);
      }
    }
  }

  /**
   * Checks each rule row against cross-field rules and allowed values, then resolves its field
   * ids. Section rows change the entity that the following field rows are checked against,
   * separately for the source side and the destination side.
   */
  private void validateFieldMappingRuleEls(Document resources, MsgCollector messageCollector, String filePath, String sheetPath) {
    NodeList ruleEls = XPathUtil.findNodeList(resources, FOR_MODULE_EXPRESSION + filePath + SHEETS_EXPRESSION + sheetPath + DMR_RULE_EXPRESSION);
    Node dmrAttrNode = XPathUtil.findNode(resources, FOR_MODULE_EXPRESSION + filePath + SHEETS_EXPRESSION + sheetPath + DMR_ATTRIBUTE);

    String currentSrcEntityName = getAttrValue(dmrAttrNode, SRC_ENTITY_NAME);
    String currentDstEntityName = getAttrValue(dmrAttrNode, DST_ENTITY_NAME);

    if (ruleEls != null) {
      for (int count = 0; count < ruleEls.getLength(); count++) {
        // Names and values are trimmed here, unlike in generation, so surrounding whitespace does
        // not cause false mismatches.
        Map<String, String> map = new HashMap<String, String>();
        Node ruleEle = ruleEls.item(count);
        NodeList subRuleEle = ruleEle.getChildNodes();

        int amount = subRuleEle.getLength();

        for (int index = 0; index < amount; index++) {
          String name = subRuleEle.item(index).getNodeName().trim();
          String value = subRuleEle.item(index).getTextContent().trim();

          map.put(name, value);
        }

        // A Section row other than the root needs a mappingStrategy. An Aggregation section also
        // needs an aggregationType.
        if (map.get("mappingStrategy").equals(BLANK)
          && map.get("mappingType").equals(
          MAPPING_TYPE_VALUES[0]) && !map.get(DST_FIELD_ID).equals(ROOT)) {
          messageCollector
            .error("mappingStrategy should be set for '"
              + MAPPING_TYPE_VALUES[0] + "' mapping");
        }
        if (map.get("mappingStrategy").equals(
          MAPPING_STRATEGY_VALUES[1])
          && map.get("mappingType").equals(
          MAPPING_TYPE_VALUES[0])
          && map.get("aggregationType").equals(BLANK)) {
          messageCollector
            .error("The aggregationType can not be empty "
              + "when mappingType is section and mappingStrategy is Aggregation");
        }

        validateSpecifiedValue("mappingType",
          map.get("mappingType"), true, messageCollector);
        validateSpecifiedValue(DST_FIELD_ID,
          map.get(DST_FIELD_ID), true, messageCollector);
        validateSpecifiedValue("mappingStrategy",
          map.get("mappingStrategy"), false,
          messageCollector);
        validateSpecifiedValue("mappedValueType",
          map.get("mappedValueType"), false,
          messageCollector);
        validateSpecifiedValue("aggregationType",
          map.get("aggregationType"), false,
          messageCollector);

        currentSrcEntityName = validateFieldId(messageCollector, dmrAttrNode,
          currentSrcEntityName, map, true);
        currentDstEntityName = validateFieldId(messageCollector, dmrAttrNode,
          currentDstEntityName, map, false);
      }
    }
  }

  /**
   * Returns the entity used for later field rows. A section row resolves its path from the root
   * entity and returns the entity it reaches. A field row is checked against the current entity,
   * which stays unchanged. "$Root" is not checked.
   */
  private String validateFieldId(MsgCollector messageCollector,
                                 Node dmrAttrNode, String currentEntityName, Map<String, String> map,
                                 boolean isSrcFieldId) {
    String fieldId = isSrcFieldId ? map.get(SRC_FIELD_ID) : map
      .get(DST_FIELD_ID);
    String rootEntityName = isSrcFieldId ? getAttrValue(dmrAttrNode,
      SRC_ENTITY_NAME) : getAttrValue(dmrAttrNode, DST_ENTITY_NAME);
    String mappingType = map.get("mappingType");

    if (!fieldId.equals(ROOT)) {
      if (mappingType.equals(MAPPING_TYPE_VALUES[0])) {

        currentEntityName = checkAndlookupEntity(rootEntityName, map,
          messageCollector, isSrcFieldId);
      } else {
        checkFieldId(currentEntityName, map, messageCollector, isSrcFieldId);
      }
    }
    return currentEntityName;
  }

  /**
   * Walks the dotted path one segment at a time and follows each field's entity lookup. For
   * example, "a.b" from E looks up "a" in E, then "b" in the entity that "a" refers to. On a
   * missing segment, it reports the error and returns BLANK as the new current entity.
   */
  private String checkAndlookupEntity(String rootEntityName,
                                      Map<String, String> map, MsgCollector messageCollector,
                                      boolean isSrcFieldId) {
    String rowFieldId = isSrcFieldId ? map.get(SRC_FIELD_ID) : map
      .get(DST_FIELD_ID);
    String[] fieldIds = rowFieldId.split("\\.");
    String entityName = rootEntityName;
    FieldDefinition fieldDef = null;
    for (String fieldId : fieldIds) {
      fieldDef = getFieldDefinition(entityName, fieldId);
      if (fieldDef == null) {
        if (isSrcFieldId) {
          messageCollector.error("Can not find the srcfieldId:" + fieldId
            + " according to Entity Name:" + entityName);
        } else {
          messageCollector.error("Can not find the dstfieldId:" + fieldId
            + " according to Entity Name:" + entityName);
        }
        return BLANK;
      }
      entityName = fieldDef.getEntityLookup();
    }
    // Only the last segment's definition is checked against dstFieldType and mappingType, and only
    // on the destination side.
    if (fieldDef != null && !isSrcFieldId) {
      checkDstFieldTypeAndMappingType(fieldDef.getFieldType(), map,
        messageCollector);
    }

    return entityName;
  }

  /**
   * An empty source field id passes without a lookup. An empty destination id is still looked up
   * and reported.
   */
  private void checkFieldId(String entityName, Map<String, String> map,
                            MsgCollector messageCollector, boolean isSrcFieldId) {
    String fieldId = isSrcFieldId ? map.get(SRC_FIELD_ID) : map
      .get(DST_FIELD_ID);
    if (fieldId.equals(BLANK) && isSrcFieldId) {
      return;
    }
    FieldDefinition fieldDef = getFieldDefinition(entityName, fieldId);
    if (fieldDef == null) {
      if (isSrcFieldId) {
        messageCollector.error("Can not find the srcfieldId:" + fieldId
          + " according to Entity Name:" + entityName);
      } else {
        messageCollector.error("Can not find the dstfieldId:" + fieldId
          + " according to Entity Name:" + entityName);
      }
    } else {
      if (!isSrcFieldId) {
        checkDstFieldTypeAndMappingType(fieldDef.getFieldType(), map,
          messageCollector);
      }
    }
  }

  /**
   * A collection field must have dstFieldType collection and, if it does, mapping type Section;
   * only the first mismatch is reported. An entity field checks both conditions separately, so
   * both can be reported.
   */
  private void checkDstFieldTypeAndMappingType(String fieldType,
                                               Map<String, String> map, MsgCollector messageCollector) {
    String fieldId = map.get(DST_FIELD_ID);
    if (fieldType.equals(COLLECTION)) {
      if (!map.get(DST_FIELD_TYPE).equals(COLLECTION)) {
        messageCollector.error(new StringBuilder().append("The dstFieldId: ").append(
          fieldId).append(" belongs to collection, ").append(
          "so dstfieldType should be collection").toString());
      } else if (!map.get("mappingType").equals(
        MAPPING_TYPE_VALUES[0])) {
        messageCollector.error(new StringBuilder().append("The dstFieldId: ").append(
          fieldId).append(" belongs to collection, ").append(
          "so mappingType should be Section").toString());
      }
    } else if (fieldType.equals(ENTITY)) {
      if (!map.get(DST_FIELD_TYPE).equals(ENTITY)) {
        messageCollector.error(new StringBuilder().append("The dstFieldId of ").append(
          fieldId).append(" belongs to entity, ").append(
          "so dstfieldType should be entity").toString());
      }
      if (!map.get("mappingType").equals(
        MAPPING_TYPE_VALUES[0])) {
        messageCollector.error(new StringBuilder().append("The dstFieldId of ").append(
          fieldId).append(" belongs to entity, ").append(
          "so mappingType should be Section").toString());
      }
    }
  }


  /**
   * Returns null both when the field is not defined and when the lookup throws DataException.
   */
  private FieldDefinition getFieldDefinition(String entityName, String fieldId) {
    try {
      return EntityDefManager.getFieldDefinition(entityName,
        EntityDefManager.getLatestEntityVersion(entityName), fieldId);
    } catch (DataException e) {
      logger.info("Cannot get field definition according to " + entityName);
    }
    return null;
  }

  /**
   * A blank mandatory value is reported. A non-blank value is compared with its allowed list.
   * Names with no list, such as dstFieldId or implementationClass, are only checked for being
   * empty.
   */
  private void validateSpecifiedValue(String name, String value,
                                      boolean mandatory, MsgCollector messageCollector) {
    if (mandatory && value.equals(BLANK)) {
      messageCollector.error("The " + name + " should not be empty!");
    }
    if (!value.equals(BLANK)) {
      String[] values = getFieldValues(name);
      if (values == null) {
        return;
      }
      if (!isMatchedInArray(value, values)) {
        messageCollector.error("The " + name + " should be "
          + arrayToStringInfo(values));
      }
    }
  }

  /**
   * For example, {"sum", "average"} becomes "sum/ average/ ", trailing separator included.
   */
  private String arrayToStringInfo(String[] array) {
    StringBuffer buf = new StringBuffer();
    for (String str : array) {
      buf.append(str + "/ ");
    }
    return buf.toString();
  }

  /**
   * Returns null for any name without a fixed value set. validateSpecifiedValue skips the list
   * check in that case.
   */
  private String[] getFieldValues(String fieldName) {
    if (fieldName.equals("mappingStrategy")) {
      return MAPPING_STRATEGY_VALUES;
    } else if (fieldName.equals("mappedValueType")) {
      return MAPPED_VALUE_TYPE_VALUES;
    } else if (fieldName.equals("mappingType")) {
      return MAPPING_TYPE_VALUES;
    } else if (fieldName.equals("aggregationType")) {
      return AGGREGATION_TYPE_VALUES;
    } else if (fieldName.equals(TYPE)) {
      return PROCESSOR_TYPE_VALUES;
    }
    return null;
  }

  private boolean isMatchedInArray(String targetValue, String[] allowedValues) {
    for (String value : allowedValues) {
      if (value.equals(targetValue)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Requires type and implementationClass on each processor row. Only type is limited to
   * PROCESSOR_TYPE_VALUES.
   */
  private void validateProcessorEls(Document resources, MsgCollector messageCollector, String filePath, String sheetPath) {
    NodeList procEls = XPathUtil.findNodeList(resources,
      FOR_MODULE_EXPRESSION + filePath + SHEETS_EXPRESSION + sheetPath + DMR_PROCESSOR_EXPRESSION);

    if (procEls != null) {
      for (int count = 0; count < procEls.getLength(); count++) {

        Node procEle = procEls.item(count);
        NodeList subProcEl = procEle.getChildNodes();

        int amount = subProcEl.getLength();

        for (int index = 0; index < amount; index++) {
          String name = subProcEl.item(index).getNodeName();
          String value = subProcEl.item(index).getTextContent();

          if (TYPE.equals(name) || IMPLEMENTATION_CLASS.equals(name)) {
            validateSpecifiedValue(name, value, true, messageCollector);
          }
        }
      }
    }
  }

  private void validateCustomProcessor(Document resources, MsgCollector messageCollector, String filePath, String sheetPath) {
    NodeList procEls = XPathUtil
      .findNodeList(resources, FOR_MODULE_EXPRESSION + filePath + SHEETS_EXPRESSION + sheetPath + DMR_PREPROCESSOR_EXPRESSION);
    if (procEls != null && procEls.getLength() > 1) {
      messageCollector.error("The number of preprocessor must contain at most one processor in rule "
        + StringUtils.substringBetween(sheetPath, "'") + ".");
    }
    procEls = XPathUtil.findNodeList(resources, FOR_MODULE_EXPRESSION + filePath + SHEETS_EXPRESSION + sheetPath + DMR_POSTPROCESSOR_EXPRESSION);
    if (procEls != null && procEls.getLength() > 1) {
      messageCollector.error("The number of postprocessor must contain at most one processor in rule "
        + StringUtils.substringBetween(sheetPath, "'") + ".");
    }
  }

  /**
   * A null node throws NullPointerException inside the try. That, and any other
   * NullPointerException from the lookup, is returned as null.
   */
  private String getAttrValue(Node attrNode, String attribute) {
    String attrValue = null;
    try {
      attrValue = XmlUtil.getTextChildNodesValue(attrNode
        .getAttributes().getNamedItem(attribute));
      return attrValue;
    } catch (NullPointerException e) {
      return null;
    }
  }

  /**
   * commons-lang ObjectUtils.toString turns null into "", so quote(null) gives ''.
   */
  private String quote(Object obj) {
    return "'" + ObjectUtils.toString(obj) + "'";
  }

  private String appendBrackets(Object obj) {
    return "(" + ObjectUtils.toString(obj) + ")";
  }

  /**
   * Stores the rule name and domain for later steps, then builds the rule's columns once and emits
   * two statements from them: an UPDATE for an existing rule with the same key, followed by an
   * INSERT that is guarded by NOT EXISTS.
   */
  private void handleDataMappingRule(StringBuffer buf, Node dmrAttr) {
    Map<String, String> colVal = new LinkedHashMap<String, String>();
    dmrCommonInfo.put("dmrName", getAttrValue(dmrAttr, ID));
    dmrCommonInfo.put("domainId", getAttrValue(dmrAttr, DOMAIN));

    colVal.put(ID, dmrCommonInfo.get("dataMappingRuleId"));
    setCreateInfo(colVal);
    setRevAndVerInfo(colVal);
    colVal.put(DESCRIPTION, getAttrValue(dmrAttr, DESCRIPTION));
    colVal.put("isLatest", IS_LATEST);
    colVal.put("version", VERSION);

    colVal.put("destinationEntityName", getAttrValue(dmrAttr, DST_ENTITY_NAME));
    // NumberUtils.toInt falls back to 1 when the version is missing or not numeric, for example
    // "abc" gives 1.
    colVal.put("destinationEntityVersion",
      Integer.toString(NumberUtils.toInt(getAttrValue(dmrAttr, DST_ENTITY_VERSION), 1)));

    colVal.put("dmrName", getAttrValue(dmrAttr, ID));
    colVal.put("refNo", getAttrValue(dmrAttr, ID));

    colVal.put("dmrVersion", VERSION);
    colVal.put("domainId", getAttrValue(dmrAttr, DOMAIN));

    // The effective date becomes a timestamp'...' literal in java.sql.Timestamp text form, using
    // the default time zone. prop2ColAndAddQuote2Value passes it through unquoted.
    DateTime dateTime = new DateTime(getAttrValue(dmrAttr, EFFECTIVE_DATE));
    String timeStamp = "timestamp"
      + quote(new Timestamp(dateTime.getMilliseconds(Calendar
      .getInstance().getTimeZone())).toString());
    colVal.put(EFFECTIVE_DATE, timeStamp);

    colVal.put("sourceEntityName", getAttrValue(dmrAttr, SRC_ENTITY_NAME));
    colVal.put("sourceEntityVersion",
      Integer.toString(NumberUtils.toInt(getAttrValue(dmrAttr, SRC_ENTITY_VERSION), 1)));
    colVal.put("updatedOn", "sysdate");

    // Status defaults to 1 when the attribute is absent or not numeric.
    colVal.put(STATUS, Integer.toString(NumberUtils.toInt(getAttrValue(dmrAttr, STATUS), 1)));

    // These are the same four key columns that getKeyMap builds, so the UPDATE and the INSERT
    // guard match the same row.
    Map<String, String> where = new HashMap<String, String>();
    where.put("DOMAIN_ID", getAttrValue(dmrAttr, DOMAIN));
    where.put("DMR_NAME", getAttrValue(dmrAttr, ID));
    where.put("SOURCE_ENTITY_NAME", getAttrValue(dmrAttr, SRC_ENTITY_NAME));
    where.put("SOURCE_ENTITY_VERSION", getAttrValue(dmrAttr, SRC_ENTITY_VERSION));
    // The UPDATE comes before the INSERT. On an existing rule the UPDATE changes it and the INSERT
    // is skipped; on a new rule only the INSERT takes effect.
    buf.append(genUpdateSql(CNT_DATA_MAPPING_RULE, prop2ColAndAddQuote2Value(colVal), where));

    insertSqlModel.setTable(CNT_DATA_MAPPING_RULE);
    // The column map is converted again from the same colVal, because the update and the insert
    // each need their own converted map.
    insertSqlModel.setColVal(prop2ColAndAddQuote2Value(colVal));

    Map<String, String> map = getKeyMap(dmrAttr);
    buf.append(setInsertCondition(map, new StringBuffer(insertSqlBuilder
      .build(insertSqlModel)))).append(LINE_BLOCKER);
  }

  /**
   * The four values that identify a rule, keyed by their column names, for use in WHERE clauses.
   */
  private Map<String, String> getKeyMap(Node dmrAttr) {
    Map<String, String> map = new HashMap<String, String>();
    map.put("DOMAIN_ID", getAttrValue(dmrAttr, DOMAIN));
    map.put("DMR_NAME", getAttrValue(dmrAttr, ID));
    map.put("SOURCE_ENTITY_NAME", getAttrValue(dmrAttr, SRC_ENTITY_NAME));
    map.put("SOURCE_ENTITY_VERSION", getAttrValue(dmrAttr, SRC_ENTITY_VERSION));

    return map;
  }

  /**
   * The clause is placed before the last ';', which assumes the built INSERT ends with one.
   */
  private String setInsertCondition(Map<String, String> map, StringBuffer buf) {
    String condition = "  WHERE NOT EXISTS (SELECT 1 FROM CNT_DATA_MAPPING_RULE WHERE $CONDITION)";
    // The NOT EXISTS clause is spliced in before the closing ';' of the built INSERT, so the insert
    // only takes effect when no rule with the same domain, name and source entity/version exists.
    // The UPDATE emitted just before it covers the existing case.
    buf.insert(buf.lastIndexOf(";"), condition.replace("$CONDITION",
      getConditionSql(map)));

    return buf.toString();
  }

  /**
   * For example, the result is "SELECT ID FROM CNT_DATA_MAPPING_RULE WHERE DOMAIN_ID = 'D' AND
   * DMR_NAME = 'R1' ...".
   */
  private String setDeleteCondition(Map<String, String> map) {
    String condition = "SELECT ID FROM CNT_DATA_MAPPING_RULE WHERE $CONDITION";
    return condition.replace("$CONDITION", getConditionSql(map));
  }

  /**
   * Joins the entries as KEY = 'value' with " AND " between them. For example, two entries give
   * "DOMAIN_ID = 'D' AND DMR_NAME = 'R1'". The counter leaves the separator off the last entry.
   * Because the map is a HashMap, the order of the terms is not fixed.
   */
  private String getConditionSql(Map<String, String> map) {
    int length = map.size();
    StringBuffer conditionBuf = new StringBuffer();
    for (Map.Entry<String, String> entry : map.entrySet()) {
      // Single quotes in values are doubled so they stay inside the SQL literal.
      String value = StringUtils.replace(entry.getValue(), "'", "''");
      if (--length == 0) {
        conditionBuf.append(entry.getKey() + " = '" + value + "'");
        continue;
      }
      conditionBuf.append(entry.getKey() + " = '" + value
        + "' AND ");
    }
    return conditionBuf.toString();
  }


  /**
   * Uses Locale.ROOT, so the upper-casing does not depend on the default locale of the machine.
   */
  private String property2Column(String property) {
    return CharacterUtil
      .separateWordsByCapitalLetterWithUnderscore(property).toUpperCase(
        Locale.ROOT);
  }

  /**
   * Returns a new map in the same key order, with column-name keys and values that are ready to
   * splice into SQL. For example, "1" gives '1' and "O'Brien" gives 'O''Brien'.
   */
  private Map<String, String> prop2ColAndAddQuote2Value(
    Map<String, String> colVal) {
    Map<String, String> target = new LinkedHashMap<String, String>();
    for (Map.Entry<String, String> entry : colVal.entrySet()) {
      // The order of these checks matters. A missing value is written as NULL. A "SELECT ID"
      // subquery is bracketed rather than quoted. "timestamp'...'" values contain quotes, so they
      // must be matched before the quote-escaping branch, or they would be wrapped as a string.
      // Only the exact words sysdate, var and revision pass unquoted; longer text is quoted.
      if (entry.getValue() == null) {
        target.put(property2Column(entry.getKey()), null);
      } else if (entry.getValue().startsWith("SELECT ID")) {
        target.put(property2Column(entry.getKey()),
          appendBrackets(entry.getValue()));
      } else if (entry.getValue().startsWith("timestamp'")) {
        target.put(property2Column(entry.getKey()), entry.getValue());
      } else if (entry.getValue().equals("sysdate")) {
        target.put(property2Column(entry.getKey()), entry.getValue());
      } else if (entry.getValue().contains("'")) {
        target.put(property2Column(entry.getKey()),
          quote(entry.getValue().replace("'", "''")));
      } else if (entry.getValue().equals("var")) {
        target.put(property2Column(entry.getKey()), entry.getValue());
      } else if (entry.getValue().equals("revision")) {
        target.put(property2Column(entry.getKey()), entry.getValue());
      } else {
        target.put(property2Column(entry.getKey()), quote(entry.getValue()));
      }
    }
    return target;
  }

  /**
   * Builds "UPDATE T SET A = 'x' ,B = 'y' ," and then trims the last comma, giving "... B = 'y'
   * WHERE ...;\n". ID, DOMAIN_ID and NAME columns are never updated.
   */
  private String genUpdateSql(String tableName, Map<String, String> srcMap,
                              Map<String, String> whereClause) {
    StringBuilder conditionBuf = new StringBuilder("UPDATE " + tableName
      + " SET ");
    for (Map.Entry<String, String> entry : srcMap.entrySet()) {
      if (!entry.getKey().equals("ID") && !entry.getKey().equals("DOMAIN_ID")
        && !entry.getKey().equals("NAME")) {
        conditionBuf.append(entry.getKey() + " = " + entry.getValue() + " ,");
      }
    }
    // Removes only the final comma. The space before it stays and separates the last value from
    // WHERE.
    conditionBuf.deleteCharAt(conditionBuf.length() - 1);
    conditionBuf.append("WHERE " + getConditionSql(whereClause) + ";\n");
    return conditionBuf.toString();
  }
}
