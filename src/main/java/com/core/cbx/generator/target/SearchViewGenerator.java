/*
 * Turns the AdvancedSearch and ViewDefinition elements of a resource XML document into two Oracle
 * DML scripts, and also produces default labels and a Java constants class. process runs the work
 * in order: it takes the label collector from the context and sets up the constant collector and
 * domain id, then builds the search SQL and the view SQL, then writes the constants class, then
 * writes both scripts and finally the labels. Each definition row is written as an INSERT, with
 * DOMAIN_ID and NAME restrictions passed to InsertSqlBuilder, followed by an UPDATE keyed on the
 * same values. Its child rows are deleted and then re-inserted, and each child finds its parent
 * through a SELECT ID subquery built from those keys. The labelCollector, constantCollector and
 * domainId fields are set only in process and are read by every builder, so the builders depend on
 * process having run first.
 */
package com.core.cbx.generator.target;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.common.util.IOUtil;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.generator.Configuration;
import com.core.cbx.generator.ErrorMsg;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.GeneratorConstants;
import com.core.cbx.generator.Position;
import com.core.cbx.generator.helper.EntityHelper;
import com.core.cbx.generator.util.ConstantCollector;
import com.core.cbx.generator.util.FreemarkerUtil;
import com.core.cbx.generator.util.InsertSqlBuilder;
import com.core.cbx.generator.util.InsertSqlModel;
import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.LabelUpdater;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.view.ValueResolver;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds per-run state in instance fields (collectors, domain id, cached postfix), so an instance
 * is filled in by process before any of its private builders produce SQL.
 */
public class SearchViewGenerator implements Generator {

    private static final CNTLogger LOGGER = LogFactory.getLogger(SearchViewGenerator.class);

    private static final List<String> VALID_OPTION_LIST;

    /**
     * Relative output path; %1$s takes the configured module id and %2$s the run timestamp, both
     * filled in by process with String.format.
     */
    private static final String SEARCH_SQL_FILE_NAME =
        "output" + File.separator + "scripts" + File.separator + "dml" + File.separator
                + "DML_ADVANCED_SEARCH_%1$s_%2$s.sql";

    private static final String VIEW_SQL_FILE_NAME = "output" + File.separator + "scripts"
            + File.separator + "dml" + File.separator + "DML_VIEW_%1$s_%2$s.sql";

    /**
     * Table names used in INSERT, UPDATE, DELETE and the parent-id subqueries; the child tables
     * are cleared and refilled for their parent on every run.
     */
    private static final String CNT_VIEW = "CNT_VIEW";

    private static final String CNT_VIEW_OPTION = "CNT_VIEW_OPTION";

    private static final String CNT_VIEW_ACTION = "CNT_VIEW_ACTION";

    private static final String CNT_VIEW_COLUMN = "CNT_VIEW_COLUMN";

    private static final String CNT_VIEW_SORTING = "CNT_VIEW_SORTING";

    private static final String CNT_ADVANCED_SEARCH = "CNT_ADVANCED_SEARCH";

    private static final String CNT_ADVANCED_SEARCH_COLUMN = "CNT_ADVANCED_SEARCH_COLUMN";

    /**
     * Written unquoted into the column map, so Oracle evaluates it when the script runs and each
     * inserted row gets its own lower-case GUID.
     */
    private static final String ORACLE_UUID = "LOWER(SYS_GUID())";

    /**
     * Also left unquoted so the database fills in its own current date when the script runs.
     */
    private static final String ORACLE_SYSDATE = "SYSDATE";

    /**
     * Audit user value, always passed through quote before it goes into a column map.
     */
    private static final String SYS_USER = "DUMMY_SYSTEM_ID";

    private static final String VIEW_CONSTANT_CLASS_TEMPLATE = "view_constant_java.ftl";

    private static final String VIEW_CONSTANTS_FILE_NAME = "SearchViewConstants.java";

    private static final String TARGET_CONSTANT_PATH =
        ("output" + File.separator + "constant" + File.separator + "view" + File.separator);

    /**
     * Appended after each built INSERT so that each statement starts on a new line in the script.
     */
    private static final char LINE_BLOCKER = '\n';

    /**
     * Terminator added after the DELETE and UPDATE statements this class assembles itself.
     */
    private static final String SQL_END_BLOCKER = ";" + LINE_BLOCKER;

    /**
     * Unquoted numeric literal written to REVISION; ENTITY_VERSION below is written the same way.
     */
    private static final String VERSION = "1";

    private static final String ENTITY_VERSION = "1";

    /**
     * Placed at the head of both scripts so SQL*Plus does not treat '&' inside quoted values as a
     * substitution variable.
     */
    private static final String DML_SET_DEFINE_OFF = "SET DEFINE OFF;" + LINE_BLOCKER;

    private final static String BUTTON_GROUP = "buttonGroup";

    /**
     * Fallback suffix for CodeList column labels, used when no postfix label can be loaded or the
     * loaded one is blank.
     */
    private final static String DEFAULT_CODELIST_COLUMN_POSTFIX = "(Code)";

    /**
     * Caches the postfix once retrieveCodelistPostFix has resolved it, so the label lookup is done
     * at most once per instance.
     */
    private String defaultCodelistColumnPostfix;

    static {
        VALID_OPTION_LIST = new ArrayList<String>();
        VALID_OPTION_LIST.add("PAGE_SIZE");
        VALID_OPTION_LIST.add("SHOW_ROWNUM");
        VALID_OPTION_LIST.add("SELECTION_MODE");
        VALID_OPTION_LIST.add("SHOW_THUMBNAIL");
        VALID_OPTION_LIST.add("FREEZE_COLUMN_INDEX");
    }

