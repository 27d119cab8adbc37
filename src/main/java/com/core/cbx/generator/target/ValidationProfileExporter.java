/*
 * Exports validation profiles as Excel workbooks, either for every entity that has a profile in
 * the resource's domain or only for the configured module's main entity. process asks
 * getEntityNames which entities to export, has ValidationProfileExportHelper build a workbook for
 * each, and streams it to disk. Each stream is closed before the next one is opened.
 */
package com.core.cbx.generator.target;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.generator.Configuration;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.GeneratorConstants;
import com.core.cbx.generator.helper.EntityHelper;
import com.core.cbx.generator.helper.ValidationProfileExportHelper;
import com.core.cbx.generator.util.MsgCollector;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.w3c.dom.Document;

/**
 * Writes one xlsx validation workbook per entity under output/, named after the entity's module
 * code, or after the module code and entity name for an entity other than the module's main one.
 */
public class ValidationProfileExporter implements Generator {

    private static final CNTLogger log = LogFactory.getLogger(ValidationProfileExporter.class);

    private static final String  OUTPUT_DIR = "output" + File.separator;

    private static final String FILENAME_EXTENSION = "_validation.xlsx";

    @Override
    public void validate(Document resources, MsgCollector messageCollector) {
    }

    @Override
    public void process(Document resources, MsgCollector messageCollector,
            Map<String, Object> context) {

        String domainId = EntityHelper.getDomainId(resources);
        List<String> entityNames = new ArrayList<String>();
        FileOutputStream  output = null;
        try {
            // An empty list writes no file at all.
            entityNames = getEntityNames(domainId);
            for (String entityName : entityNames) {
                ValidationProfileExportHelper helper = new ValidationProfileExportHelper(domainId, entityName);
                Workbook workbook = helper.exportValidationProfile();
                String entityModuleCode = EntityDefManager.getModuleCodeByEntityName(entityName);
                // The main entity's file uses the module code; any other entity of the module adds
                // its name, so two entities with the same module code write separate files.
                String fileName = entityName.equals(EntityDefManager.getMainEntityNameInModule(entityModuleCode))
                        ? entityModuleCode : entityModuleCode + "_" + entityName;
                // This makes sure output/ exists before each write; mkdirs does nothing when the
                // folder is already there.
                new File(OUTPUT_DIR).mkdirs();
                output = new FileOutputStream(OUTPUT_DIR+ fileName + FILENAME_EXTENSION);
                workbook.write(output);
                // The stream is closed inside the loop so each file is complete before the
                // variable is reused. The finally block only matters for a stream left open when
                // an exception is thrown.
                output.close();
                log.info("Build : " + OUTPUT_DIR + fileName + FILENAME_EXTENSION);
            }
        } catch (Exception e) {
            // Any failure, even one for a single entity, stops the whole export, and files written
            // before it remain on disk.
            throw new GenerationException("ValidationProfileExporter", e);
        } finally {
            IOUtils.closeQuietly(output);
        }
    }

    private List<String> getEntityNames(String domainId) throws DataException {
       List<String> entityNames = new ArrayList<String>();
       String module = Configuration.getConfiguration().get(GeneratorConstants.CONFIG_MODULE);
        // When the module setting equals MODULE_ALL, ignoring case, the entities come from this
        // domain's ValidationProfile records instead of from a module definition.
        if (StringUtils.equalsIgnoreCase(module, GeneratorConstants.MODULE_ALL)) {
            Criterion criterion = new Criterion("ValidationProfile");
            criterion.addRestriction(Restriction.eq("domainId", domainId));
            Collection<? extends DynamicEntity> profiles = DynamicEntityModel.findEntities(criterion, false);
            for (DynamicEntity profile : profiles) {
                String entityName = profile.getString("refEntityName");
                // Several profiles can reference the same entity, so the contains check keeps each
                // name once, in first-seen order.
                if (!entityNames.contains(entityName)) {
                    entityNames.add(entityName);
                }
            }

        } else {
            String entityName = EntityDefManager.getMainEntityNameInModule(module);
            // A module without a main entity name yields an empty list.
            if (!StringUtils.isBlank(entityName)) {
                entityNames.add(entityName);
            }

        }
        return entityNames;
    }

}
