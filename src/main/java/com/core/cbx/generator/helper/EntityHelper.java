/*
 * Turns the resource XML document into entity definitions and checks them against database limits
 * and the stored previous version. resource2EntityDefinition first caches the system sheets (field
 * types, common field sets, custom-field templates) in a processContext map that later steps read
 * back. Each module then yields its product entities, custom-side entities merged into or added
 * beside them, and a history entity when revision or version tracking is on. Every entity then
 * gets common fields in front, custom and cached fields behind, and column names and types for the
 * current database; field paths are set once all modules are done. validateEntityDefinitions runs
 * separately and reports problems to the MsgCollector.
 */
package com.core.cbx.generator.helper;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.common.util.XmlUtil;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.generator.ErrorMsg;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.Position;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds and validates entity definitions from the resource XML document.
 */
public final class EntityHelper {

    /**
     * Root package name.
     */
    public static final String ROOT_PKG = "cbx";

    /**
     * Root domain id.
     */
    public static final String ROOT_DOMAIN_ID = "/";
    /**
     * Root domain variable.
     */
    public static final String ROOT_VARIABLE = "$root";

    /**
     * Field type - string-s.
     */
    public static final String FIELD_TYPE_STRING_S = "string-s";

    /**
     * Field type - string-m.
     */
    public static final String FIELD_TYPE_STRING_M = "string-m";

    /**
     * Field type - string-l.
     */
    public static final String FIELD_TYPE_STRING_L = "string-l";

    /**
     * Field type - integer.
     */
    public static final String FIELD_TYPE_INTEGER = "integer";

    /**
     * The default tracking level for element type of field.
     */
    public static final int DEFAULT_TRACKING_LEVEL = 1;

    private static final Log LOGGER = LogFactory.getLog(EntityHelper.class);

    /**
     * Keys of the processContext map: processModulePreparation stores the field-type map and the
     * system node lists under them, resource2EntityDefinition stores the document and the current
     * module node, and processModule, addDefaultFields and prepareModuleCustomFields read them
     * back.
     */
    private static final String KEY_FIELD_TYPES = "fieldTypes";
    private static final String KEY_RESOURCES = "resources";
    private static final String KEY_MODULE_NODE = "moduleNode";
    private static final String KEY_ALL_FIELD_NODES = "allFieldNodes";
    private static final String KEY_MAIN_FIELD_NODES = "mainFieldNodes";
    private static final String KEY_VERSION_TRACKING_FIELD_NODES = "versionTrackingFieldNodes";

    /**
     * Names of child elements of a field element, read by setValueToField through
     * XmlUtil.getChildElementValue; position is the exception, read as an attribute of the element
     * itself.
     */
    private static final String ATTR_ENTITY_FIELD_TYPE = "entity_field_type";
    private static final String ATTR_ENTITY_FIELD_ID = "entity_field_id";
    private static final String ATTR_ENTITY_LOOKUP = "entity_lookup";
    private static final String ATTR_MANAGED = "managed";
    private static final String ATTR_DATA_TYPE = "dataType";
    private static final String ATTR_DATA1 = "data1";
    private static final String ATTR_DATA2 = "data2";
    private static final String ATTR_MANDATORY = "mandatory";
    private static final String ATTR_UNIQUE = "unique";
    private static final String ATTR_MIN_LENGTH = "min_length";
    private static final String ATTR_MAX_LENGTH = "max_length";
    private static final String ATTR_MIN_VALUE = "min_value";
    private static final String ATTR_MAX_VALUE = "max_value";
    private static final String ATTR_MIN_DATE = "min_date";
    private static final String ATTR_MAX_DATE = "max_date";
    private static final String ATTR_CONSTANT = "constant";
    private static final String ATTR_DESCRIPTION = "description";
    private static final String ATTR_GENERATOR = "generator";
    private static final String ATTR_POSITION = "position";
    private static final String ATTR_NEED_TRACK = "needTrack";
    private static final String ATTR_REPORT_COLUMN_NAME = "report_column_name";
    

    /**
     * Holds the system custom-field templates, which prepareModuleCustomFields expands per module;
     * the expanded list is stored under the literal key custFields instead.
     */
    private static final String KEY_CUSTOM_FIELD_NODES = "customFieldNodes";
    /**
     * Suffixes that addCachedFields appends to a field id to name the cached companion fields.
     */
    private static final String CONST_VALUE = "Value";
    private static final String CONST_NAME = "Name";
    private static final String CONST_FULL_LINEAGE = "FullLineage";
    /**
     * Report column of cached fields; a custom_table_name of N/A in any case turns off custom
     * fields for the module, and a report column of N/A is not used when standardized column names
     * are chosen.
     */
    private static final String VALUE_NA = "N/A";
    private static final String KEY_INTERNAL_SEQ_NO = "internalSeqNo";
    private static final String ATTR_COLUMN_NAME = "column_name";
    private static final String ATTR_USE_STANDARDIZED_NAME = "use_standardized_name";
    private static final String ATTR_IS_FOR_EXTERNAL = "is_for_external";

    private static final String ATTR_TRANSITIVE_FIELDS = "transitive_fields";
    private static final String ATTR_FORMULA = "formula";

    /**
     * Delimiters that addRefPatternField uses to pull the first placeholder's field id out of a
     * ref pattern.
     */
    private static final String SEPARATOR_LEFT_BRACE = "{";
    private static final String SEPARATOR_RIGHT_BRACE = "}";
    /**
     * A ref pattern beginning with this prefix is stored whole as the refNo field's generator
     * instead of being resolved through a placeholder field.
     */
    private static final String PREFIX_OF_GENERATOR = "com.core";

    /**
     * tracking_level is read only for fields of non-system entities; entity_lookup_type is read
     * only when entity_lookup is present.
     */
    private static final String ATTR_TRACKING_LEVEL = "tracking_level";
    private static final String ATTR_ENTITY_LOOKUP_TYPE = "entity_lookup_type";

    static {
        // Runs once, when the class is first initialized, so every public method relies on
        // EntityDefManager having loaded; a failure is rethrown as GenerationException, and the
        // class then fails to initialize.
        try {
            EntityDefManager.getInstance().init();
        } catch (Exception e) {
            throw new GenerationException("init entity generator", e);
        }
    }

    /**
     * Constructor.
     */
    private EntityHelper() {
        // Only static members are offered; the private constructor keeps instances from being
        // made.
        super();

    }

    /**
     * Get the package name.
     * 
     * @param domainPackage
     *            domain package name
     * @param module
     *            module code
     * @return full package name path
     */
    public static String getPackage(String domainPackage, String module) {
        // The root package stays cbx; any other domain package gets the lower-cased module code
        // under it with the platform separator, so domain abc and module ITEM give abc/item on
        // Unix-like systems.
        return ROOT_PKG.equals(domainPackage) ? domainPackage : domainPackage + File.separator
                + StringUtils.lowerCase(module);
    }

    /**
     * Get the domain package name.
     * 
     * @param resources
     *            resource XML document
     * @return domain package name
     */
    public static String getDomainPackageName(Document resources) {
        // Reads the normalized domain id and maps the root id / back to cbx; any other id,
        // including null when ProjectInfo is absent, is returned unchanged.
        String domainId = getDomainId(resources);
        if (StringUtils.equals(ROOT_DOMAIN_ID, domainId)) {
            return ROOT_PKG;
        }
        return domainId;
    }

    /**
     * Get the domain id.
     * 
     * @param resources
     *            resource XML document
     * @return domain id
     */
    public static String getDomainId(Document resources) {

        String result = null;

        // The domain attribute of the system ProjectInfo node; when that node is missing, result
        // stays null.
        Node sysInfoNode = XPathUtil.findNode(resources, "/resource/system/sheet[@id='_system']/ProjectInfo");
        if (null != sysInfoNode) {
            result = XmlUtil.getTextChildNodesValue(sysInfoNode.getAttributes().getNamedItem("domain"));
        }

        // $root and cbx both mean the root domain and are normalized to /, so getDomainPackageName
        // turns either into cbx.
        if (ROOT_VARIABLE.equals(result) || ROOT_PKG.equals(result)) {
            return ROOT_DOMAIN_ID;
        }

        return result;
    }

    /**
     * Get the release number.
     * 
     * @param resources
     *            resource XML document
     * @return realease number
     */
    public static String getReleaseNo(Document resources) {

        String result = null;

        // Same ProjectInfo node as getDomainId; a missing node yields null.
        Node sysInfoNode = XPathUtil.findNode(resources, "/resource/system/sheet[@id='_system']/ProjectInfo");
        if (null != sysInfoNode) {
            result = XmlUtil.getTextChildNodesValue(sysInfoNode.getAttributes().getNamedItem("release_no"));
        }
        return result;
    }

    /**
     * Transform resource XML document to List<EntityDefinition> definitions.
     * 
     * @param resources
     *            resource XML document
     * @param messageCollector
     *            error message collector
     * @return List<EntityDefinition> definitions
     */
    public static List<EntityDefinition> resource2EntityDefinition(final Document resources,
            MsgCollector messageCollector) {
        // Definitions from every module accumulate in this one list, module by module.
        List<EntityDefinition> definitions = new ArrayList<EntityDefinition>();

        // Shared per-run state; the document is stored first because processModulePreparation
        // reads it from the map.
        Map<String, Object> processContext = new HashMap<String, Object>();
        processContext.put(KEY_RESOURCES, resources);
        // Must run before any module, since processModule and the field-adding helpers read the
        // field types and system node lists it stores.
        processModulePreparation(processContext);

        NodeList moduleList = XPathUtil.findNodeList(resources, "/resource/entity");
        LOGGER.debug("Pending " + moduleList.getLength() + " modules");

        // Each module node overwrites the previous one under KEY_MODULE_NODE before processModule
        // reads it, so the context holds only the module being processed.
        for (int i = 0; i < moduleList.getLength(); i++) {
            Node moduleNode = moduleList.item(i);
            processContext.put(KEY_MODULE_NODE, moduleNode);
            // The module attribute is required here; getNamedItem returns null when it is absent.
            LOGGER.debug("Process entities for module: "
                    + moduleNode.getAttributes().getNamedItem("module").getNodeValue());

            processModule(definitions, messageCollector, processContext);
        }
        // Paths are assigned only after all modules are processed, because lookup chains are
        // resolved against the whole list plus stored definitions from EntityDefManager.
        assignFieldPathValue(definitions);
        return definitions;
    }