    /**
     * Set from the context in process; every label key for views, actions, columns and search
     * fields goes through it.
     */
    private LabelCollector labelCollector;

    private ConstantCollector constantCollector;

    /**
     * Domain of the resources, written to DOMAIN_ID and used in every parent-lookup condition;
     * empty until process reads it.
     */
    private String domainId = StringUtils.EMPTY;

    private final InsertSqlBuilder insertSqlBuilder = InsertSqlBuilder.getInstance();

    private final InsertSqlModel insertSqlModel = new InsertSqlModel(null, null, null);

    @Override
    public void process(Document resources, MsgCollector messageCollector,
            Map<String, Object> context) {
        try {
            labelCollector = (LabelCollector) context.get(GeneratorConstants.PARAM_LABEL_COLLECTOR);
            labelCollector.switchModule(GeneratorConstants.MODULE_VIEW);

            constantCollector = ConstantCollector.getInstance();
            constantCollector.setCurrentType(ConstantCollector.ConstantType.VIEW);

            // Read before any SQL is built, since every row's DOMAIN_ID and every key condition
            // quotes this value.
            domainId = EntityHelper.getDomainId(resources);

            LOGGER.debug("Generating searchs...");
            StringBuilder searchSql = new StringBuilder();
            NodeList searchList = resources.getElementsByTagName("AdvancedSearch");
            // The search script starts with SET DEFINE OFF and then holds one block per
            // AdvancedSearch element, in document order.
            searchSql.append(DML_SET_DEFINE_OFF);
            for (int i = 0; i < searchList.getLength(); i++) {
                searchSql.append(generateAdvancedSearch(searchList.item(i), messageCollector));
            }

            LOGGER.debug("Generating views...");
            StringBuilder viewSql = new StringBuilder();
            viewSql.append(DML_SET_DEFINE_OFF);
            NodeList viewList = resources.getElementsByTagName("ViewDefinition");
            for (int i = 0; i < viewList.getLength(); i++) {
                viewSql.append(generateViewDefinition(viewList.item(i), messageCollector));
            }

            // generate view constants
            genViewConstants(constantCollector);

            Configuration configuration = Configuration.getConfiguration();
            String moduleId = configuration.get(GeneratorConstants.CONFIG_MODULE);
            // One timestamp is shared by both file names, so the view and search scripts of a run
            // pair up, e.g. module m1 gives DML_VIEW_m1_<ts>.sql and
            // DML_ADVANCED_SEARCH_m1_<ts>.sql.
            String dateStr = DateTime.now().format(GeneratorConstants.TIMESTAMP_FORMAT);
            String viewFile = String.format(VIEW_SQL_FILE_NAME, moduleId, dateStr);
            String searchFile = String.format(SEARCH_SQL_FILE_NAME, moduleId, dateStr);

            try {
                // NumberUtils.toInt returns the default line length when the setting is missing or
                // not a number.
                int lineLength = NumberUtils.toInt(configuration.get(GeneratorConstants.TARGET_LINE_LENGTH),
                        GeneratorConstants.DEFAULT_SQL_LINE_LENGTH);
                // CharacterUtil.wrapLine is given ',' as the break point and the configured
                // length; the same settings are applied to both scripts.
                String wrappedSql =
                    CharacterUtil.wrapLine(searchSql.toString(), ",", lineLength);
                // The search script is written first; if that write throws, the view script and
                // the labels are not written.
                IOUtil.writeBytesToFile(wrappedSql.getBytes("UTF-8"), searchFile);

                wrappedSql =
                    CharacterUtil.wrapLine(viewSql.toString(), ",", lineLength);
                IOUtil.writeBytesToFile(wrappedSql.getBytes("UTF-8"), viewFile);

                // Labels are written only after both SQL files are written. An encoding or I/O
                // failure is logged and skips this step instead of aborting generation; an I/O
                // failure also goes into the report.
                LabelUpdater.update(messageCollector, labelCollector);
            } catch (UnsupportedEncodingException e) {
                LOGGER.error("error.generator.Encoding", "Lable cannot be write with UTF-8 encoding.",
                        e);
            } catch (IOException e) {
                LOGGER.error("error.generator.IOException",
                        "Lable cannot be write to file.", e);
                messageCollector.error("Search view scripts or labels cannot be written: " + e.getMessage());
            }

        } catch (RuntimeException e) {
            // Wraps any runtime failure from the collectors, the XML lookups or the builders, so
            // callers see a single exception type for this generator.
            throw new GenerationException("Errors in search veiw generator,", e);
        }
    }

