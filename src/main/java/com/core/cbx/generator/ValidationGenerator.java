/*
 * Turns validation profiles into one SQL script. validate() must run before process(): it parses
 * the profiles from the resource document into profilesMap. process() then joins the DML for each
 * profile group, wraps the text and writes it in UTF-8 to output/<module>_validation.sql.
 */
package com.core.cbx.generator;

import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.common.util.IOUtil;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.generator.helper.ValidationDMLHelper;
import com.core.cbx.generator.helper.ValidationProfileParser;
import com.core.cbx.generator.target.Generator;
import com.core.cbx.generator.util.MsgCollector;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.w3c.dom.Document;

/**
 * The SQL generator of validation tool
 */
public class ValidationGenerator implements Generator {

    private static final String OUTPUT_DIR = "output" + File.separator;

    /**
     * Null until validate() runs. process() dereferences it, so calling process() first throws
     * NullPointerException.
     */
    private Map<String, List<DynamicEntity>> profilesMap = null;

    @Override
    public void process(Document resources, MsgCollector messageCollector, Map<String, Object> context) {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, List<DynamicEntity>> entry : profilesMap.entrySet()) {
            sb.append(ValidationDMLHelper.generateValidationDML(entry.getValue()));
        }

        Configuration configuration = Configuration.getConfiguration();

        String moduleId = configuration.get(GeneratorConstants.CONFIG_MODULE);
        // NumberUtils.toInt returns the default of 1000 when the lineLength setting is absent or
        // is not an integer.
        int lineLength = NumberUtils.toInt(configuration.get(GeneratorConstants.TARGET_LINE_LENGTH),
                GeneratorConstants.DEFAULT_SQL_LINE_LENGTH);
        try {
            String wrappedSql = CharacterUtil.wrapLine(sb.toString(), ",", lineLength);
            IOUtil.writeBytesToFile(wrappedSql.getBytes("UTF-8"), OUTPUT_DIR + moduleId + "_validation.sql");
        } catch (Exception e) {
            // Any failure while wrapping or writing is rethrown as a GenerationException, which
            // logs itself when it is created.
            throw new GenerationException("Fail to output file.", e);
        }
    }

    @Override
    public void validate(Document resources, MsgCollector messageCollector) {
        profilesMap = ValidationProfileParser.parseValidationProfiles(resources, messageCollector, new HashMap<String, Object>());
    }

}