    /**
     * Process module.
     * 
     * @param definitions
     *            List<EntityDefinition> definitions
     * @param messageCollector
     *            error message collector
     * @param processContext
     *            Map<String, Object> processContext
     */
    private static void processModule(List<EntityDefinition> definitions, MsgCollector messageCollector,
            Map<String, Object> processContext) {
        Node moduleNode = (Node) processContext.get(KEY_MODULE_NODE);
        Node infoNode = XPathUtil.findNode(moduleNode, "sheet[@id='generalInfo']/GeneralInfo");
        // main_entity, version, module, revision_tracking and version_tracking are required
        // attributes of GeneralInfo, since their getNamedItem results are dereferenced directly.
        String mainEntityName = infoNode.getAttributes().getNamedItem("main_entity").getNodeValue();
        // Parsed as a double then truncated, so 3.0 gives 3 and a non-numeric value gives 0.
        int version = (int) NumberUtils.toDouble(infoNode.getAttributes().getNamedItem("version").getNodeValue());
        String moduleId = infoNode.getAttributes().getNamedItem("module").getNodeValue();
        String revisionTracking = infoNode.getAttributes().getNamedItem("revision_tracking").getNodeValue();
        String versionTracking = infoNode.getAttributes().getNamedItem("version_tracking").getNodeValue();
        String isSystemEntityStr = XmlUtil.getTextChildNodesValue(infoNode.getAttributes().getNamedItem(
                "is_system_entity"));
        // Stays null unless GeneralInfo has custom_table_name; a null or empty value lets the main
        // entity's table name supply one below.
        String custTblName = null;
        if (infoNode.getAttributes().getNamedItem("custom_table_name") != null) {
            custTblName = XmlUtil.getTextChildNodesValue(infoNode.getAttributes().getNamedItem("custom_table_name"));
        }
        // Uses toBooleanValue, so only Y, YES or a numeric 1 make the module a system entity; a
        // missing is_for_external likewise gives false.
        boolean isSystemEntity = toBooleanValue(isSystemEntityStr);
        String isForExternalStr = "";
        Node isForExternalNode = infoNode.getAttributes().getNamedItem(ATTR_IS_FOR_EXTERNAL);
        if (isForExternalNode != null) {
            isForExternalStr = XmlUtil.getTextChildNodesValue(isForExternalNode);
        }
        boolean isForExternal = toBooleanValue(isForExternalStr);
        // Parsed with BooleanUtils.toBoolean rather than toBooleanValue, so this flag follows that
        // library's accepted spellings, not the Y/YES/1 rule.
        boolean useStandardizedName = false;
        Node childNode = infoNode.getAttributes().getNamedItem(ATTR_USE_STANDARDIZED_NAME);
        if (childNode != null) {
            useStandardizedName = BooleanUtils.toBoolean(XmlUtil.getTextChildNodesValue(childNode));
        }

        LOGGER.debug("main_entity: " + mainEntityName);
        LOGGER.debug("version: " + version);
        LOGGER.debug("module: " + moduleId);
        LOGGER.debug("revision_tracking: " + revisionTracking);
        LOGGER.debug("version_tracking: " + versionTracking);
        LOGGER.debug("is_system_entity: " + isSystemEntityStr);
        LOGGER.debug("is_for_external: " + isForExternalStr);

        // Product Entity
        Map<String, EntityDefinition> entityMap = new HashMap<String, EntityDefinition>();
        // Product entities come from the entityDef sheet; custom ones from entityDef_custom are
        // read afterwards so they can be merged into these.
        NodeList entityNodes = XPathUtil.findNodeList(moduleNode, "sheet[@id='entityDef']/Entity");
        LOGGER.debug("Total " + entityNodes.getLength() + " product entities");

        for (int i = 0; i < entityNodes.getLength(); i++) {
            Node entityNode = entityNodes.item(i);
            // The module's system flag is passed so field tracking levels are set only for
            // non-system modules.
            EntityDefinition def = processEntity(entityNode, messageCollector, isSystemEntity);
            def.setModule(moduleId);
            def.setEntityVersion(version);
            // The entity named by main_entity becomes main and every other product entity inner,
            // which decides which common field sets addDefaultFields adds.
            def.setType(StringUtils.equals(mainEntityName, def.getEntityName()) ? "main" : "inner");
            def.setRevisionTracking(revisionTracking);
            def.setVersionTracking(versionTracking);
            def.setSystemEntity(isSystemEntity);
            def.setForExternal(isForExternal);

            // With no custom_table_name, the name is derived once from the main entity's product
            // table; after that custTblName is non-empty and this condition stays false. For
            // example a main table CNT_ITEM gives CTM_ITEM.
            if (StringUtils.isEmpty(custTblName) && StringUtils.equals(mainEntityName, def.getEntityName())) {
                custTblName = buildCustomTableName(def);
            }

            // Every field read for a product entity is marked as a product field, since
            // processEntityFields leaves that flag untouched.
            for (FieldDefinition fieldDef : def.getFieldDefinitions()) {
                fieldDef.setProductField(true);
            }

            // Keyed by entity name, so a second entity with the same name replaces the first.
            entityMap.put(def.getEntityName(), def);
        }

        // Build custom field list
        if (StringUtils.isNotEmpty(custTblName) && !isSystemEntity && !StringUtils.equalsIgnoreCase(custTblName, VALUE_NA)) {
            // Custom fields are built only for non-system modules whose custom table name is set
            // and is not N/A; the module's CustomField node may be absent, and the expanded list
            // goes under custFields for addCustomFields.
            Node infoCustFieldNode = XPathUtil.findNode(moduleNode, "sheet[@id='generalInfo']/CustomField");
            processContext.put("custFields",
                    prepareModuleCustomFields(processContext, messageCollector, infoCustFieldNode));

            // Only entities already in the map, the product entities, get this custom table name;
            // custom-only entities set theirs below.
            for (EntityDefinition entityDef : entityMap.values()) {
                entityDef.setCustomTableName(custTblName);
            }
        }

        // Custom Entity
        entityNodes = XPathUtil.findNodeList(moduleNode, "sheet[@id='entityDef_custom']/Entity");
        LOGGER.debug("Total " + entityNodes.getLength() + " custom entities");

        for (int i = 0; i < entityNodes.getLength(); i++) {
            Node entityNode = entityNodes.item(i);
            // Custom entities are parsed like product ones, but the product-field loop above is
            // not applied to their fields.
            EntityDefinition def = processEntity(entityNode, messageCollector, isSystemEntity);

            // A custom entity is matched to a product entity purely by entity name.
            EntityDefinition pdtDef = entityMap.get(def.getEntityName());
            if (null != pdtDef) {
                // entity also defined on product side: merge the custom fields into it
                if (null != pdtDef.getFieldDefinitions() && pdtDef.getFieldDefinitions().size() != 0) {
                    // When the product entity has fields, it is given the custom table name TBD
                    // and the custom entity's fields are appended after its own; when it has none,
                    // the custom entity is dropped.
                    pdtDef.setCustomTableName("TBD");
                    pdtDef.getFieldDefinitions().addAll(def.getFieldDefinitions());
                }
            } else {
                // entity only defined on custom side
                def.setModule(moduleId);
                // A custom-only entity keeps its table_name as the custom table and gets an empty
                // product table, which later makes addDefaultFields add its common fields as
                // non-product. Its system-entity and external flags are not set here.
                def.setEntityVersion(version);
                def.setCustomTableName(def.getProductTableName());
                def.setProductTableName("");
                def.setType("custom");
                def.setRevisionTracking(revisionTracking);
                def.setVersionTracking(versionTracking);
                entityMap.put(def.getEntityName(), def);
            }
        }

        // If need track field changes
        if (StringUtils.equalsIgnoreCase(revisionTracking, "all")
                || NumberUtils.toInt(revisionTracking, -1) > 0
                || StringUtils.equalsIgnoreCase(versionTracking, "all")
                || NumberUtils.toInt(versionTracking, -1) > 0) {
            // Tracking is on when either setting is all in any case or a positive integer: 2
            // passes, while N gives -1 and 0 gives 0, so neither does.
            EntityDefinition historyEntityDef = new EntityDefinition();
            EntityDefinition mainEntityDef = entityMap.get(mainEntityName);
            // No history entity is built when main_entity names no entity of this module.
            if (null != mainEntityDef) {
                constructHistoryEntity(historyEntityDef, mainEntityDef, processContext);
                entityMap.put(historyEntityDef.getEntityName(), historyEntityDef);
            }
        }

        // The cast matches the map type stored by processModulePreparation.
        @SuppressWarnings("unchecked")
        Map<String, Element> fieldTypes = (Map<String, Element>) processContext.get(KEY_FIELD_TYPES);
        // Generate DB information
        for (EntityDefinition entityDef : entityMap.values()) {

            // Order matters: common fields are prepended first, custom fields appended next, and
            // cached fields are derived from the resulting list, so custom selection or entity
            // fields also get companions; column data is then computed over all of them. The
            // history entity already had its common fields added, and addSystemFieldSet skips ids
            // it already holds.
            addDefaultFields(entityDef, processContext);
            addCustomFields(entityDef, processContext);
            addCachedFields(entityDef);

            // useStandardizedName is read once per module and applies to every entity of it.
            generateDbInfo(entityDef, fieldTypes, useStandardizedName);

        }

        // Values come out in HashMap order, so a module's entities are appended in no defined
        // order.
        definitions.addAll(entityMap.values());
    }