    @Override
    public void validate(Document resources, MsgCollector messageCollector) {
        ValueResolver resolverValidate = new ValueResolver(messageCollector);
        NodeList searchList = resources.getElementsByTagName("AdvancedSearch");

        for (int i = 0; i < searchList.getLength(); i++) {
            Node searchNode = searchList.item(i);
            // The position must hold at least three comma-separated parts (excel file, worksheet,
            // cell reference); fewer makes the array indexing below throw, and any parts after the
            // third are ignored.
            String positionStr = resolverValidate.getValue(searchNode, "@position");

            String excel = positionStr.split(",")[0];
            String worksheet = positionStr.split(",")[1];
            String cellRef = positionStr.split(",")[2];
            Position position = new Position(excel, worksheet, cellRef);

            // For an AdvancedSearch, only the id attribute is checked.
            if (StringUtils.isEmpty(resolverValidate.getValue(searchNode, "@id"))) {
                messageCollector.error(new ErrorMsg(position,
                        "Cannot found the attribute - \"id\" of AdvancedSearch."));
            }
        }

        NodeList viewList = resources.getElementsByTagName("ViewDefinition");
        for (int i = 0; i < viewList.getLength(); i++) {
            Node listViewNode = viewList.item(i);
            String id = ((Element) listViewNode).getAttribute("id");
            String moduleId = ((Element) listViewNode).getAttribute("moduleId");
            String queryId = ((Element) listViewNode).getAttribute("queryId");
            String viewPositionStr = ((Element) listViewNode).getAttribute("position");

            String excel = viewPositionStr.split(",")[0];
            String worksheet = viewPositionStr.split(",")[1];
            String cellRef = viewPositionStr.split(",")[2];

            Position position = new Position(excel, worksheet, cellRef);
            // The checks are chained with else-if, so each view reports only its first missing
            // attribute, in the order id, moduleId, queryId.
            if (StringUtils.isEmpty(id)) {
                messageCollector.error(new ErrorMsg(position,
                        "Cannot found the attribute - \"id\" of ViewDefinition."));
            } else if (StringUtils.isEmpty(moduleId)) {
                messageCollector.error(new ErrorMsg(position,
                        "Cannot found the attribute - \"moduleId\" of ViewDefinition."));
            } else if (StringUtils.isEmpty(queryId)) {
                messageCollector.error(new ErrorMsg(position,
                        "Cannot found the attribute - \"queryId\" of ViewDefinition."));
            }
        }
    }

    // wraps the value as an SQL string literal, doubling embedded single quotes
    private String quote(String obj) {
        return "'" + StringUtils.replace(obj, "'", "''") + "'";
    }

    /**
     * Emits the CNT_VIEW insert and update for one ViewDefinition, followed by its options,
     * actions, columns and sortings. The label key is built from the view id, and the element's
     * label attribute is registered as that key's default text.
     */
    private String generateViewDefinition(Node listViewNode, MsgCollector messageCollector) {
        StringBuilder sql = new StringBuilder();
        String attrLabel = ((Element) listViewNode).getAttribute("label");
        String label =
            labelCollector.label("view", ((Element) listViewNode).getAttribute("id"));
        labelCollector.setDefaultLabel(label, attrLabel);
        String viewName = ((Element) listViewNode).getAttribute("id");

        // LinkedHashMap keeps the put order, so the generated column list has the same order as
        // the entries below.
        Map<String, String> colVal = new LinkedHashMap<String, String>();
        colVal.put("id", ORACLE_UUID);
        colVal.put("description",
            quote(((Element) listViewNode).getAttribute("description")));
        colVal.put("name", quote(viewName));
        colVal.put("moduleId", quote(((Element) listViewNode).getAttribute("moduleId")));
        colVal.put("queryId", quote(((Element) listViewNode).getAttribute("queryId")));
        colVal.put("title", quote(label));
        colVal.put("revision", VERSION);
        colVal.put("entityVersion", ENTITY_VERSION);
        colVal.put("advancedSearchId",
            quote(((Element) listViewNode).getAttribute("advancedSearchId")));
        colVal.put("createUser", quote(SYS_USER));
        colVal.put("createUserName", quote(SYS_USER));
        colVal.put("updateUser", quote(SYS_USER));
        colVal.put("updateUserName", quote(SYS_USER));
        colVal.put("createdOn", ORACLE_SYSDATE);
        colVal.put("updatedOn", ORACLE_SYSDATE);
        colVal.put("domainId", quote(domainId));

        // REF_NO reuses the view name, the same value the NAME key uses.
        colVal.put("refNo", quote(viewName));

        List<String> restrictions = new ArrayList<String>();
        restrictions.add(" DOMAIN_ID = " + quote(domainId));
        restrictions.add(" NAME = " + quote(viewName));

        // Keys are converted to column names here, e.g. moduleId to MODULE_ID; genUpdateSql
        // compares against these converted names.
        Map<String, String> targetColVal = property2Column(colVal);

        sql.append(insertSqlBuilder.build(new InsertSqlModel(targetColVal, CNT_VIEW, restrictions)));
        sql.append(LINE_BLOCKER);

        // The UPDATE rewrites every column except ID, DOMAIN_ID and NAME on the row with this
        // name, this domain and a null BASE_VIEW_ID, so re-running the script refreshes an
        // existing base view in place.
        sql.append(genUpdateSql(CNT_VIEW, targetColVal, getKeyMapForViewDef(colVal)));

        // Subquery such as SELECT ID FROM CNT_VIEW WHERE NAME = 'v1' AND DOMAIN_ID = 'd' AND
        // BASE_VIEW_ID IS NULL; the order of the conditions follows HashMap iteration and is not
        // fixed.
        String viewIdQuerySql = constructIdQuerySql(getKeyMapForViewDef(colVal), CNT_VIEW);

        // Each section is found as the element children of an elements child whose id attribute is
        // options, actions or columns.
        NodeList optionNodeList =
            XPathUtil.findNodeList(listViewNode, "elements[@id='options']/element");
        NodeList actionNodeList =
            XPathUtil.findNodeList(listViewNode, "elements[@id='actions']/element");
        NodeList columnNodeList =
            XPathUtil.findNodeList(listViewNode, "elements[@id='columns']/element");
        // The sections come after the view's own insert and update, so the viewId subqueries in
        // their statements resolve to the row that was just written.
        sql.append(buildViewOptions(optionNodeList, messageCollector, viewIdQuerySql));
        sql.append(buildViewActions(actionNodeList, messageCollector, viewName, viewIdQuerySql));
        sql.append(buildViewColumns(columnNodeList, messageCollector, viewName, viewIdQuerySql));

        return sql.toString();
    }

