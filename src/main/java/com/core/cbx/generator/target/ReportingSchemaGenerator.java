/*
 * Generates reporting schema SQL for the modules listed in the configuration, writing DDL under
 * the ddl(reporting) output folder and DML under the dml(cbx) folder. process first gathers field
 * type definitions from the resource document and puts them, with the database type, into the
 * shared context passed to every ReportingSchemaHelper call. For each module it builds the entity
 * definitions once and feeds the same list to both DDL and DML generation. All modules accumulate
 * in two buffers, each of which is wrapped and appended to one file.
 */
package com.core.cbx.generator.target;

import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.common.util.IOUtil;
import com.core.cbx.common.util.XmlUtil;
import com.core.cbx.data.reporting.entity.ReportingEntityDefinition;
import com.core.cbx.generator.Configuration;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.GeneratorConstants;
import com.core.cbx.generator.helper.ReportingSchemaHelper;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReportingSchemaGenerator implements Generator{

    @Override
    public void validate(Document resources, MsgCollector messageCollector) {
    }

    /**
     * These are configuration keys read by process, and all three must be set or generation stops
     * with a GenerationException.
     */
    public static final String PARAM_REPORTING_DOMAIN_ID = "reporting.domainId";

    public static final String PARAM_REPORTING_DB_TYPE = "reporting.dbType";

    public static final String PARAM_REPORTING_MODULE = "reporting.module";

    /**
     * This child element's text keys each field type in the map handed to the helpers through the
     * context.
     */
    public static final String ATTR_ENTITY_FIELD_TYPE = "entity_field_type";

    private static final String OUTPUT_DIR_DDL = "output" + File.separator + "scripts"
            + File.separator + "ddl(reporting)" + File.separator;

    private static final String OUTPUT_DIR_DML = "output" + File.separator + "scripts"
            + File.separator + "dml(cbx)" + File.separator;

    @Override
    public void process(Document resources, MsgCollector messageCollector,
            Map<String, Object> context) {
        Configuration configuration = Configuration.getConfiguration();
        Map<String, Element> fieldTypes = new HashMap<String, Element>();

        // get field types
        NodeList fieldTypeNodes = XPathUtil.findNodeList(resources,
                "/resource/system/sheet[@id='fieldTypes']/FieldType/elements/element");
        for (int i = 0; i < fieldTypeNodes.getLength(); i++) {
            Element fieldTypeNode = (Element) fieldTypeNodes.item(i);
            // If two elements share the same entity_field_type value, the later one replaces the
            // earlier in the map.
            fieldTypes.put(XmlUtil.getChildElementValue(fieldTypeNode, ATTR_ENTITY_FIELD_TYPE), fieldTypeNode);
        }
        context.put(GeneratorConstants.PARAM_FIELD_TYPES, fieldTypes);

        // DB type
        String dbType = configuration.get(PARAM_REPORTING_DB_TYPE);
        if (StringUtils.isEmpty(dbType)) {
            throw new GenerationException("reporting.dbType is not defined");
        }
        context.put(GeneratorConstants.PARAM_DB_TYPE, dbType);

        // Get domainId
        String domainId = configuration.get(PARAM_REPORTING_DOMAIN_ID);
        if (StringUtils.isEmpty(domainId)) {
            throw new GenerationException("reporting.domainId is not defined");
        }

        // modules
        String moduleStr = configuration.get(PARAM_REPORTING_MODULE);
        // split drops empty tokens, so null, "" and ",," all yield no modules and fail. For
        // example, "A, B" gives "A" and " B", which are trimmed for the helpers while the header
        // comments keep the raw text.
        String[] modules = StringUtils.split(moduleStr, ",");
        if (modules == null || modules.length == 0) {
            throw new GenerationException("reporting.module is not defined");
        }

        StringBuffer ddlBuffer = new StringBuffer();
        StringBuffer dmlBuffer = new StringBuffer();
        for (String module : modules) {
            List<ReportingEntityDefinition> reportingEntityDefinitions =
                    ReportingSchemaHelper.buildReportingEntityDefinitions(domainId, module.trim(),
                            messageCollector, context);
            String ddl = ReportingSchemaHelper.generateReportingSchemaDDL(module.trim(),
                    reportingEntityDefinitions, messageCollector, context);
            // A module whose DDL is blank adds nothing, not even a header, to the DDL buffer. The
            // DML header is always appended, so the DML buffer is never empty once at least one
            // module exists.
            if (StringUtils.isNotBlank(ddl)) {
                ddlBuffer.append("-- Reporting schema DDL for ").append(module).append("\n");
                ddlBuffer.append(ddl);
            }
            dmlBuffer.append("-- Reporting schema DML for ").append(module).append("\n");
            dmlBuffer.append(ReportingSchemaHelper.generateReportingSchemaDML(module.trim(),
                    reportingEntityDefinitions, messageCollector, context));
        }

        // Get line length, default is 1000
        int lineLength = NumberUtils.toInt(configuration.get(GeneratorConstants.TARGET_LINE_LENGTH),
                GeneratorConstants.DEFAULT_SQL_LINE_LENGTH);
        // Write the wrapped sql to files in append mode
        try {
            if (ddlBuffer.length() > 0) {
                // Lines longer than lineLength are wrapped at commas. A missing or non-numeric
                // line length setting falls back to the default constant.
                String wrappedSql = CharacterUtil.wrapLine(ddlBuffer.toString(), ",", lineLength);
                // Every module's DDL from this run goes into one file. Because the write appends,
                // rerunning leaves the earlier statements above the new ones.
                IOUtil.writeBytesToFile(wrappedSql.getBytes("UTF-8"), OUTPUT_DIR_DDL + "DDL_REPORTING_SCHEMA.sql", true);
            }
            if (dmlBuffer.length() > 0) {
                String wrappedSql = CharacterUtil.wrapLine(dmlBuffer.toString(), ",", lineLength);
                IOUtil.writeBytesToFile(wrappedSql.getBytes("UTF-8"), OUTPUT_DIR_DML + "DML_REPORTING_ENTITY_DEFINITION.sql", true);
            }
        } catch (Exception e) {
            // Encoding and write failures for either file surface as one GenerationException.
            throw new GenerationException("process()", e);
        }
    }
}