    /**
     * Build the custom field definitions of a module.
     * 
     * @param processContext
     *            Map<String, Object> processContext
     * @param messageCollector
     *            error message collector
     * @param custFieldInfoNode
     *            the module's custom field node, may be null
     * @return custom field definitions
     */
    private static List<FieldDefinition> prepareModuleCustomFields(Map<String, Object> processContext,
            MsgCollector messageCollector, Node custFieldInfoNode) {

        List<FieldDefinition> result = new ArrayList<FieldDefinition>();

        // The system templates stored by processModulePreparation; each one can expand into
        // several numbered fields.
        NodeList custFieldNodes = (NodeList) processContext.get(KEY_CUSTOM_FIELD_NODES);
        Map<String, Integer> countContext = new HashMap<String, Integer>();
        NodeList fieldNodes = null;
        List<String> systemFieldType = new ArrayList<String>();
        
        // The module's CustomField node is optional; when present, its default elements map each
        // custom_field_type to a count.
        if (custFieldInfoNode != null) {
            fieldNodes = XPathUtil.findNodeList(custFieldInfoNode, "elements[@id='default']/element");
            for (int i = 0; i < fieldNodes.getLength(); i++) {

                Element fieldNode = (Element) fieldNodes.item(i);
                String fieldType = XmlUtil.getChildElementValue(fieldNode, "custom_field_type");
                // A missing or non-numeric count becomes 0, which yields no fields for that type.
                int count = NumberUtils.toInt(XmlUtil.getChildElementValue(fieldNode, "count"));
                
                // Blank types are ignored; a type listed twice keeps the later count.
                if (!StringUtils.isBlank(fieldType)) {
                    countContext.put(fieldType, count);
                }
            }
        }
        
        for (int i = 0; i < custFieldNodes.getLength(); i++) {
            
            Element fieldNode = (Element) custFieldNodes.item(i);
            String customFieldType = XmlUtil.getChildElementValue(fieldNode, "custom_field_type");
            int defaultCount = NumberUtils.toInt(XmlUtil.getChildElementValue(fieldNode, "default_count"));
            
            systemFieldType.add(customFieldType);
            Integer custCount = null;
            // Once the module lists any count, only types it lists are generated and the others
            // get null and are skipped; with no module counts, every template uses its
            // default_count. For example module counts {text=3} give three text fields and none
            // for any other template type.
            if (countContext.size() > 0) {
                custCount = countContext.get(customFieldType);
            } else {
                custCount = defaultCount;
            }
                    
            if (custCount != null) {
                String fieldId = XmlUtil.getChildElementValue(fieldNode, ATTR_ENTITY_FIELD_ID);
                String columnName = XmlUtil.getChildElementValue(fieldNode, "report_column_name_pattern");
                // Ids and report columns are numbered from 1: an id customText with count 3 gives
                // customText1 to customText3, with the report column pattern suffixed the same
                // way; a count of 0 or less adds nothing.
                for (int k = 1; k <= custCount; k++) {
                    String curFieldId = fieldId + k;
                    FieldDefinition fd = new FieldDefinition();
                    fd.setFieldId(curFieldId);
                    fd.setReportColumnName(columnName + String.valueOf(k));
                    // Passing false marks these as non-product fields and, as for a non-system
                    // entity, sets their tracking level; the id and report column set above are
                    // kept because setValueToField fills those only when blank.
                    setValueToField(fieldNode, fd, false, false);                   
                    // Forced after setValueToField, which copies the template's mandatory value.
                    fd.setMandatory(false);
                    result.add(fd);
                }
            }
        } 
        
        // Module types not backed by any system template are reported as errors; the fields built
        // for the known types are still returned.
        if (fieldNodes != null) {
            for (int i = 0; i < fieldNodes.getLength(); i++) {
    
                Element fieldNode = (Element) fieldNodes.item(i);
                String customFieldType = XmlUtil.getChildElementValue(fieldNode, "custom_field_type");
    
                if (StringUtils.isNotEmpty(customFieldType) && !systemFieldType.contains(customFieldType)) {
                    messageCollector.error(new ErrorMsg(
                            "System doesn't support custom field type: " + customFieldType));
                }
            }
        }
        
        return result;
    }

    /**
     * @param def
     * @return
     */
    private static String buildCustomTableName(EntityDefinition def) {

        // A table name containing CNT_ loses everything up to its first underscore, so CNT_ITEM
        // becomes CTM_ITEM; any other name is prefixed whole, so SKU becomes CTM_SKU.
        String productTabName = def.getProductTableName();

        String custTblName = null;
        if (StringUtils.contains(productTabName, "CNT_")) {
            custTblName = "CTM_" + StringUtils.substringAfter(productTabName, "_");
        } else {
            custTblName = "CTM_" + productTabName;
        }
        return custTblName;
    }

    /**
     * @param entityDefList
     */
    private static void assignFieldPathValue(List<EntityDefinition> entityDefList) {
        // Sets each field's path to entity. plus the chain of parent field ids from the top-level
        // entity. If Item has a children field skus looking up Sku in the same module, Sku's chain
        // is Item.skus, so a Sku field code gets entity.skus.code while an Item field gets
        // entity.code.
        Map<String, String> map = new HashMap<String, String>();
        prepareEntityLookupInfo(map, entityDefList);
        for (EntityDefinition entityDef : entityDefList) {
            List<FieldDefinition> fields = entityDef.getFieldDefinitions();
            List<String> paths = getFieldPathByEntityName(map, entityDef.getModule(), entityDef.getEntityName());
            // Sorts chains by dot count so the shortest comes first when an entity is reachable
            // along several routes.
            Collections.sort(paths, new Comparator<String>() {
                @Override
                public int compare(String path1, String path2) {
                    return StringUtils.countMatches(path1, ".") - StringUtils.countMatches(path2, ".");
                }
            });
            // The list holds at least one entry, as each recursion branch ends by adding a path;
            // the leading root entity name is dropped, and an empty remainder means the entity is
            // itself a root.
            String path = StringUtils.substringAfter(paths.get(0), ".");
            path = StringUtils.isEmpty(path) ? StringUtils.EMPTY : path + ".";
            for (FieldDefinition field : fields) {
                field.setFieldPath("entity." + path + field.getFieldId());
            }
        }

    }

    /**
     * @param entityLookupInfoMap
     * @param moduleCode
     * @param entityName
     * @return
     */
    private static List<String> getFieldPathByEntityName(Map<String, String> entityLookupInfoMap, String moduleCode,
            String entityName) {
        // Starts the recursion with an empty chain and collects every chain ending at a root
        // entity.
        List<String> resultPathList = new ArrayList<String>();
        getFieldPathByEntityNameRec(entityLookupInfoMap, moduleCode, entityName, StringUtils.EMPTY, resultPathList);
        return resultPathList;
    }

    /**
     * @param entityLookupInfoMap
     * @param moduleCode
     * @param entityName
     * @param setName
     * @param resultPathList
     */
    private static void getFieldPathByEntityNameRec(Map<String, String> entityLookupInfoMap, String moduleCode,
            String entityName, String setName, List<String> resultPathList) {
        // The map value for entity@module lists the fields that point at this entity as
        // fieldId@parentEntity entries joined by |. Each parent is walked with its field id
        // prepended to the chain; an entity nothing points at ends the chain as entityName.chain.
        // The module code never changes during the walk, so chains stay within the starting
        // entity's module.
        String buildInfoMapKey = buildInfoMapKey(entityName, moduleCode);
        if (entityLookupInfoMap.get(buildInfoMapKey) != null) {
            String fieldInfoValue = entityLookupInfoMap.get(buildInfoMapKey);
            String fieldId = StringUtils.EMPTY;
            String parentEntityName = StringUtils.EMPTY;
            final String[] fieldInfos = StringUtils.split(fieldInfoValue, "|");
            for (String fieldInfo : fieldInfos) {
                fieldId = StringUtils.substringBefore(fieldInfo, "@");
                String concatPath = StringUtils.isEmpty(setName) ? fieldId : fieldId + "." + setName;
                parentEntityName = StringUtils.substringAfter(fieldInfo, "@");
                getFieldPathByEntityNameRec(entityLookupInfoMap, moduleCode, parentEntityName, concatPath,
                        resultPathList);
            }
        } else {
            // At a root with an empty chain this gives, for example, Item. with a trailing dot;
            // assignFieldPathValue strips the root part.
            String fieldPath = entityName + "." + setName;
            resultPathList.add(fieldPath);
            return;
        }
    }

    /**
     * @param entityLookup
     * @param moduleCode
     * @return
     */
    private static String buildInfoMapKey(String entityLookup, String moduleCode) {
        // Key format entityName@moduleCode, for example Sku@ITEM, shared by
        // prepareEntityLookupInfo and the path recursion.
        return entityLookup + "@" + moduleCode;
    }