    /**
     * Because the DELETE runs even when there are no option elements, a view with no options ends
     * up with all its stored options removed.
     */
    private String buildViewOptions(NodeList optionNodeList, MsgCollector messageCollector,
            String viewIdQuerySql) {
        StringBuilder buf = new StringBuilder();

        deleteSql(CNT_VIEW_OPTION, property2Column("viewId"), viewIdQuerySql, buf);

        for (int i = 0; i < optionNodeList.getLength(); i++) {
            Node node = optionNodeList.item(i);
            Map<String, String> colVal = new LinkedHashMap<String, String>();
            colVal.put("id", ORACLE_UUID);
            // The parent id is not known at generation time, so VIEW_ID is set to the
            // parenthesised subquery and the database resolves it when the script runs.
            colVal.put("viewId", "(" + viewIdQuerySql + ")");
            colVal.put("optionName", quote(XPathUtil.getChildNodeContent(node, "id")));
            // The value text goes through CharacterUtil.trimCommaSpace before it is quoted.
            colVal.put(
                "optionText",
                quote(CharacterUtil.trimCommaSpace(XPathUtil.getChildNodeContent(node, "value"))));
            colVal.put("revision", VERSION);
            colVal.put("entityVersion", ENTITY_VERSION);
            colVal.put("domainId", quote(domainId));

            buf.append(insertSqlBuilder.build(new InsertSqlModel(property2Column(colVal),
                CNT_VIEW_OPTION, null)));
            buf.append(LINE_BLOCKER);
        }

        return buf.toString();
    }

    /**
     * Clears the view's actions and inserts one row per action element. The label key is
     * view/<viewName>/action/<actionId>, and the element's label child is registered as its
     * default.
     */
    private String buildViewActions(NodeList actionNodeList, MsgCollector messageCollector,
            String viewName, String viewIdQuerySql) {
        StringBuilder buf = new StringBuilder();

        deleteSql(CNT_VIEW_ACTION, property2Column("viewId"), viewIdQuerySql, buf);

        for (int i = 0; i < actionNodeList.getLength(); i++) {
            Node node = actionNodeList.item(i);

            Map<String, String> colVal = new LinkedHashMap<String, String>();
            String actionId = XPathUtil.getChildNodeContent(node, "id");

            colVal.put("id", ORACLE_UUID);
            colVal.put("viewId", "(" + viewIdQuerySql + ")");
            colVal.put("actionName", quote(actionId));
            colVal.put("actionType", quote(XPathUtil.getChildNodeContent(node, "type")));
            colVal.put("actionParams",
                quote(XPathUtil.getChildNodeContent(node, "actionParams")));
            // Zero-based document position, written unquoted as a number: the first action gets 0,
            // the second 1.
            colVal.put("actionSeq", String.valueOf(i));

            // action label
            String attrLabel = XPathUtil.getChildNodeContent(node, "label");
            String label =
                labelCollector.label("view", viewName,
                    "action", actionId);
            labelCollector.setDefaultLabel(label, attrLabel);
            colVal.put("label", quote(label));

            colVal.put("revision", VERSION);
            colVal.put("entityVersion", ENTITY_VERSION);
            colVal.put("domainId", quote(domainId));

            String buttonGroupId = XPathUtil.getChildNodeContent(node, BUTTON_GROUP);
            colVal.put("buttonGroupId", quote(buttonGroupId));

            buf.append(insertSqlBuilder.build(new InsertSqlModel(property2Column(colVal),
                CNT_VIEW_ACTION, null)));
            buf.append(LINE_BLOCKER);
        }

        return buf.toString();
    }

    /**
     * Clears and refills the view's columns, then its sortings. seqIdx is shared by both column
     * builders, so a CodeList column takes two consecutive sequence numbers. For columns A (Text),
     * B (CodeList), C, the sequences are A=0, B=1, BName=2, C=3.
     */
    private String buildViewColumns(NodeList columnNodeList, MsgCollector messageCollector,
            String viewName, String viewIdQuerySql) {

        StringBuilder buf = new StringBuilder();
        deleteSql(CNT_VIEW_COLUMN, property2Column("viewId"), viewIdQuerySql, buf);

        List<Map<String, String>> sorting = new ArrayList<Map<String, String>>();

        // Points the constant collector at this view, so the constants added by
        // constructViewColValMap are grouped under viewName.
        constantCollector.switchSheet(viewName);

        int seqIdx = 0;
        for (int i = 0; i < columnNodeList.getLength(); i++) {
            Node node = columnNodeList.item(i);

            seqIdx = constructViewColumnSql(viewName, viewIdQuerySql, seqIdx, node, buf);

            seqIdx = constructCodeListNameViewColumnSql(viewName, viewIdQuerySql, seqIdx, node, buf);

            // Only columns with a non-blank defaultSorting become sorting rows; they are collected
            // here and written after all the columns.
            if (StringUtils.isNotBlank(getNodeAttribute(node, "defaultSorting"))) {
                Map<String, String> map = new HashMap<String, String>();

                map.put("fieldId", getNodeAttribute(node, "id"));
                map.put("sortingType", getNodeAttribute(node, "defaultSorting"));
                map.put("sortingOption", getNodeAttribute(node, "sortingOption"));
                map.put("sortingSeq", getNodeAttribute(node, "sortingIndex"));
                sorting.add(map);
            }
        }

        buf.append(buildViewSortings(sorting, viewIdQuerySql));

        return buf.toString();
    }

