/*
 * Builds a SQL*Plus script that replaces the field-path records of one form. It parses the form
 * XML and deletes the stored rows for that form's id and version. It then walks every element
 * below the form root and appends one insert into CNT_FIELD_PATH per element, plus one insert into
 * CNT_FIELD_PATH_ATTRIBUTES for each other attribute of that element. Entity definitions read from
 * the resource document decide which entity name a field row gets. All statements go into one
 * shared buffer that starts with SET DEFINE OFF.
 */
package com.core.cbx.generator.helper;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.common.util.XmlUtil;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.util.ExportTemplateGenerator;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.jdbc.SqlBuilder;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenFormDMLHelper {

    private final static CNTLogger LOGGER = LogFactory.getLogger(ExportTemplateGenerator.class);

    private final static String ATTR_ID = "id";
    private final static String ATTR_MODULE = "module";
    private final static String ATTR_MAIN_ENTITY = "main_entity";
    private final static String ATTR_VERSION = "version";
    private final static String ATTR_GRID = "grid";
    private final static String ATTR_FIELD = "field";
    private final static String ATTR_COLUMN = "column";
    private final static String ATTR_LABEL_KEY = "labelKey";
    private final static String ATTR_ENTITY_NAME = "entityName";
    private final static String ROOT_DOMAIN_VALUE = "/";
    private final static String X_PATH_SEPARATOR = "/";
    private final static String LABEL_KEY_SEPARATOR = ".";
    private final static String PATH_GENERAL_INFO = "/resource/entity/sheet[@id='generalInfo']/GeneralInfo";
    private final static String TB_FIELD_PATH = "CNT_FIELD_PATH";
    private final static String TB_FIELD_PATH_ATTRIBUTES = "CNT_FIELD_PATH_ATTRIBUTES";
    /**
     * Collects every generated statement. Each call to generateDml appends a new delete-and-insert
     * block to this same buffer and returns this object itself.
     */
    private final StringBuffer dmlBuffer = new StringBuffer();
    private final MsgCollector messageCollector;
    private final Document resources;
    private final String formXmlString;
    private final Map<String, Object> context;

    public GenFormDMLHelper(Document resources, String formXmlString, MsgCollector messageCollector,
            Map<String, Object> context) {
        this.resources = resources;
        this.formXmlString = formXmlString;
        this.messageCollector = messageCollector;
        this.context = context;
        // SET DEFINE OFF stops SQL*Plus from treating an ampersand in label keys or attribute
        // values as a substitution variable, so it must come before any insert.
        dmlBuffer.append("SET DEFINE OFF").append(";\n");
    }

    /**
     * A second call returns the buffer holding two full blocks, and the second block has new
     * UUIDs.
     */
    public StringBuffer generateDml() {
        //===GEN INSERT CNT_FIELD_PATH INTO SCRIPT===
        genFieldPath();
        //===GEN CNT_FIELD_PATH INSERT SQL END===
        return dmlBuffer;
    }

    /**
     * If parsing fails the error is logged and thrown with its cause. Errors from the message
     * collector do not stop processing.
     */
    private void genFieldPath() {
        Document formDom = null;
        try {
            formDom = XmlUtil.toDOM(formXmlString);
        } catch (SystemException e) {
            LOGGER.error("SystemException:", "SystemException in GenFormDMLHelper.java", e);
            throw new GenerationException("Fail to parse the form XML.", e);
        }
        Element rootElement = formDom.getDocumentElement();
        // DOM getAttribute returns an empty string when the attribute is absent, so a form without
        // id or module goes on with empty values.
        String formId = rootElement.getAttribute(ATTR_ID);
        String moduleId = rootElement.getAttribute(ATTR_MODULE);

        List<EntityDefinition> entityDefinitions = EntityHelper.resource2EntityDefinition(resources, messageCollector);
        // The first definition's module must equal the form's module attribute. A mismatch is only
        // reported, and generation goes on with the loaded list.
        if (entityDefinitions == null || entityDefinitions.size() < 1 || !StringUtils.equals(entityDefinitions.get(0).getModule(), moduleId)) {
             messageCollector.error("Fail to load the module: " + moduleId + "'s entity definition xls.");
        }

        // fetch main entity name, find it's definition in the xls
        Element generalInfoNode = (Element) XPathUtil.findNode(resources, PATH_GENERAL_INFO);
        String mainEntityName = generalInfoNode.getAttribute(ATTR_MAIN_ENTITY);
        EntityDefinition mainEntityDef = null;
        // The loop has no break, so if several definitions share the main entity name, the last
        // one wins.
        for (EntityDefinition entityDef : entityDefinitions) {
            if (StringUtils.equals(entityDef.getEntityName(), mainEntityName)) {
                mainEntityDef = entityDef;
            }
        }
        // A missing main entity is only reported. Later, isMainEntityField treats a null
        // definition as matching no field, so every field row gets an empty entity name.
        if (mainEntityDef == null) {
             messageCollector.error("Can not find the main entity: " + mainEntityName + "'s definition.");
        }

        // The deletes come before the inserts, so running the script again replaces this form
        // version's rows instead of adding duplicates.
        genDeleteSql(rootElement.getAttribute(ATTR_VERSION), formId, dmlBuffer);
        // The root is passed twice: once as the fixed anchor for ids, versions and XPaths, and
        // once as the start of the recursion. The root itself gets no row.
        genFieldPathSqlRec(mainEntityDef, rootElement, rootElement, dmlBuffer);
    }

    /**
     * Depth-first and post-order: each child's descendants are written before the child itself, so
     * the inserts for a grid's columns come before the insert for the grid.
     */
    private void genFieldPathSqlRec(EntityDefinition mainEntityDef, Element rootElement, Element element,
            StringBuffer sqlBuffer) {
        NodeList childNodes = element.getChildNodes();

        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {//only process element type
                Element childElement = (Element) childNodes.item(i);
                if (childElement.getChildNodes() != null) {
                    genFieldPathSqlRec(mainEntityDef, rootElement, childElement, sqlBuffer);
                }
                String formId = rootElement.getAttribute(ATTR_ID);
                String formVersion = rootElement.getAttribute(ATTR_VERSION);
                String nodeName = childElement.getNodeName();
                String labelKey = childElement.getAttribute(ATTR_LABEL_KEY);
                // The first label-key segment and the last one are dropped:
                // "form.header.name.label" becomes "header.name.label" and then "header.name".
                // "a.b" gives "b", because substringBeforeLast returns its input when no dot is
                // left. A key with no dot gives "".
                String uiPath = StringUtils.substringBeforeLast(StringUtils.substringAfter(labelKey, LABEL_KEY_SEPARATOR), LABEL_KEY_SEPARATOR);

                StringBuffer pathBuffer = new StringBuffer();
                // The path is rebuilt from the root for each element, for example
                // /form[@id='f1']/section[@id='s1']/field[@id='name'].
                buildElementPathRec(childElement, pathBuffer, rootElement);
                String xPath = pathBuffer.toString();

                String fieldId = "";
                String entityName = "";
                // Matching is on the node-name suffix and ignores case, so names such as textField
                // or gridColumn also count. An element that matches no branch still gets a row,
                // with an empty field id and entity name.
                if (StringUtils.endsWithIgnoreCase(nodeName, ATTR_FIELD) || StringUtils.endsWithIgnoreCase(nodeName, ATTR_COLUMN)) {
                    fieldId = childElement.getAttribute(ATTR_ID);
                    if (StringUtils.endsWithIgnoreCase(nodeName, ATTR_COLUMN)) {
                        Element gridElement = (Element) childElement.getParentNode().getParentNode();//a column's grandparent is the grid
                        entityName = gridElement.getAttribute(ATTR_ENTITY_NAME);
                    } else {
                        // A field outside a grid gets the main entity's name only if its id is
                        // listed among that entity's field definitions.
                        boolean isEntityField = isMainEntityField(mainEntityDef, fieldId);
                        entityName = isEntityField ? mainEntityDef.getEntityName() : "";
                    }
                } else if (StringUtils.endsWithIgnoreCase(nodeName, ATTR_GRID) && StringUtils.isNotEmpty(childElement.getAttribute(ATTR_ENTITY_NAME))) {
                    fieldId = childElement.getAttribute(ATTR_ID);
                    entityName = childElement.getAttribute(ATTR_ENTITY_NAME);
                }
                // This UUID becomes the element row's ID and the PARENT_ID of each of its
                // attribute rows, and that is what links them.
                String parentId = UUIDGenerator.getUUID();
                sqlBuffer.append(genInsertFieldPathSql(parentId, formVersion, formId, entityName, fieldId, nodeName, labelKey, uiPath, xPath)).append(";\n");

                //=============gen field path atts insert sql=========
                NamedNodeMap attributeMap = childElement.getAttributes();
                for (int j = 0; j < attributeMap.getLength(); j++) {//all attributes
                    Attr attr = (Attr) attributeMap.item(j);
                    // The label key already fills the LABEL_KEY column. Other attributes that also
                    // feed columns, such as id, are still written again as attribute rows.
                    if (!StringUtils.equalsIgnoreCase(attr.getName(), ATTR_LABEL_KEY)) {//'labelKey' has been processed already
                        sqlBuffer.append(genInsertFieldPathAttSql(parentId, attr.getName(), attr.getValue())).append(";\n");
                    }
                }
            }
        }
    }

    /**
     * Climbs parent by parent until it reaches rootElement, then appends on the way back, so
     * segments come out in root-to-leaf order. The element must lie under rootElement.
     */
    private void buildElementPathRec(Element element, StringBuffer pathBuffer, Element rootElement) {
        if (!element.equals(rootElement)) {//not root node
            buildElementPathRec((Element) element.getParentNode(), pathBuffer, rootElement);
            String elementId = element.getAttribute(ATTR_ID);
            if (StringUtils.isNotEmpty(elementId)) {
                pathBuffer.append(X_PATH_SEPARATOR + element.getNodeName() + "[@"
                        + ATTR_ID + "='" + elementId + "']");// quote() doubles the quotes for the script
            } else {
                pathBuffer.append(X_PATH_SEPARATOR + element.getNodeName());
            }
        } else {
            // The root segment always carries an id predicate; an empty id gives [@id=''].
            String elementId = element.getAttribute(ATTR_ID);
            pathBuffer.append(X_PATH_SEPARATOR + element.getNodeName() + "[@"
                    + ATTR_ID + "='" + elementId + "']");// quote() doubles the quotes for the script
        }
    }

    private boolean isMainEntityField(EntityDefinition mainEntityDef, String fieldId) {
        boolean isMainEntityField = false;

        if (mainEntityDef != null) {
            for (FieldDefinition fieldDef : mainEntityDef.getFieldDefinitions()) {
                if (StringUtils.equals(fieldId, fieldDef.getFieldId())) {
                    isMainEntityField = true;
                    break;
                }
            }
        }

        return isMainEntityField;
    }

    /**
     * The attributes delete must run first, because its subquery selects parent ids from
     * CNT_FIELD_PATH, which the second statement removes. formVersion is written unquoted as a
     * numeric literal, while formId is escaped.
     */
    private void genDeleteSql(String formVersion, String formId, StringBuffer sqlBuffer) {
        //===GEN DELETE SQL START===
        sqlBuffer.append("DELETE ").append(TB_FIELD_PATH_ATTRIBUTES).append(" WHERE PARENT_ID IN (")
                .append("SELECT ID FROM ").append(TB_FIELD_PATH).append(" WHERE FORM_ID = '")
                .append(StringEscapeUtils.escapeSql(formId)).append("' AND FORM_VERSION = ").append(formVersion).append(");\n");
        sqlBuffer.append("DELETE ").append(TB_FIELD_PATH)
                .append(" WHERE FORM_ID = '").append(StringEscapeUtils.escapeSql(formId))
                .append("' AND FORM_VERSION = ").append(formVersion).append(";\n");
        //===GEN DELETE SQL END===
    }

    /**
     * SqlBuilder keeps per-thread state. BEGIN clears it so that values from the previous
     * statement do not carry over, and SQL() returns the finished text. Values go in as ready SQL
     * literals, so systimestamp is evaluated by the database.
     */
    private String genInsertFieldPathSql(String id, String formVersion, String formId, String entityName,
            String fieldId, String nodeName, String labelKey, String uiPath, String xPath) {
        SqlBuilder.BEGIN();
        SqlBuilder.INSERT_INTO(TB_FIELD_PATH);
        SqlBuilder.VALUES("ID", quote(id));
        SqlBuilder.VALUES("REVISION", "0");
        SqlBuilder.VALUES("ENTITY_VERSION", "1");
        SqlBuilder.VALUES("FORM_ID", quote(formId));
        SqlBuilder.VALUES("FORM_VERSION", formVersion);
        SqlBuilder.VALUES("DOMAIN_ID", quote(ROOT_DOMAIN_VALUE));
        SqlBuilder.VALUES("ENTITY_NAME", quote(entityName));
        SqlBuilder.VALUES("FIELD_ID", quote(fieldId));
        SqlBuilder.VALUES("TYPE", quote(nodeName));
        SqlBuilder.VALUES("LABEL_KEY", quote(labelKey));
        SqlBuilder.VALUES("UI_PATH", quote(uiPath));
        SqlBuilder.VALUES("X_PATH", quote(xPath));
        SqlBuilder.VALUES("CREATE_USER", "'system'");
        SqlBuilder.VALUES("CREATED_ON", "systimestamp");
        return SqlBuilder.SQL();
    }

    /**
     * Each attribute row gets its own new UUID, and it refers to its element row only through
     * PARENT_ID.
     */
    private String genInsertFieldPathAttSql(String parentId, String key, String value) {
        SqlBuilder.BEGIN();
        SqlBuilder.INSERT_INTO(TB_FIELD_PATH_ATTRIBUTES);
        SqlBuilder.VALUES("ID", quote(UUIDGenerator.getUUID()));
        SqlBuilder.VALUES("REVISION", "0");
        SqlBuilder.VALUES("ENTITY_VERSION", "1");
        SqlBuilder.VALUES("DOMAIN_ID", quote(ROOT_DOMAIN_VALUE));
        SqlBuilder.VALUES("PARENT_ID", quote(parentId));
        SqlBuilder.VALUES("KEY", quote(key));
        SqlBuilder.VALUES("VALUE", quote(value));
        return SqlBuilder.SQL();
    }

    /**
     * Turns null into an empty literal '' and doubles embedded single quotes, so O'Brien becomes
     * 'O''Brien'.
     */
    private String quote(String s) {
        return "'" + StringEscapeUtils.escapeSql(StringUtils.defaultString(s)) + "'";
    }
}