    /**
     * @param entityLookupInfoMap
     * @param entityDefList
     */
    private static void prepareEntityLookupInfo(Map<String, String> entityLookupInfoMap,
            List<EntityDefinition> entityDefList) {
        // Keyed by entity name across all modules; a later definition of the same name replaces an
        // earlier one.
        Map<String, EntityDefinition> currentEntityLookupMap = new HashMap<String, EntityDefinition>();
        for (EntityDefinition entityDef : entityDefList) {
            currentEntityLookupMap.put(entityDef.getEntityName(), entityDef);
        }
        for (EntityDefinition entityDef : entityDefList) {
            String moduleCode = entityDef.getModule();
            List<FieldDefinition> fieldDefinitions = entityDef.getFieldDefinitions();
            for (FieldDefinition fieldDef : fieldDefinitions) {
                String entityLookup = fieldDef.getEntityLookup();
                String buildInfoMapKey = buildInfoMapKey(entityLookup, moduleCode);
                EntityDefinition lookupEntityDef = currentEntityLookupMap.get(entityLookup);
                // An entity not in this run is looked up through EntityDefManager's latest stored
                // definition; a DataException aborts generation.
                if (lookupEntityDef == null) {
                    try {
                        lookupEntityDef = EntityDefManager.getLatestEntityDefinition(entityLookup);
                    } catch (DataException e) {
                        throw new GenerationException("prepareEntityLookupInfo", e);
                    }
                }
                // Only fields that are children types or managed, and whose looked-up entity lies
                // in the same module, record a link; other references do not affect paths.
                if (lookupEntityDef != null && StringUtils.equals(entityDef.getModule(), lookupEntityDef.getModule())
                        && (EntityDefModel.isChildrenType(fieldDef.getFieldType()) || fieldDef.getManaged())) {
                    // Several fields pointing at the same entity are joined with |, for example
                    // skus@Item|altSkus@Item under Sku@ITEM.
                    if (StringUtils.isNotEmpty(entityLookupInfoMap.get(buildInfoMapKey))) {
                        String originalValue = entityLookupInfoMap.get(buildInfoMapKey);
                        entityLookupInfoMap.put(buildInfoMapKey, originalValue + "|" + fieldDef.getFieldId() + "@"
                                + entityDef.getEntityName());
                    } else {
                        entityLookupInfoMap.put(buildInfoMapKey, fieldDef.getFieldId() + "@" + entityDef.getEntityName());
                    }
                }
            }
        }
    }

    /**
     * Construct the history entity definition of main entity.
     * 
     * @param historyEntityDef
     *            the history entity definition of main entity
     * @param mainEntityDef
     *            main entity definition
     * @param processContext
     *            Map<String, Object> processContext
     */
    private static void constructHistoryEntity(EntityDefinition historyEntityDef, EntityDefinition mainEntityDef, 
    		Map<String, Object> processContext) {

        // The history entity shares the main entity's module and is named after it with a History
        // suffix, for example ItemHistory.
        historyEntityDef.setModule(mainEntityDef.getModule());
        historyEntityDef.setEntityName(mainEntityDef.getEntityName() + "History");
        historyEntityDef.setEntityVersion(1);
        historyEntityDef.setType("inner");
        // The product table is cut to 28 characters before _H is added, so the name has at most 30
        // characters; CNT_ITEM gives CNT_ITEM_H.
        historyEntityDef.setProductTableName(StringUtils.left(mainEntityDef.getProductTableName(), 28)
                + "_H");
        historyEntityDef.setHistoryEntityName(null);
        // Marked as a system entity, so addCustomFields gives it no custom fields and
        // setValueToField sets no tracking level on its common fields.
        historyEntityDef.setSystemEntity(true);

        // Links the main entity to its history entity by name.
        mainEntityDef.setHistoryEntityName(historyEntityDef.getEntityName());

        // Fixed columns describing one tracked change; every one is a product field built by
        // addFieldDef.
        List<FieldDefinition> fields = new ArrayList<FieldDefinition>();
        fields.add(addFieldDef("parentId", FIELD_TYPE_STRING_M));
        fields.add(addFieldDef("docVersion", FIELD_TYPE_INTEGER));
        fields.add(addFieldDef("docRevision", FIELD_TYPE_INTEGER));
        fields.add(addFieldDef("itemId", FIELD_TYPE_STRING_M));
        fields.add(addFieldDef("itemRevision", FIELD_TYPE_INTEGER));
        fields.add(addFieldDef("itemEntityName", FIELD_TYPE_STRING_M));
        fields.add(addFieldDef("type", FIELD_TYPE_INTEGER));
        fields.add(addFieldDef("fieldId", FIELD_TYPE_STRING_M));

        fields.add(addFieldDef("path", FIELD_TYPE_STRING_L));
        fields.add(addFieldDef("refValue", FIELD_TYPE_STRING_M));
        fields.add(addFieldDef("operation", FIELD_TYPE_STRING_M));
        fields.add(addFieldDef("valueBefore", "clob"));
        fields.add(addFieldDef("valueAfter", "clob"));

        fields.add(addFieldDef("createUser", FIELD_TYPE_STRING_S));
        fields.add(addFieldDef("createUserName", FIELD_TYPE_STRING_S));
        fields.add(addFieldDef("createdOn", "timestamp"));
        fields.add(addFieldDef("trackingLevel", FIELD_TYPE_INTEGER));

        historyEntityDef.setFieldDefinitions(fields);
        // Added here as an inner entity, so it gets the all and inner common sets; processModule
        // calls addDefaultFields again later, which finds these ids present and adds nothing
        // twice.
        addDefaultFields(historyEntityDef, processContext);
    }

    /**
     * Add the field definition to the field definition list.
     * 
     * @param fieldId
     *            the field id
     * @param fieldType
     *            the field type
     * @return the field definition
     */
    private static FieldDefinition addFieldDef(String fieldId, String fieldType) {
        // Builds only the definition with id, type and product flag; the caller puts it in the
        // list.
        FieldDefinition fDef = new FieldDefinition();

        fDef.setFieldId(fieldId);
        fDef.setFieldType(fieldType);
        fDef.setProductField(true);

        return fDef;
    }

    // ---
    // Initialization

    private static void processModulePreparation(Map<String, Object> processContext) {

        // Keyed by each element's entity_field_type, so a type defined twice keeps the later
        // element; generateDbInfo reads database column types and default limits from these
        // elements.
        Map<String, Element> fieldTypes = new HashMap<String, Element>();
        final Document resources = (Document) processContext.get(KEY_RESOURCES);
        NodeList fieldTypeNodes = XPathUtil
                .findNodeList(resources,
                        "/resource/system/sheet[@id='fieldTypes']/FieldType/elements/element");
        for (int i = 0; i < fieldTypeNodes.getLength(); i++) {
            Element fieldTypeNode = (Element) fieldTypeNodes.item(i);
            
            fieldTypes.put(XmlUtil.getChildElementValue(fieldTypeNode, ATTR_ENTITY_FIELD_TYPE),
                    fieldTypeNode);
        }
        processContext.put(KEY_FIELD_TYPES, fieldTypes);

        // The common field sets: all for every entity, main for main entities, versionTracking for
        // main entities with version tracking, and inner, stored under internalSeqNo, for all
        // other entities; plus the system custom-field templates.
        NodeList allFieldNodes = XPathUtil.findNodeList(resources,
                "/resource/system/sheet[@id='commonFields']/CommonField/elements[@id='all']/element");
        NodeList mainFieldNodes = XPathUtil.findNodeList(resources,
                "/resource/system/sheet[@id='commonFields']/CommonField/elements[@id='main']/element");
        NodeList versionTrackingFieldNodes = XPathUtil.findNodeList(resources,
                "/resource/system/sheet[@id='commonFields']/CommonField/elements[@id='versionTracking']/element");
        NodeList comCustFields = XPathUtil.findNodeList(resources,
                "/resource/system/sheet[@id='customFields']/CustomField/elements[@id='custom']/element");
        NodeList internalSeqNos = XPathUtil.findNodeList(resources,
                "/resource/system/sheet[@id='commonFields']/CommonField/elements[@id='inner']/element");
        
        processContext.put(KEY_ALL_FIELD_NODES, allFieldNodes);
        processContext.put(KEY_MAIN_FIELD_NODES, mainFieldNodes);
        processContext.put(KEY_VERSION_TRACKING_FIELD_NODES, versionTrackingFieldNodes);
        processContext.put(KEY_CUSTOM_FIELD_NODES, comCustFields);
        processContext.put(KEY_INTERNAL_SEQ_NO, internalSeqNos);
    }

    /**
     * Builds the common fields for one entity from the cached system node lists and puts them in
     * front of the entity's own fields.
     */
    private static void addDefaultFields(EntityDefinition entityDef, Map<String, Object> processContext) {

        // Common fields count as product fields only when the entity has a product table;
        // custom-only entities have an empty one.
        boolean isProductField = StringUtils.isNotEmpty(entityDef.getProductTableName());

        List<FieldDefinition> systemFields = new ArrayList<FieldDefinition>();
        
        NodeList allFieldNodes = (NodeList) processContext.get(KEY_ALL_FIELD_NODES);
        // The all set is added to every entity.
        addSystemFieldSet(allFieldNodes, isProductField, systemFields, entityDef);
                
        if (StringUtils.equals(entityDef.getType(), "main")) {
            NodeList mainFieldNodes = (NodeList) processContext.get(KEY_MAIN_FIELD_NODES);
            addSystemFieldSet(mainFieldNodes, isProductField, systemFields, entityDef);
            
            // Version tracking uses the same all-or-positive-integer rule as processModule.
            if (StringUtils.equalsIgnoreCase(entityDef.getVersionTracking(), "all")
                    || NumberUtils.toInt(entityDef.getVersionTracking(), -1) > 0) {
            
                // add the version tracking fields to main entity
                NodeList vtFieldNodes = (NodeList) processContext.get(KEY_VERSION_TRACKING_FIELD_NODES);
                addSystemFieldSet(vtFieldNodes, isProductField, systemFields, entityDef);
            }
        } else {
            // Any entity not typed main, including inner, custom and history entities, gets the
            // inner set instead.
            NodeList internalSeqNos = (NodeList) processContext.get(KEY_INTERNAL_SEQ_NO);
            addSystemFieldSet(internalSeqNos, isProductField, systemFields, entityDef);
        }
        
        // Inserted at index 0 in the order collected, so common fields precede the entity's own
        // fields.
        if (!systemFields.isEmpty()) {
            entityDef.getFieldDefinitions().addAll(0, systemFields);
        }
    }
    