    /**
     * Inserts the main row for one column and returns seqIdx plus one. For a CodeList column,
     * appendCodelistColumnPostfix runs after constructViewColValMap has registered the plain
     * label, so the same key gets a second default with the postfix; which default wins is left to
     * LabelCollector.
     */
    private int constructViewColumnSql(String viewName, String viewIdQuerySql, int seqIdx, Node node, StringBuilder buf) {
        String id = getNodeAttribute(node, "id");

        Map<String, String> colVal =
                constructViewColValMap(viewName, viewIdQuerySql, seqIdx++, node, id);
        String type = getNodeAttribute(node, "type");
        if (StringUtils.equals(type, "CodeList")) {
            appendCodelistColumnPostfix(viewName, node, id);
        }
        buf.append(insertSqlBuilder.build(new InsertSqlModel(property2Column(colVal), CNT_VIEW_COLUMN, null)));
        buf.append(LINE_BLOCKER);

        return seqIdx;
    }

    private void appendCodelistColumnPostfix(String viewName, Node node, String id) {
        String label =
                labelCollector.label("view", viewName,
                        "column", id);
        // Example: label Status with the fallback postfix gives the default Status (Code).
        String attrlabel = getNodeAttribute(node, "label") + " " + retrieveCodelistPostFix();
        labelCollector.setDefaultLabel(label, attrlabel);
    }

    /**
     * Returns the cached postfix when there is one. Otherwise it looks up the Label entity whose
     * locale equals the configured linguals value and whose labelId is
     * lbl.searchView.codelist.postfix. A DataException is logged, and a missing or blank result
     * falls back to "(Code)". Either outcome is cached, so later calls skip the lookup.
     */
    private String retrieveCodelistPostFix() {

        if (StringUtils.isNotBlank(defaultCodelistColumnPostfix)) {
            return this.defaultCodelistColumnPostfix;
        }

        try {
            Criterion c = new Criterion("Label");
            c.addRestriction(Restriction.eq("locale",
                    Configuration.getConfiguration().get("linguals")));
            c.addRestriction(Restriction.eq("labelId", "lbl.searchView.codelist.postfix"));

            DynamicEntity label = DynamicEntityModel.findUniqueBy(c,false);

            if (label != null) {
                defaultCodelistColumnPostfix = label.getString("label");
            }

        } catch (DataException e) {
            LOGGER.error("010022", "Failed to get entity.", e);
        }

        if (StringUtils.isBlank(defaultCodelistColumnPostfix)) {
            defaultCodelistColumnPostfix = DEFAULT_CODELIST_COLUMN_POSTFIX;
        }

        return defaultCodelistColumnPostfix;
    }

    /**
     * Only for CodeList columns: adds a companion row with fieldId <id>Name and the next sequence
     * number, and returns seqIdx plus one; any other type returns seqIdx unchanged and writes
     * nothing.
     */
    private int constructCodeListNameViewColumnSql(String viewName, String viewIdQuerySql, int seqIdx, Node node, StringBuilder buf) {
        String type = getNodeAttribute(node, "type");
        if (!StringUtils.equals(type, "CodeList")) {
            return seqIdx;
        }

        String mappedField = getNodeAttribute(node, "mappedField");
        String id = getNodeAttribute(node, "id");
        // Overrides the visibility set by constructViewColValMap: the companion column is visible
        // only when the visibility attribute is exactly 1.
        String visibility = StringUtils.equals(getNodeAttribute(node, "visibility"), "1") ? "1" : "0";
        Map<String, String> colVal =
                constructViewColValMap(viewName, viewIdQuerySql, seqIdx++, node, id + "Name");

        colVal.put("visible", quote(visibility));
        // Example: mappedField status becomes STATUS_NAME; an empty mappedField gives _NAME.
        colVal.put("mappedField", quote(StringUtils.upperCase(mappedField + "_NAME")));

        String widthStr = StringUtils.trimToEmpty(getNodeAttribute(node, "width"));

        // Splits the trimmed width into its leading digits and the rest, e.g. 120px gives 120 and
        // px.
        Pattern pattern = Pattern.compile("^([0-9]*)(.*)$");
        Matcher m = pattern.matcher(widthStr);

        if (m.matches()) {
            String width = m.group(1);
            String widthUnit = m.group(2);

            // The companion column is twice as wide: 120px becomes 240px. If there are no leading
            // digits (auto, empty) or the number is too large for a long, toLong yields 0, and the
            // untrimmed width copied from the attribute is kept.
            long newWidth = 2 * NumberUtils.toLong(width);
            if( newWidth > 0 ) {
                String newWidthStr =
                        newWidth + widthUnit;
                colVal.put("columnWidth", quote(newWidthStr));
            }
        }

        buf.append(insertSqlBuilder.build(new InsertSqlModel(property2Column(colVal),
                CNT_VIEW_COLUMN, null)));
        buf.append(LINE_BLOCKER);

        return seqIdx;
    }