    /**
     * Appends the module's expanded custom fields to non-system entities that have a custom table
     * name. Each entity receives the result of clone() rather than the shared list element, since
     * later steps set per-entity values such as entity name, parent id and column name on each
     * field.
     */
    @SuppressWarnings("unchecked")
    private static void addCustomFields(EntityDefinition entityDef, Map<String, Object> processContext) {
        
        // add custom field on system side, should not have the custom field for history entity like <xxxHistory>
        if (!entityDef.isSystemEntity() && StringUtils.isNotEmpty(entityDef.getCustomTableName())) {
            List<FieldDefinition> custFields = (List<FieldDefinition>) processContext.get("custFields");
            if (CollectionUtils.isNotEmpty(custFields)) {
                for (FieldDefinition fd : custFields) {
                    entityDef.getFieldDefinitions().add((FieldDefinition) fd.clone());
                }
            }
        }
    }

    
    /**
     * @param systemNodes
     * @param isProductField
     * @param systemFields
     * @param entityDef
     */
    private static void addSystemFieldSet(NodeList systemNodes, boolean isProductField,
            List<FieldDefinition> systemFields, EntityDefinition entityDef) {
        // A missing node list adds nothing.
        if (null != systemNodes) {
            FieldDefinition fieldDef = null;
            for (int j = 0; j < systemNodes.getLength(); j++) {
                Element systemFieldNode = (Element) systemNodes.item(j);
                String fieldId = XmlUtil.getChildElementValue(systemFieldNode, ATTR_ENTITY_FIELD_ID);
                // A field id the entity already defines is skipped, so an entity can replace a
                // common field with its own definition.
                if (null == entityDef.getFieldDefinition(fieldId)) {
                    fieldDef = new FieldDefinition();
                    // The entity's system flag decides whether a tracking level is set.
                    setValueToField(systemFieldNode, fieldDef, isProductField, entityDef.isSystemEntity());
                    // Common fields are made non-mandatory regardless of their element's mandatory
                    // value.
                    fieldDef.setMandatory(false);
                    systemFields.add(fieldDef);
                }
            }
        }
    }

    /**
     * Copies one field element's settings into the definition. A null isProductField leaves the
     * product flag as it is; the field id and report column name are filled only when still blank,
     * so values set earlier by the caller win.
     */
    private static void setValueToField(Element fieldElement, FieldDefinition fieldDef, Boolean isProductField,
            Boolean isSystemEntity) {
        if (isProductField != null) {
            fieldDef.setProductField(isProductField);
        }
        if (StringUtils.isBlank(fieldDef.getFieldId())) {
            fieldDef.setFieldId(XmlUtil.getChildElementValue(fieldElement, ATTR_ENTITY_FIELD_ID));
        }
        fieldDef.setFieldType(XmlUtil.getChildElementValue(fieldElement, ATTR_ENTITY_FIELD_TYPE));
        if (StringUtils.isBlank(fieldDef.getReportColumnName())) {
            fieldDef.setReportColumnName(XmlUtil.getChildElementValue(fieldElement, ATTR_REPORT_COLUMN_NAME));
        }
        fieldDef.setColumnName(XmlUtil.getChildElementValue(fieldElement, ATTR_COLUMN_NAME));

        String entityLookupId = XmlUtil.getChildElementValue(fieldElement, ATTR_ENTITY_LOOKUP);

        if (StringUtils.isNotEmpty(entityLookupId)) {
            // entity_lookup has the form Entity.key, for example Supplier.code gives lookup
            // Supplier and key code; lookup[1] requires the value to contain a dot.
            final String[] lookup = StringUtils.split(entityLookupId, ".");
            fieldDef.setEntityLookup(lookup[0]);
            fieldDef.setEntityLookupKey(lookup[1]);

            String entityLookupType = XmlUtil.getChildElementValue(fieldElement, ATTR_ENTITY_LOOKUP_TYPE);
            if (StringUtils.isNotEmpty(entityLookupType)) {
                fieldDef.setEntityLookupType(entityLookupType);
            }
        }

        if (EntityDefModel.isEntityCopiedFieldType(fieldDef.getFieldType())) {
            // for specific types like entity copied field, the managed attribute will
            // be Y by default and we don't let user to set the value
            fieldDef.setManaged(true);
        } else {
            // Other types take managed from the element, true only for Y, YES or a numeric 1.
            fieldDef.setManaged(toBooleanValue(XmlUtil.getChildElementValue(fieldElement, ATTR_MANAGED)));
        }

        fieldDef.setDataType(XmlUtil.getChildElementValue(fieldElement, ATTR_DATA_TYPE));
        fieldDef.setData1(XmlUtil.getChildElementValue(fieldElement, ATTR_DATA1));
        fieldDef.setData2(XmlUtil.getChildElementValue(fieldElement, ATTR_DATA2));
        fieldDef.setMandatory(toBooleanValue(XmlUtil.getChildElementValue(fieldElement, ATTR_MANDATORY)));
        fieldDef.setUniqueKey(XmlUtil.getChildElementValue(fieldElement, ATTR_UNIQUE));

        // minLength
        fieldDef.setMinLength((int) NumberUtils.toDouble(XmlUtil.getChildElementValue(fieldElement, ATTR_MIN_LENGTH),
                0.0));
        // maxLength
        fieldDef.setMaxLength((int) NumberUtils.toDouble(XmlUtil.getChildElementValue(fieldElement, ATTR_MAX_LENGTH),
                0.0));
        // minValue
        if (StringUtils.isNotBlank(XmlUtil.getChildElementValue(fieldElement, ATTR_MIN_VALUE))) {
            // Min and max lengths above were parsed as doubles and truncated, with missing values
            // giving 0; value bounds are BigDecimal, so a non-numeric min_value throws
            // NumberFormatException.
            fieldDef.setMinValue(new BigDecimal(XmlUtil.getChildElementValue(fieldElement, ATTR_MIN_VALUE)));
        }
        // maxValue
        if (StringUtils.isNotBlank(XmlUtil.getChildElementValue(fieldElement, ATTR_MAX_VALUE))) {
            fieldDef.setMaxValue(new BigDecimal(XmlUtil.getChildElementValue(fieldElement, ATTR_MAX_VALUE)));
        }
        // minDate
        if (StringUtils.isNotBlank(XmlUtil.getChildElementValue(fieldElement, ATTR_MIN_DATE))) {
            // Date bounds are set only when present; generateDbInfo treats any bound set here as
            // the field defining its own limits.
            fieldDef.setMinDate(new DateTime(XmlUtil.getChildElementValue(fieldElement, ATTR_MIN_DATE)));
        }
        // maxDate
        if (StringUtils.isNotBlank(XmlUtil.getChildElementValue(fieldElement, ATTR_MAX_DATE))) {
            fieldDef.setMaxDate(new DateTime(XmlUtil.getChildElementValue(fieldElement, ATTR_MAX_DATE)));
        }
        // The element's position attribute, empty when absent, becomes the remarks that validation
        // splits on commas into the three parts of a Position.
        fieldDef.setRemarks(fieldElement.getAttribute(ATTR_POSITION));
        fieldDef.setConstantValue(XmlUtil.getChildElementValue(fieldElement, ATTR_CONSTANT));
        fieldDef.setDescription(XmlUtil.getChildElementValue(fieldElement, ATTR_DESCRIPTION));
        fieldDef.setGenerator(XmlUtil.getChildElementValue(fieldElement, ATTR_GENERATOR));
        fieldDef.setTransitiveFields(XmlUtil.getChildElementValue(fieldElement, ATTR_TRANSITIVE_FIELDS));
        fieldDef.setFormula(XmlUtil.getChildElementValue(fieldElement, ATTR_FORMULA));
        
        // the tracking level is only set for fields of non-system entities
        if (!isSystemEntity) {
            // Falls back to DEFAULT_TRACKING_LEVEL, 1, when tracking_level is missing or not an
            // integer.
            fieldDef.setTrackingLevel(NumberUtils.toInt(XmlUtil.getChildElementValue(fieldElement,
                    ATTR_TRACKING_LEVEL), DEFAULT_TRACKING_LEVEL));
        }
    }

    /**
     * Generate DB information including column name, column type.
     * 
     * @param entityDef
     *            entity definition
     * @param fieldTypes
     *            Map<String, Element> field type map
     * @param useStandardizedName
     *            flag whether use standardized name
     */
    private static void generateDbInfo(EntityDefinition entityDef, Map<String, Element> fieldTypes, boolean useStandardizedName) {
        // The field type element carries one child per database, for example db_type_oracle when
        // the DaoFactory type is Oracle; its text becomes the column type.
        String dbTypeColumnName = "db_type_" + DaoFactory.getInstance().getDbType().toLowerCase();

        Map<String, String> existingColumns = new HashMap<String, String>();
        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {

            // Every field, including common, custom and cached ones, is tied to the entity's id.
            fieldDef.setParentId(entityDef.getId());

            String columnName = fieldDef.getColumnName();
            
            // With standardized names, an explicit column_name wins, then the report column name,
            // and only an empty or N/A result falls back to a name derived from the field id;
            // cached fields carry N/A, so theirs are derived. Without standardized names, any
            // column_name from the XML is replaced by the derived name.
            if (useStandardizedName) {
                if (StringUtils.isEmpty(columnName)) {
                    columnName = fieldDef.getReportColumnName();
                }
                if (StringUtils.isEmpty(columnName) 
                        || StringUtils.equalsIgnoreCase(columnName, VALUE_NA)) {
                    columnName = getColumnName(existingColumns, fieldDef);
                }
                fieldDef.setColumnName(columnName);
            } else {
                fieldDef.setColumnName(getColumnName(existingColumns, fieldDef));
            }                      
            
            // Records the name by field id; getColumnName consults these names only when it has to
            // truncate.
            existingColumns.put(fieldDef.getFieldId(), fieldDef.getColumnName());

            Element fieldTypeElement = fieldTypes.get(fieldDef.getFieldType());
            // A type unknown to the field type sheet leaves the column type empty, which
            // validateTableColumnName reports for ordinary fields.
            if (null == fieldTypeElement) {
                // field type not defined in the resources
                continue;
            }
            fieldDef.setColumnType(XmlUtil.getChildElementValue(fieldTypeElement, dbTypeColumnName));

            // Limits of the field type are inherited only when the field set none of its own six
            // bounds; setting any one bound, even a date, blocks all inheritance. Date bounds are
            // not taken from the field type.
            if (fieldDef.getMinLength() <= 0
                    && fieldDef.getMaxLength() <= 0
                    && fieldDef.getMinValue() == null
                    && fieldDef.getMaxValue() == null
                    && fieldDef.getMaxDate() == null
                    && fieldDef.getMinDate() == null) {

                // Missing type limits give 0 lengths and leave value bounds unset.
                fieldDef.setMinLength((int) NumberUtils.toDouble(XmlUtil.getChildElementValue(fieldTypeElement,
                        "min_length"), 0.0));
                fieldDef.setMaxLength((int) NumberUtils.toDouble(XmlUtil.getChildElementValue(fieldTypeElement,
                        "max_length"), 0.0));
                String minValue = XmlUtil.getChildElementValue(fieldTypeElement, "min_value");
                if (StringUtils.isNotEmpty(minValue)) {
                    fieldDef.setMinValue(new BigDecimal(minValue));
                }
                String maxValue = XmlUtil.getChildElementValue(fieldTypeElement, "max_value");
                if (StringUtils.isNotEmpty(maxValue)) {
                    fieldDef.setMaxValue(new BigDecimal(maxValue));
                }
            }
        }

    }

    /**
     * @param existingColumns
     * @param field
     * @return
     */
    private static String getColumnName(Map<String, String> existingColumns, FieldDefinition field) {
        // Derives an upper-case column name from the field id through CharacterUtil; entity-type
        // fields whose id does not end in id, in any case, get _ID appended when it still fits.
        String fieldId = field.getFieldId();
        int maxLength = DaoFactory.getInstance().getMaxColumnNameLength();
        String columnName = CharacterUtil.separateWordsByCapitalLetterWithUnderscore(fieldId).toUpperCase();
        if (EntityDefModel.isEntityType(field.getFieldType())
                && !StringUtils.endsWith(fieldId.toLowerCase(), "id")
                && columnName.length() <= maxLength - 3) {
            // With a limit of 30, a 27-character base can still take _ID; a 28-character one is
            // left without it.
            columnName = columnName + "_ID";
        }

        // An over-long name is cut to maxLength - 3 characters and given _0, _1 and so on until no
        // earlier column in existingColumns uses it, so with a limit of 30 the result has 29
        // characters, or 30 from _10 upwards.
        if (columnName.length() > maxLength) {
            // truncate and append a numeric suffix until the name is unique
            String prefix = StringUtils.left(columnName, maxLength - 3);
            int i = 0;
            do {
                columnName = prefix + "_" + String.valueOf(i++);
            } while (existingColumns.containsValue(columnName));
            
            return columnName;
        }        
        return columnName;
    }

    /**
     * Process entity.
     * 
     * @param entityNode
     *            entity node
     * @param messageCollector
     *            error message collector
     * @param isSystemEntity
     *            whether it's system entity
     * @return processed EntityDefinition
     */
    private static EntityDefinition processEntity(final Node entityNode, final MsgCollector messageCollector,
            boolean isSystemEntity) {

        // name, table_name and position are read as given; ref_pattern and report_table_name are
        // optional and default to empty.
        String entityName = XmlUtil.getTextChildNodesValue(entityNode.getAttributes().getNamedItem("name"));
        String tableName = XmlUtil.getTextChildNodesValue(entityNode.getAttributes().getNamedItem("table_name"));
        String position = XmlUtil.getTextChildNodesValue(entityNode.getAttributes().getNamedItem(ATTR_POSITION));
        String refPattern = StringUtils.EMPTY;
        if (entityNode.getAttributes().getNamedItem("ref_pattern") != null) {
            refPattern = XmlUtil.getTextChildNodesValue(entityNode.getAttributes().getNamedItem("ref_pattern"));
        }
        String reportTableName = StringUtils.EMPTY;
        if (entityNode.getAttributes().getNamedItem("report_table_name") != null) {
            reportTableName = XmlUtil.getTextChildNodesValue(entityNode.getAttributes().getNamedItem(
                    "report_table_name"));
        }

        LOGGER.debug("entityName: " + entityName);
        LOGGER.debug("tableName: " + tableName);
        LOGGER.debug("reportTableName: " + reportTableName);
        LOGGER.debug("position: " + position);

        EntityDefinition def = new EntityDefinition();
        def.setEntityName(entityName);
        def.setProductTableName(tableName);
        def.setReportTableName(reportTableName);
        // Remarks hold the entity's position string, split later into a Position for error
        // messages.
        def.setRemarks(position);
        // Fields must be read before the ref pattern, which checks its placeholders against them.
        def.setFieldDefinitions(processEntityFields(entityNode, messageCollector, isSystemEntity));

        if (StringUtils.isNotEmpty(refPattern)) {
            addRefPatternField(refPattern, def, messageCollector);
        }

        return def;
    }

    /**
     * Process entity fields.
     * 
     * @param entityNode
     *            entity node
     * @param messageCollector
     *            error message collector
     * @param isSystemEntity
     *            whether it's system entity
     * @return field definition list
     */
    private static List<FieldDefinition> processEntityFields(final Node entityNode, final MsgCollector messageCollector,
        boolean isSystemEntity) {

        // Header fields come from the first elements group and collection fields from the group
        // with id collection, each in document order, headers first.
        List<FieldDefinition> definitions = new ArrayList<FieldDefinition>();

        LOGGER.debug("process header fields");

        // process header fields
        NodeList fieldNodes = XPathUtil.findNodeList(entityNode, "elements[position()=1]/element");
        for (int i = 0; i < fieldNodes.getLength(); i++) {

            Element fieldNode = (Element) fieldNodes.item(i);
            FieldDefinition def = new FieldDefinition();
            
            setValueToField(fieldNode, def, null, isSystemEntity);
            
            // A dynamic entity field is preceded by a companion string-m field named id plus
            // Entity, which copies the product flag left on the new definition, since
            // setValueToField was given null for it.
            if (EntityDefModel.isEntityDynamicFieldType(def.getFieldType())) {
                FieldDefinition ref = new FieldDefinition();
                ref.setFieldId(def.getFieldId() + "Entity");
                ref.setFieldType(FIELD_TYPE_STRING_M);
                ref.setProductField(def.isProductField());
                definitions.add(ref);
            }  
            definitions.add(def);
        }

        LOGGER.debug("process collection fields");

        // Collection fields additionally carry the refer table, key and lookup columns that
        // validateTableColumnName checks against name-length limits.
        fieldNodes = XPathUtil.findNodeList(entityNode, "elements[@id='collection']/element");
        for (int i = 0; i < fieldNodes.getLength(); i++) {

            Element fieldNode = (Element) fieldNodes.item(i);
            FieldDefinition def = new FieldDefinition();
            setValueToField(fieldNode, def, null, isSystemEntity);

            
            def.setReferTable(XmlUtil.getChildElementValue(fieldNode, "refer_table"));
            def.setKeyColumn(XmlUtil.getChildElementValue(fieldNode, "key_column"));
            def.setLookupColumn(XmlUtil.getChildElementValue(fieldNode, "lookup_column"));
            // generate_refer_table uses the Y/YES/1 rule of toBooleanValue.
            def.setGenReferTable(toBooleanValue(XmlUtil.getChildElementValue(fieldNode, "generate_refer_table")));
            def.setOrderBy(XmlUtil.getChildElementValue(fieldNode, "order_by"));
            def.setTransitiveFields(XmlUtil.getChildElementValue(fieldNode, ATTR_TRANSITIVE_FIELDS));

            definitions.add(def);
        }

        return definitions;
    }

    

    /**
     * Every ${word} placeholder in the pattern must name an existing field; the first missing one
     * is reported at the entity's position and stops processing. When all exist, the pattern is
     * stored and a refNo string-l field is added if the entity lacks one.
     */
    private static void addRefPatternField(String refPattern, 
            final EntityDefinition entity, final MsgCollector messageCollector) {

        boolean allExists = true;
        if (StringUtils.isNotBlank(refPattern)) {
            // check whether all fields exist in fieldDefinitions
            Pattern p = Pattern.compile("\\$\\{[\\w]+\\}");
            // \w matches only letters, digits and underscore, so a placeholder such as
            // ${item.code} is not matched here and not checked.
            Matcher m = p.matcher(refPattern);
            
            while (m.find()) {
                // strip the surrounding "${" and "}"
                String fieldId = refPattern.substring(m.start() + 2, m.end()
                        - SEPARATOR_RIGHT_BRACE.length());
                // Reporting uses the entity remarks split on commas, which must give three parts.
                if (null == entity.getFieldDefinition(fieldId)) {
                    String[] pos = entity.getRemarks().split(",");
                    messageCollector.error(new ErrorMsg(new Position(pos[0], pos[1], pos[2]),
                            "Can't not find the field " + fieldId + " of entity for ref pattern!"));
                    allExists = false;
                    break;
                }
            }
            if (allExists) {
                entity.setRefPattern(refPattern);
                if (entity.getFieldDefinition("refNo") == null) {
                    FieldDefinition def = new FieldDefinition();
                    // refNo is marked a product field only when the entity has no product table
                    // name; otherwise the flag is not set here.
                    if (StringUtils.isEmpty(entity.getProductTableName())) {
                        def.setProductField(true);
                    }
                    def.setFieldId("refNo");
                    def.setFieldType(FIELD_TYPE_STRING_L);

                    entity.getFieldDefinitions().add(def);
                }
            }
            // A missing placeholder was reported above; the generator is handed to refNo only for
            // a pattern whose fields all exist.
            if (!allExists) {
                return;
            }
            // refNo exists here, either added above or already defined on the entity.
            FieldDefinition refNo = entity.getFieldDefinition("refNo");
            // A pattern starting with com.core is itself the generator; one starting with ## gives
            // the rest, so ##RefGen gives RefGen. Otherwise the first {...} content names the
            // field whose generator moves to refNo: for ${code}-x that is code, whose own
            // generator is cleared and whose formula becomes refNo.
            if (StringUtils.startsWith(refPattern, PREFIX_OF_GENERATOR)) {
                refNo.setGenerator(refPattern);
            } else if (StringUtils.startsWith(refPattern, "##")) {
                refNo.setGenerator(StringUtils.substringAfter(refPattern, "##"));
            } else {
                String content = StringUtils.substringBetween(refPattern, SEPARATOR_LEFT_BRACE, SEPARATOR_RIGHT_BRACE);
                FieldDefinition fieldDef = entity.getFieldDefinition(content);
                if (fieldDef != null) {
                    refNo.setGenerator(fieldDef.getGenerator());
                    fieldDef.setGenerator(null);
                    fieldDef.setFormula("refNo");
                }
            }
        }

    }