    /**
     * Builds the CNT_VIEW_COLUMN value map for one field. It registers the column label key and
     * the block display label key (view/<viewName>/column/<fieldId>[/block]) with their defaults,
     * and records fieldId as a view constant. The caller passes the sequence number and then
     * increments its own counter.
     */
    private Map<String, String> constructViewColValMap(String viewName, String viewIdQuerySql, int columnSeq, Node columnNode, String fieldId) {

        //column label
        String attrlabel = getNodeAttribute(columnNode, "label");
        String label =
                labelCollector.label("view", viewName,
                        "column", fieldId);
        labelCollector.setDefaultLabel(label, attrlabel);
        constantCollector.addViewConstant(viewName, fieldId);

        //block display label
        String blockDisplayLabel = getNodeAttribute(columnNode, "blockDisplayLabel");
        String displaylabel =
                labelCollector.label("view", viewName,
                        "column", fieldId, "block");
        labelCollector.setDefaultLabel(displaylabel, blockDisplayLabel);

        String columnType = getNodeAttribute(columnNode, "type");

        String visibility = getNodeAttribute(columnNode, "visibility");

        // CodeList columns are stored as Text, with visibility 2 mapped to 1 and any other value
        // to 0; other types keep their raw visibility.
        if (StringUtils.equals(columnType, "CodeList")) {
            columnType = "Text";
            visibility = StringUtils.equals(visibility, "2") ? "1" : "0";
        }

        Map<String, String> colVal = new LinkedHashMap<String, String>();

        colVal.put("id", ORACLE_UUID);
        colVal.put("viewId", "(" + viewIdQuerySql + ")");
        colVal.put("revision", VERSION);
        colVal.put("entityVersion", ENTITY_VERSION);
        colVal.put("fieldId", quote(fieldId));
        colVal.put("columnType", quote(columnType));
        colVal.put("dataFormat", quoteNodeAttribute(columnNode, "format"));
        colVal.put("action", quoteNodeAttribute(columnNode, "action"));
        colVal.put("actionParams", quoteNodeAttribute(columnNode, "actionParams"));
        colVal.put("alignment", quoteNodeAttribute(columnNode, "alignment"));
        colVal.put("sortable", quoteNodeAttribute(columnNode, "sortable"));
        colVal.put("columnWidth", quoteNodeAttribute(columnNode, "width"));
        colVal.put("visible", quote(visibility));
        // A blank or missing allowSimpleSearch is written as '0'.
        colVal.put("allowSimpleSearch", quoteNodeAttribute(columnNode, "allowSimpleSearch","0"));
        // Unlike actionSeq and fieldSeq, the column sequence is written as a quoted string.
        colVal.put("columnSeq", quote(String.valueOf(columnSeq)));
        colVal.put("label", quote(label));
        colVal.put("mappedField", quoteNodeAttribute(columnNode, "mappedField"));
        colVal.put("domainId", quote(domainId));

        colVal.put("blockDisplayLabel", quote(displaylabel));
        colVal.put("blockDisplayType", quoteNodeAttribute(columnNode, "blockDisplayType"));
        return colVal;
    }

    private String quoteNodeAttribute(Node node, String attribute, String defaultValue) {
        return quote(getNodeAttribute(node, attribute, defaultValue));
    }
    private String quoteNodeAttribute(Node node, String attribute) {
        return quote(getNodeAttribute(node, attribute));
    }


    /**
     * defaultIfBlank also replaces whitespace-only and null values, not just empty ones.
     */
    private String getNodeAttribute(Node node, String attribute, String defaultValue) {
        return StringUtils.defaultIfBlank(getNodeAttribute(node, attribute), defaultValue);
    }

    private String getNodeAttribute(Node node, String attribute) {
        return XPathUtil.getChildNodeContent(node, attribute);
    }

    /**
     * Deletes the view's sortings and inserts one row per collected map; an empty list therefore
     * only clears them. The sortingIndex attribute becomes SORTING_SEQ as a quoted string.
     */
    private String buildViewSortings(List<Map<String, String>> sorting, String viewIdQuerySql) {

        StringBuilder buf = new StringBuilder();
        deleteSql(CNT_VIEW_SORTING, property2Column("viewId"), viewIdQuerySql, buf);

        insertSqlModel.setTable(CNT_VIEW_SORTING);

        for (Map<String, String> map : sorting) {
            Map<String, String> colVal = new LinkedHashMap<String, String>();
            colVal.put("id", ORACLE_UUID);
            colVal.put("revision", VERSION);
            colVal.put("entityVersion", ENTITY_VERSION);
            colVal.put("viewId", "(" + viewIdQuerySql + ")");
            colVal.put("fieldId", quote(map.get("fieldId")));
            colVal.put("sortingType", quote(map.get("sortingType")));
            colVal.put("sortingOption", quote(map.get("sortingOption")));
            colVal.put("sortingSeq", quote(map.get("sortingSeq")));
            colVal.put("domainId", quote(domainId));

            buf.append(insertSqlBuilder.build(new InsertSqlModel(property2Column(colVal),
                CNT_VIEW_SORTING, null)));

            buf.append(LINE_BLOCKER);
        }

        return buf.toString();
    }

    /**
     * Emits the CNT_ADVANCED_SEARCH insert and update for one search, followed by its field rows.
     * The keys are name and domain only; unlike views, there is no BASE_VIEW_ID condition. The
     * label key is advancedSearch/<id>.
     */
    private String generateAdvancedSearch(Node searchNode, MsgCollector messageCollector) {
        StringBuffer sql = new StringBuffer();
        Map<String, String> colVal = new LinkedHashMap<String, String>();
        String advancedSearchName = ((Element) searchNode).getAttribute("id");

        // label
        String label = labelCollector.label("advancedSearch", advancedSearchName);
        labelCollector.setDefaultLabel(label, ((Element) searchNode).getAttribute("label"));

        colVal.put("id", ORACLE_UUID);
        colVal.put("revision", VERSION);
        colVal.put("entityVersion", ENTITY_VERSION);
        // The columnsConfig, cpmConfig, optionsConfig and sortingConfig attributes map to the
        // REQUIRE_* columns.
        colVal.put("requireColumns",
            quote(((Element) searchNode).getAttribute("columnsConfig")));
        colVal.put("requireCpm",
            quote(((Element) searchNode).getAttribute("cpmConfig")));
        colVal.put("requireOptions",
            quote(((Element) searchNode).getAttribute("optionsConfig")));
        colVal.put("requireSortings",
            quote(((Element) searchNode).getAttribute("sortingConfig")));

        colVal.put("description",
            quote(((Element) searchNode).getAttribute("description")));
        colVal.put("name", quote(advancedSearchName));
        colVal
            .put("columnRatio", quote(((Element) searchNode).getAttribute("ratio")));
        colVal.put("title", quote(label));
        colVal.put("domainId", quote(domainId));
        colVal.put("createUser", quote(SYS_USER));
        colVal.put("createUserName", quote(SYS_USER));
        colVal.put("updateUser", quote(SYS_USER));
        colVal.put("updateUserName", quote(SYS_USER));
        colVal.put("createdOn", ORACLE_SYSDATE);
        colVal.put("updatedOn", ORACLE_SYSDATE);

        colVal.put("refNo", quote(advancedSearchName));

        List<String> restrictions = new ArrayList<String>();
        restrictions.add(" DOMAIN_ID = " + quote(domainId));
        restrictions.add(" NAME = " + quote(advancedSearchName));

        Map<String, String> targetColVal = property2Column(colVal);

        sql.append(insertSqlBuilder.build(new InsertSqlModel(targetColVal,
            CNT_ADVANCED_SEARCH, restrictions)));

        sql.append(LINE_BLOCKER);

        sql.append(genUpdateSql(CNT_ADVANCED_SEARCH, targetColVal,
            getKeyMapForAdSearch(colVal)));

        // Takes every element child of every elements child, with no id filter as views use.
        NodeList fieldNodeList = XPathUtil.findNodeList(searchNode, "elements/element");

        // The subquery is built after the insert and update text, and is used in the DELETE and in
        // each field row.
        String advanSearchIdQuerySql =
            constructIdQuerySql(getKeyMapForAdSearch(colVal), CNT_ADVANCED_SEARCH);

        sql.append(buildAdvancedSearchColumns(fieldNodeList, advanSearchIdQuerySql,
            advancedSearchName, messageCollector));

        return sql.toString();
    }

    /**
     * Clears all fields of the search, then inserts one row per element. FIELD_SEQ is the unquoted
     * zero-based position, and the label key is advancedSearch/<name>/field/<id>.
     */
    private String buildAdvancedSearchColumns(NodeList columnNodeList,
            String advanSearchIdQuerySql, String advancedSearchName, MsgCollector messageCollector) {

        StringBuilder buf = new StringBuilder();

        deleteSql(CNT_ADVANCED_SEARCH_COLUMN, property2Column("advancedSearchId"),
            advanSearchIdQuerySql, buf);

        for (int i = 0; i < columnNodeList.getLength(); i++) {
            Map<String, String> colVal = new LinkedHashMap<String, String>();
            Node node = columnNodeList.item(i);

            String id = XPathUtil.getChildNodeContent(node, "id");
            // label
            String attrlabel = XPathUtil.getChildNodeContent(node, "label");
            String label =
                labelCollector.label("advancedSearch", advancedSearchName,
                    "field", id);
            labelCollector.setDefaultLabel(label, attrlabel);

            colVal.put("id", ORACLE_UUID);
            colVal.put("revision", VERSION);
            colVal.put("entityVersion", ENTITY_VERSION);
            colVal.put("advancedSearchId", "(" + advanSearchIdQuerySql + ")");
            colVal.put("fieldId", quote(XPathUtil.getChildNodeContent(node, "id")));
            colVal.put("fieldType",
                quote(XPathUtil.getChildNodeContent(node, "type")));
            colVal.put("format",
                quote(XPathUtil.getChildNodeContent(node, "format")));
            colVal.put("sourceType",
                quote(XPathUtil.getChildNodeContent(node, "sourceType")));
            colVal.put("sourceExpression",
                quote(XPathUtil.getChildNodeContent(node, "sourceExpression")));
            colVal.put("mappedField",
                quote(XPathUtil.getChildNodeContent(node, "mappedField")));
            colVal.put("valueParser",
                quote(XPathUtil.getChildNodeContent(node, "valueParser")));
            colVal.put("fieldSeq", String.valueOf(i));
            colVal.put("label", quote(label));

            buf.append(insertSqlBuilder.build(new InsertSqlModel(property2Column(colVal),
                CNT_ADVANCED_SEARCH_COLUMN, null)));

            buf.append(LINE_BLOCKER);
        }
        return buf.toString();
    }