    /**
     * True only for Y or YES in any case, or a value parsing to the number 1 such as 1 or 1.0;
     * null, empty, true or N give false.
     */
    private static boolean toBooleanValue(String value) {
        boolean result = false;
        if (StringUtils.isNotEmpty(value)
                && (StringUtils.equalsIgnoreCase(value, "Y")
                        || StringUtils.equalsIgnoreCase(value, "YES") || NumberUtils.toDouble(value, -1.0) == 1.0)) {
            result = true;
        }
        return result;
    }

    // ---
    // Validation

    /**
     * Validate entity definition.
     * 
     * @param entityDefns
     *            List<EntityDefinition> entity definitions
     * @param messageCollector
     *            error message collector
     * @throws SystemException
     */
    public static void validateEntityDefinitions(List<EntityDefinition> entityDefns, MsgCollector messageCollector)
            throws SystemException {

        // Entities are indexed by name, and validateEntityDefinition receives the map along with
        // each entity.
        Map<String, EntityDefinition> entityDefMap = new HashMap<String, EntityDefinition>();
        for (EntityDefinition entityDef : entityDefns) {
            entityDefMap.put(entityDef.getEntityName(), entityDef);
        }

        // One connection serves all entities and is closed in the finally block even when a check
        // throws.
        Connection conn = DaoFactory.getInstance().getConnection();
        try {
            for (EntityDefinition entityDef : entityDefns) {
                validateEntityDefinition(conn, entityDefMap, entityDef, messageCollector);
            }
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Validate entity definition.
     * 
     * @param conn
     *            database connection
     * @param entityDefMap
     *            Map<String, EntityDefinition> entityDefinitions map
     * @param entityDef
     *            entity definition
     * @param messageCollector
     *            error message collector
     * @throws SystemException
     */
    private static void validateEntityDefinition(Connection conn, Map<String, EntityDefinition> entityDefMap,
            EntityDefinition entityDef, MsgCollector messageCollector) throws SystemException {
        // Name checks run first, then the comparison with the stored previous version; problems
        // found are collected rather than thrown.
        validateTableColumnName(entityDef, messageCollector);
        validateAgainstPreviousVersion(conn, entityDef, messageCollector);
    }

    /**
     * Validate the name of tables and columns in accordance with database.
     * 
     * @param entityDef
     *            entity definition
     * @param messageCollector
     *            error message collector
     */
    private static void validateTableColumnName(EntityDefinition entityDef, MsgCollector messageCollector) {
        // The entity position must split into at least three parts for the Position objects below.
        String[] entityPos = StringUtils.split(entityDef.getRemarks(), ",");

        // The product table name is compared with DaoFactory's limit; an empty name, as on a
        // custom-only entity, passes.
        if (entityDef.getProductTableName().length() > DaoFactory.getInstance().getMaxTableNameLength()) {
            messageCollector.error(new ErrorMsg(new Position(entityPos[0], entityPos[1], entityPos[2]),
                    "The product table name has [" + entityDef.getProductTableName().length()
                            + "] characters ,longer than MaxTableNameLength ["
                            + DaoFactory.getInstance().getMaxTableNameLength() + "] characters"));
        }

        // The report table name is optional and checked only when not blank.
        if (StringUtils.isNotBlank(entityDef.getReportTableName())
                && entityDef.getReportTableName().length() > DaoFactory.getInstance().getMaxTableNameLength()) {
            messageCollector.error(new ErrorMsg(new Position(entityPos[0], entityPos[1], entityPos[2]),
                    "The report table name has [" + entityDef.getReportTableName().length()
                            + "] characters ,longer than MaxTableNameLength ["
                            + DaoFactory.getInstance().getMaxTableNameLength() + "] characters"));
        }
        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {

            // A field gets a position only when its remarks split into exactly three parts; fields
            // without one, such as cached fields, are reported with a null position.
            Position fPosition = null;
            String[] fieldPos = StringUtils.split(fieldDef.getRemarks(), ",");
            if (fieldPos != null && fieldPos.length == 3) {
                fPosition = new Position(fieldPos[0], fieldPos[1], fieldPos[2]);
            }

            // Refer table, key and lookup column come from collection fields and are each checked
            // against the table or column name limit.
            if (StringUtils.isNotEmpty(fieldDef.getReferTable())) {
                if (fieldDef.getReferTable().length() > DaoFactory.getInstance().getMaxTableNameLength()) {
                    messageCollector.error(new ErrorMsg(fPosition, "The table name has "
                            + fieldDef.getReferTable().length() + " characters"));
                }
            }

            if (StringUtils.isNotEmpty(fieldDef.getKeyColumn())) {
                if (fieldDef.getKeyColumn().length() > DaoFactory.getInstance().getMaxColumnNameLength()) {
                    messageCollector.error(new ErrorMsg(fPosition, "The column name has "
                            + fieldDef.getKeyColumn().length() + " characters"));
                }
            }

            if (StringUtils.isNotEmpty(fieldDef.getLookupColumn())) {
                if (fieldDef.getLookupColumn().length() > DaoFactory.getInstance().getMaxColumnNameLength()) {

                    messageCollector.error(new ErrorMsg(fPosition, "The column name has "
                            + fieldDef.getLookupColumn().length() + " characters"));
                }
            }
            // Lookup and children fields have no column of their own and skip the remaining
            // checks.
            if (!EntityDefModel.isLookupFieldType(fieldDef.getFieldType())
                    && !EntityDefModel.isChildrenType(fieldDef.getFieldType())) {
                // An empty column type means generateDbInfo found no matching field type or no
                // entry for this database.
                if (StringUtils.isEmpty(fieldDef.getColumnType())) {
                    messageCollector.error(new ErrorMsg(fPosition, "Not find field type " + fieldDef.getFieldType()));
                } else {
                    if (fieldDef.getColumnName().length() > DaoFactory.getInstance().getMaxColumnNameLength()) {
                        messageCollector.error(new ErrorMsg(fPosition, "The column name has "
                                + fieldDef.getColumnName().length() + " characters"));
                    }
                }

                // The report column name is measured against the table name limit and reported at
                // the entity's position.
                if (StringUtils.isNotEmpty(fieldDef.getReportColumnName())) {
                    if (fieldDef.getReportColumnName().length() > DaoFactory.getInstance().getMaxTableNameLength()) {
                        messageCollector.error(new ErrorMsg(new Position(entityPos[0], entityPos[1], entityPos[2]),
                                "The report column name has " + fieldDef.getReportColumnName().length()
                                        + " characters"));
                    }
                }

                // Any other field with the same column name is a clash; each clashing field
                // reports it, so one pair yields two messages.
                for (FieldDefinition field : entityDef.getFieldDefinitions()) {
                    if (!StringUtils.equals(fieldDef.getFieldId(), field.getFieldId())
                            && StringUtils.equals(fieldDef.getColumnName(), field.getColumnName())) {
                        messageCollector.error(new ErrorMsg(fPosition, "the column name: " + fieldDef.getColumnName()
                                + " has defined."));
                    }
                }

            }

        }
    }

    /**
     * In the several fields, the product table name, the custom table name and column names should not
     * be changed.
     * 
     * @param conn
     *            database connection
     * @param entityDef
     *            entity definition
     * @param messageCollector
     *            error message collector
     * @throws SystemException
     */
    private static void validateAgainstPreviousVersion(Connection conn, EntityDefinition entityDef,
            MsgCollector messageCollector) throws SystemException {
        // The previous version is entityVersion - 1, so a first version looks up version 0; when
        // none is stored there is nothing to compare.
        EntityDefinition pvEntityDef = EntityDefModel.getEntityDefinition(conn, entityDef.getEntityName(), entityDef
                .getEntityVersion() - 1);
        if (pvEntityDef == null) {
            // previous version not found
            return;
        }

        // Entity-level errors need a three-part entity position.
        String[] entityPos = StringUtils.split(entityDef.getRemarks(), ",");
        Position ePosition = new Position(entityPos[0], entityPos[1], entityPos[2]);

        // table name
        if (!StringUtils.equalsIgnoreCase(entityDef.getProductTableName(), pvEntityDef.getProductTableName())
                || !StringUtils.equalsIgnoreCase(entityDef.getCustomTableName(), pvEntityDef.getCustomTableName())) {
            // Both table names are compared ignoring case; a change to either is reported.
            messageCollector.error(new ErrorMsg(ePosition, "Table name is not same as version "
                    + (entityDef.getEntityVersion() - 1)));
        }

        // field name

        for (FieldDefinition pvFieldDef : pvEntityDef.getFieldDefinitions()) {
            // Each field of the previous version must still exist, matched by field id; new fields
            // are allowed.
            FieldDefinition fieldDef = entityDef.getFieldDefinition(pvFieldDef.getFieldId());

            // A previous-version field missing from this version is reported at the entity.
            if (fieldDef == null) {
                messageCollector.error(new ErrorMsg(ePosition, "The field \" " + pvFieldDef.getFieldId()
                        + "\" does not exist in previous version"));
            }
            // Only fields with a position are compared column by column, so common and cached
            // fields without remarks are skipped.
            if (fieldDef != null && StringUtils.isNotBlank(fieldDef.getRemarks())) {

            	String[] fieldPos = StringUtils.split(fieldDef.getRemarks(), ",");
            	Position fPosition = new Position(fieldPos[0], fieldPos[1], fieldPos[2]);
            	
                // Column names must match exactly, case included.
                if (!StringUtils.equals(pvFieldDef.getColumnName(), fieldDef.getColumnName())) {
                    messageCollector.error(new ErrorMsg(fPosition, "The column name \" " + pvFieldDef.getFieldId()
                            + "\" does not same in previous version"));
                }
                // A column type change counts only when both versions have a non-blank type.
                if (!StringUtils.equals(pvFieldDef.getColumnType(), fieldDef.getColumnType())
                        && StringUtils.isNotBlank(pvFieldDef.getColumnType())
                        && StringUtils.isNotBlank(fieldDef.getColumnType())) {
                    messageCollector.error(new ErrorMsg(fPosition, "The column type \" " + pvFieldDef.getFieldId()
                            + "\" does not same in previous version"));
                }
            }
        }
    }

    /**
     * If the version is already published to DB, user can't change anything of the fields.
     * 
     * @param conn
     *            database connection
     * @param entityDef
     *            entity definition
     * @param messageCollector
     *            error message collector
     * @throws SystemException
     */
    private static void validateAgainstLatestVersion(Connection conn, EntityDefinition entityDef,
            MsgCollector messageCollector) throws SystemException {
        EntityDefinition latestEntityDef = EntityDefModel.getEntityDefinition(conn, entityDef.getEntityName(),
                entityDef.getEntityVersion());
        if (latestEntityDef == null) {
            // latest version not found
            return;
        }

        StringUtils.split(entityDef.getRemarks(), ",");
        for (FieldDefinition latestFieldDef : latestEntityDef.getFieldDefinitions()) {
            FieldDefinition fieldDef = entityDef.getFieldDefinition(latestFieldDef.getFieldId());
            String[] fieldPos = StringUtils.split(fieldDef.getRemarks(), ",");
            Position fPosition = new Position(fieldPos[0], fieldPos[1], fieldPos[2]);

            if (!StringUtils.equals(latestFieldDef.getColumnName(), fieldDef.getColumnName())) {
                messageCollector.error(new ErrorMsg(fPosition, "The column name \" " + latestFieldDef.getFieldId()
                        + "\" does not same as latest in DB"));
            }
            if (!StringUtils.equals(latestFieldDef.getColumnType(), fieldDef.getColumnType())) {
                messageCollector.error(new ErrorMsg(fPosition, "The column type \" " + latestFieldDef.getFieldId()
                        + "\" does not same as latest in DB"));
            }
        }
    }

    /**
     * Add cached fields for entity definitions.
     * <p/>
     * <ul>
     * <li>Selection field: add a cached field '<fieldId>Value' of type string-l.</li>
     * <li>Codelist field: add a cached field '<fieldId>Name' of type string-m.</li>
     * <li>Entity type field, add the logic fields which cache data from the entity. The fields are
     * <ul>
     * <li><fieldId>Ref</li>
     * <li><fieldId>Ver (not added for internal reference fields)</li>
     * <li><fieldId>Ref2 (not added for internal reference fields or reference to main entity)</li>
     * <li><fieldId>FullLineage (only for lookup to HclNode)</li>
     * </ul>
     * </li>
     * </ul>
     * 
     * @param entityDef
     *            entity definition
     */
    private static void addCachedFields(EntityDefinition entityDef) {
        // New fields are collected and appended after the loop because the list is being iterated;
        // the cached fields themselves therefore get no cached fields.
        List<FieldDefinition> newFieldDefs = new ArrayList<FieldDefinition>();
        // Used to cut field ids so that id plus suffix fits the column name limit.
        int maxLength = DaoFactory.getInstance().getMaxColumnNameLength();

        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            String fieldId = fieldDef.getFieldId();

            // Every field, own or added earlier, is stamped with the entity name here, after
            // custom fields were appended.
            fieldDef.setEntityName(entityDef.getEntityName());

            boolean isProduct = fieldDef.isProductField();

            // The branches are exclusive: a selection field gets only Value, a codelist data type
            // only Name, and only an entity type gets reference caches.
            if (EntityDefModel.isSelectionFieldType(fieldDef.getFieldType())) {
                FieldDefinition selectionFieldDef = new FieldDefinition();

                selectionFieldDef.setFieldId(fieldDef.getFieldId() + CONST_VALUE);
                selectionFieldDef.setFieldType(FIELD_TYPE_STRING_L);
                selectionFieldDef.setReportColumnName(VALUE_NA);
                selectionFieldDef.setProductField(isProduct);
                newFieldDefs.add(selectionFieldDef);

            } else if (EntityDefModel.isCodelistDataType(fieldDef.getDataType())) {
                FieldDefinition fd = new FieldDefinition();

                // The id is cut to maxLength - 4 characters before Name is appended; with a limit
                // of 30, a 30-character id keeps 26.
                fd.setFieldId(StringUtils.substring(fieldId, 0, maxLength - CONST_NAME.length()) + CONST_NAME);
                fd.setFieldType(FIELD_TYPE_STRING_M);
                fd.setReportColumnName(VALUE_NA);
                fd.setProductField(isProduct);
                newFieldDefs.add(fd);

            } else if (EntityDefModel.isEntityType(fieldDef.getFieldType())) {
                // Ref, Ver and Ref2 companions come from addCacheFieldsForReferenceEntity.
                newFieldDefs.addAll(addCacheFieldsForReferenceEntity(fieldDef));

                // if entity lookup to an HclNode field, add the FullLineage field
                if (StringUtils.equals(fieldDef.getEntityLookup(), "HclNode")) {
                    FieldDefinition fd = new FieldDefinition();

                    // FullLineage has 11 characters, so the id keeps at most maxLength - 11; with
                    // a limit of 30, that is 19.
                    fd.setFieldId(StringUtils.substring(fieldId, 0, maxLength
                            - CONST_FULL_LINEAGE.length())
                            + CONST_FULL_LINEAGE);
                    fd.setFieldType(FIELD_TYPE_STRING_L);
                    fd.setReportColumnName(VALUE_NA);
                    fd.setProductField(isProduct);
                    newFieldDefs.add(fd);

                }
            }
        }

        // Appended after all existing fields, behind custom fields.
        if (!CollectionUtils.isEmpty(newFieldDefs)) {
            entityDef.getFieldDefinitions().addAll(newFieldDefs);
        }
    }

    /**
     * Add cached fields for reference entity which related to the specified entity field.
     * <ul>
     * <li><fieldId>Ref</li>
     * <li><fieldId>Ver</li>
     * <li><fieldId>Ref2</li>
     * </ul>
     * 
     * @param fieldDef
     *            entity field definition
     * @return cached fields newly added
     */
    private static List<FieldDefinition> addCacheFieldsForReferenceEntity(FieldDefinition fieldDef) {
        // Returns an empty list for non-entity types; otherwise Ref is added first.
        List<FieldDefinition> result = new ArrayList<FieldDefinition>();

        if (!EntityDefModel.isEntityType(fieldDef.getFieldType())) {
            return result;
        }

        boolean isProduct = fieldDef.isProductField();

        FieldDefinition fd = new FieldDefinition();
        // constructFieldIdByPostfix builds each companion id from the field id and a suffix.
        fd.setFieldId(EntityDefModel.constructFieldIdByPostfix(fieldDef.getFieldId(), "Ref"));
        fd.setFieldType(FIELD_TYPE_STRING_L);
        fd.setReportColumnName(VALUE_NA);
        fd.setProductField(isProduct);
        result.add(fd);

        try {
            // internal reference fields get no Ver / Ref2 cached fields
            if (!EntityDefManager.isInternalReferenceEntityField(fieldDef)) {
                // Ver holds an integer and shares Ref's N/A report column and product flag.
                fd = new FieldDefinition();
                fd.setFieldId(EntityDefModel.constructFieldIdByPostfix(fieldDef.getFieldId(), "Ver"));
                fd.setFieldType(FIELD_TYPE_INTEGER);
                fd.setReportColumnName(VALUE_NA);
                fd.setProductField(isProduct);
                result.add(fd);

                // Ref2 is added only when the looked-up entity is not a main entity.
                if (!EntityDefManager.isMainEntity(fieldDef.getEntityLookup())) {
                    fd = new FieldDefinition();
                    fd.setFieldId(EntityDefModel.constructFieldIdByPostfix(fieldDef.getFieldId(), "Ref2"));
                    fd.setFieldType(FIELD_TYPE_STRING_L);
                    fd.setReportColumnName(VALUE_NA);
                    fd.setProductField(isProduct);
                    result.add(fd);
                }
            }
        } catch (Exception e) {
            // Any failure from the EntityDefManager checks aborts generation as a
            // GenerationException.
            throw new GenerationException("addCacheFieldsForReferenceEntity()", e);            
        }
        return result;
    }
}