    /**
     * Example: DELETE FROM CNT_VIEW_COLUMN WHERE VIEW_ID IN (SELECT ID FROM CNT_VIEW WHERE ...);
     * callers append it before their inserts so that re-runs do not duplicate child rows.
     */
    private void deleteSql(String tableName, String key, String viewIdQuerySql,
            StringBuilder buf) {
        buf.append("DELETE FROM " + tableName + " WHERE " + key + " IN ("
                + viewIdQuerySql + ")");
        buf.append(SQL_END_BLOCKER);
    }

    /**
     * Joins the entries with AND, writing IS NULL for null values and = value otherwise; values
     * must already be quoted. The countdown leaves out the AND after the last entry. Example:
     * {name='v', baseViewId=null} gives NAME = 'v' AND BASE_VIEW_ID IS NULL. An empty map gives an
     * empty string.
     */
    private String getConditionSql(Map<String, String> map) {
        int length = map.size();
        StringBuffer conditionBuf = new StringBuffer();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            length--;
            String operatorAndRightOperand =
                entry.getValue() == null ? " IS NULL" : " = " + entry.getValue();
            if (length == 0) {
                conditionBuf.append(property2Column(entry.getKey()) + operatorAndRightOperand);
                continue;
            } else {
                conditionBuf.append(property2Column(entry.getKey()) + operatorAndRightOperand
                        + " AND ");
            }
        }
        return conditionBuf.toString();
    }

    /**
     * String.replace substitutes the placeholder literally, so the condition text is inserted as
     * is.
     */
    private String constructIdQuerySql(Map<String, String> map, String tableName) {
        String condition = "SELECT ID FROM " + tableName + " WHERE $CONDITION";
        return condition.replace("$CONDITION", getConditionSql(map));
    }

    /**
     * Reuses the already-quoted name and domainId values; the null baseViewId becomes BASE_VIEW_ID
     * IS NULL, so the key matches only base views.
     */
    private Map<String, String> getKeyMapForViewDef(Map<String, String> map) {
        Map<String, String> targetMap = new HashMap<String, String>();
        targetMap.put("name", map.get("name"));
        targetMap.put("domainId", map.get("domainId"));
        targetMap.put("baseViewId", null);
        return targetMap;
    }

    private Map<String, String> getKeyMapForAdSearch(Map<String, String> map) {
        Map<String, String> targetMap = new HashMap<String, String>();
        targetMap.put("name", map.get("name"));
        targetMap.put("domainId", map.get("domainId"));
        return targetMap;
    }

    /**
     * Locale.ROOT keeps the upper-casing independent of the default locale, e.g. a Turkish locale
     * would otherwise change how i is upper-cased.
     */
    private String property2Column(String property) {
        return CharacterUtil.separateWordsByCapitalLetterWithUnderscore(property)
                .toUpperCase(Locale.ROOT);
    }

    /**
     * Returns a new LinkedHashMap, so the converted keys keep the column order of the source map.
     */
    private Map<String, String> property2Column(Map<String, String> colVal) {
        Map<String, String> target = new LinkedHashMap<String, String>();

        for (Map.Entry<String, String> entry : colVal.entrySet()) {
            target.put(property2Column(entry.getKey()), entry.getValue());
        }
        return target;
    }

    /**
     * Sets every column except the key columns ID, DOMAIN_ID and NAME, so an existing row keeps
     * its id and identity. Each assignment ends with " ,"; dropping the last character removes the
     * final comma and leaves a space before WHERE. Example: UPDATE CNT_VIEW SET TITLE = 'x'
     * ,REVISION = 1 WHERE ...;
     */
    private String genUpdateSql(String tableName, Map<String, String> srcMap,
            Map<String, String> whereClause) {
        StringBuilder conditionBuf = new StringBuilder("UPDATE " + tableName + " SET ");

        for (Map.Entry<String, String> entry : srcMap.entrySet()) {
            if (!entry.getKey().equals("ID") && !entry.getKey().equals("DOMAIN_ID")
                    && !entry.getKey().equals("NAME")) {
                conditionBuf.append(entry.getKey() + " = " + entry.getValue() + " ,");
            }
        }
        conditionBuf.deleteCharAt(conditionBuf.length() - 1);

        conditionBuf.append("WHERE " + getConditionSql(whereClause) + SQL_END_BLOCKER);

        return conditionBuf.toString();
    }

    /**
     * Writes SearchViewConstants.java only when the collector holds constants. The FreeMarker
     * template receives the constant map and the current date. Any failure is rethrown as a
     * GenerationException; the collector is cleared only after a successful write.
     */
    private void genViewConstants(ConstantCollector collector) {
        if (MapUtils.isNotEmpty(collector.getAllConstants())) {

            String viewConstantClass = null;

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("viewConstantMap", collector.getAllConstants());
            params.put("createDate", new Date());

            try {
                viewConstantClass =
                    FreemarkerUtil
                        .processTemplateIntoString(VIEW_CONSTANT_CLASS_TEMPLATE, params);

                String prodFileName = TARGET_CONSTANT_PATH + VIEW_CONSTANTS_FILE_NAME;

                IOUtil.writeBytesToFile(viewConstantClass.getBytes("UTF-8"),
                    prodFileName);

            } catch (Exception e) {
                throw new GenerationException("Fail to generate constant classes", e);
            }
            collector.clearAllConstants();

            LOGGER.info("Gen out constants file : " + TARGET_CONSTANT_PATH
                    + VIEW_CONSTANTS_FILE_NAME);
        }

    }
}
