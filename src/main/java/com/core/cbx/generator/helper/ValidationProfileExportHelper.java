/*
 * Builds an Excel workbook that documents the validation profiles of one entity in one domain by
 * filling in a template workbook. The constructor loads the template and queries the
 * ValidationProfile entities whose refEntityName and domainId match. It also keeps the first rule
 * it meets for each rule type. exportValidationProfile then writes one row per profile into sheet
 * 0 and one row per distinct rule into sheet 1. It adds one sheet per rule type, with a block per
 * profile built from rows of template sheet 2, and finally removes sheet 2. The template workbook
 * is changed in place and returned as the result.
 */
package com.core.cbx.generator.helper;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.generator.Configuration;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.GeneratorConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Helper class for generating Template Validation Workbook.
 */
public class ValidationProfileExportHelper {

    private static final CNTLogger logger = LogFactory.getLogger(ValidationProfileExportHelper.class);

    /**
     * The same file name is looked for in two places: first under the configured template path,
     * then under template/ on the classpath.
     */
    private static final String TEMPLATE_FILENAME = "validation_template.xlsx";
    private static final String BOOLEAN_TRUE = "Y";

    /**
     * Changed in place by every export step; book is set to this same object once the export has
     * run.
     */
    private Workbook templateBook;
    /**
     * Stays null until the first export with profiles has run, so later calls return the same
     * workbook without writing the rows again.
     */
    private Workbook book;

    private final String domainId;
    private final String entityName;

    private Collection<? extends DynamicEntity> profiles;
    /**
     * Maps each rule type to the first rule found with it, across all profiles in query order.
     */
    private Map<String, DynamicEntity> distinctRules;

    public ValidationProfileExportHelper(String domainId, String entityName) {
        this.domainId = domainId;
        this.entityName = entityName;
        init();
    }

    /**
     * Loads the template and the profiles, then builds distinctRules. Any failure while loading is
     * rethrown as GenerationException.
     */
    private void init() {
        InputStream inp = null;
        try {
            try {

                String templatePath = Configuration.getConfiguration().get(GeneratorConstants.CONFIG_TEMPLATE_PATH);
                logger.info("try to load template from file system: " + templatePath + File.separator + TEMPLATE_FILENAME);
                inp = new FileInputStream(templatePath + File.separator + TEMPLATE_FILENAME);
            } catch (Exception e) {
                // Any failure to open the file, including a missing configured path, falls through
                // to the classpath copy.
                logger.info("Not found template in file system. Try to load template classpath: "
                        + "template/" + TEMPLATE_FILENAME);
                inp = GenericCacheManager.class.getClassLoader().getResourceAsStream("template/" + TEMPLATE_FILENAME);
            }

            templateBook = WorkbookFactory.create(inp);

            Criterion criterion = new Criterion("ValidationProfile");
            criterion.addRestriction(Restriction.eq("refEntityName", entityName));
            criterion.addRestriction(Restriction.eq("domainId", domainId));
            profiles = DynamicEntityModel.findEntities(criterion, true);

        } catch (Exception e) {
            throw new GenerationException("ValidationProfileExportHelper", e);
        } finally {
            // Closes whichever stream was opened; closeQuietly also accepts null.
            IOUtils.closeQuietly(inp);
        }
        // ListOrderedMap keeps insertion order, so the rule rows and the per-type sheets follow
        // the order in which rule types first appear. Later rules of a type already seen are
        // ignored.
        distinctRules = new ListOrderedMap();
        for (DynamicEntity profile : profiles) {
            Collection<DynamicEntity> rules = profile.getEntityCollection("validationRules");
            if (rules != null) {
                for (DynamicEntity rule : rules) {
                    String ruleType = rule.getString("ruleType");
                    if (!distinctRules.containsKey(ruleType)) {
                        distinctRules.put(ruleType, rule);
                    }
                }
            }
        }
    }


    /**
     * With no matching profiles nothing is written and the method returns null.
     */
    public Workbook exportValidationProfile() {
        if (book == null && !CollectionUtils.isEmpty(profiles)) {
            exportValidationProfileSheet();
            exportValidationRuleSheet();
            exportValidationFieldSheets();

            // remove template sheet
            templateBook.removeSheetAt(2);
            book = templateBook;
        }
        return book;
    }

    private void exportValidationProfileSheet() {
        Sheet profileSheet = templateBook.getSheetAt(0);
        // Data rows start at row index 3. Before each row is created, every row from there down is
        // shifted by one so that template content below is pushed down. Profiles therefore appear
        // in query order, starting at row 3.
        int profileRowIndex = 3;

        for (DynamicEntity profile : profiles) {
            profileSheet.shiftRows(profileRowIndex, profileSheet.getLastRowNum(), 1);
            Row profileRow = profileSheet.createRow(profileRowIndex++);
            profileRow.createCell(0).setCellValue(profile.getId());
            profileRow.createCell(1).setCellValue(StringUtils.defaultString(profile.getString("profileName")));
            profileRow.createCell(2).setCellValue(StringUtils.defaultString(profile.getString("refEntityName")));
            profileRow.createCell(3).setCellValue(StringUtils.defaultString(profile.getString("refEntityVersion")));
            profileRow.createCell(4).setCellValue(StringUtils.defaultString(profile.getString("action")));

            // When a profile has no condition, column 5 is left without a cell.
            DynamicEntity conditionEntity = profile.getEntity("condition");
            // condition
            if (conditionEntity != null) {
                profileRow.createCell(5).setCellValue(StringUtils.defaultString(conditionEntity.getString("name")));
            }

            profileRow.createCell(6).setCellValue(StringUtils.defaultString(profile.getString("priority")));
            profileRow.createCell(7).setCellValue(StringUtils.defaultString(profile.getString("maxError")));
            profileRow.createCell(8).setCellValue(toBooleanString(profile.getBoolean("consolidateError", false)));
            profileRow.createCell(9).setCellValue(toBooleanString(profile.getBoolean("ignoreCustomField", false)));
            profileRow.createCell(10).setCellValue(toBooleanString(profile.getBoolean("enabled", false)));
            // Column 11 is not written. Column 12 takes updatedOn, with createdOn passed as the
            // second argument to getString.
            profileRow.createCell(12).setCellValue(StringUtils.defaultString(profile.getString("updatedOn", profile.getString("createdOn"))));
        }
    }

    /**
     * Writes one row per distinct rule type from row 3, using the same shift-then-create pattern
     * as the profile sheet. The values come from the first rule kept for that type.
     */
    private void exportValidationRuleSheet() {
        Sheet ruleSheet = templateBook.getSheetAt(1);
        int ruleRowIndex = 3;

        for (String entryKey : distinctRules.keySet()) {
            DynamicEntity rule = distinctRules.get(entryKey);
            ruleSheet.shiftRows(ruleRowIndex, ruleSheet.getLastRowNum(), 1);
            Row ruleRow = ruleSheet.createRow(ruleRowIndex++);

            ruleRow.createCell(0).setCellValue(StringUtils.defaultString(rule.getString("ruleType")));
            ruleRow.createCell(1).setCellValue(StringUtils.defaultString(rule.getString("validatorClassName")));
            DynamicEntity entity = rule.getEntity("condition");
            if (entity != null) {
                ruleRow.createCell(2).setCellValue(StringUtils.defaultString(entity.getString("name")));
            }
            ruleRow.createCell(3).setCellValue(toBooleanString(rule.getBoolean("enabled", false)));
        }
    }

    private void exportValidationFieldSheets() {
        for (String entryKey : distinctRules.keySet()) {
            String ruleType = distinctRules.get(entryKey).getString("ruleType");
            // The sheet is named after the rule type. distinctRules has unique keys, so each type
            // gets exactly one sheet.
            Sheet fieldSheet = templateBook.createSheet(ruleType);

            for (DynamicEntity profile : profiles) {
                // Only the first rule of this type in each profile is used, so a profile adds at
                // most one block to this sheet.
                DynamicEntity ruleEntity = selectValidationRuleByType(profile, ruleType);
                if (ruleEntity == null) {
                    continue;
                }

                Collection<DynamicEntity> validationFields = ruleEntity.getEntityCollection("validationFields");
                // A matched rule with no validationFields adds no block.
                if (validationFields != null) {
                    buildValidationFieldBlock(fieldSheet, ruleEntity);
                }
            }
        }
    }

    private DynamicEntity selectValidationRuleByType(DynamicEntity profile, String ruleType) {
        Collection<DynamicEntity> rules = profile.getEntityCollection("validationRules");
        if (rules != null) {
            for (DynamicEntity rule : rules) {
                if (ruleType.equals(rule.getString("ruleType"))) {
                    return rule;
                }
            }
        }
        return null;
    }

    private void buildValidationFieldBlock(Sheet sheet, DynamicEntity ruleEntity) {
        // Blocks after the first start three rows below the current last row, leaving two empty
        // rows between them. For example, if the last row is 10, the next block starts at row 13.
        int rowIndex = sheet.getLastRowNum();
        if (rowIndex > 0) {
            rowIndex += 3;
        }
        // The template sheet must have rows 0 through 6. Rows 0–2 open the block, 3–4 follow the
        // profileId row, 5 is the column header, and 6 closes the block.
        Sheet templateSheet = templateBook.getSheetAt(2);
        // build block
        copyRow(templateSheet, 0, sheet, rowIndex++);
        copyRow(templateSheet, 1, sheet, rowIndex++);
        copyRow(templateSheet, 2, sheet, rowIndex++);

        // build profileId
        Row profileIdRow = sheet.createRow(rowIndex++);
        // The profileId is read from the rule, not the profile.
        profileIdRow.createCell(0).setCellValue(StringUtils.defaultString(ruleEntity.getString("profileId")));

        copyRow(templateSheet, 3, sheet, rowIndex++);
        copyRow(templateSheet, 4, sheet, rowIndex++);
        Row headerRow = copyRow(templateSheet, 5, sheet, rowIndex++);

        String[] paramNames = getParameterNames(ruleEntity);
        // headerRow parameters
        if (paramNames != null) {
            for (int i = 0; i < paramNames.length; i++) {
                // getLastCellNum is one past the last cell, so each parameter name is appended to
                // the right of the copied header cells.
                headerRow.createCell(headerRow.getLastCellNum()).setCellValue(paramNames[i]);
            }
        }

        Collection<DynamicEntity> validationFields = ruleEntity.getEntityCollection("validationFields");
        for (DynamicEntity validationField : validationFields) {
            Row fieldRow = sheet.createRow(rowIndex++);
            fieldRow.createCell(0).setCellValue(StringUtils.defaultString(validationField.getString("refEntityName")));
            fieldRow.createCell(1).setCellValue(StringUtils.defaultString(validationField.getString("fieldId")));

            DynamicEntity entity = validationField.getEntity("condition");
            if (entity != null) {
                fieldRow.createCell(2).setCellValue(StringUtils.defaultString(entity.getString("name")));
            }

            fieldRow.createCell(3).setCellValue(StringUtils.defaultString(validationField.getString("conditionType")));
            // The enabled flag is the field's own.
            fieldRow.createCell(4).setCellValue(toBooleanString(validationField.getBoolean("enabled", false)));
            Map<String, String> parameterMap = getParameters(validationField);
            for (int i = 0; i < paramNames.length; i++) {
                // Parameter i always goes to column 5 + i. It lines up with its header only when
                // template header row 5 ends at column 4. A field without a value for a name gets
                // the map's null.
                fieldRow.createCell(5 + i).setCellValue(parameterMap.get(paramNames[i]));
            }
        }

        copyRow(templateSheet, 6, sheet, rowIndex++);
    }

    /**
     * Collects every paramKey used by any field of the rule. The TreeSet removes duplicates and
     * sorts the names, which fixes the order of the parameter columns. The result is never null
     * and is empty when there are no parameters.
     */
    private String[] getParameterNames(DynamicEntity rule) {
        Set<String> parameterNames = new TreeSet<String>();
        Collection<DynamicEntity> validationFields = rule.getEntityCollection("validationFields");
        if (validationFields != null) {
            for (DynamicEntity field : validationFields) {
                Collection<DynamicEntity> fieldParameters = field.getEntityCollection("fieldParameters");
                if (fieldParameters != null) {
                    for (DynamicEntity fieldParameter : fieldParameters) {
                        parameterNames.add(fieldParameter.getString("paramKey"));
                    }
                }
            }
        }

        return parameterNames.toArray(new String[]{});
    }

    private Map<String, String> getParameters(DynamicEntity field) {
        Map<String, String> parameterMap = new HashMap<String, String>();
        Collection<DynamicEntity> parameters = field.getEntityCollection("fieldParameters");
        if (parameters != null) {
            for (DynamicEntity parameterEntity : parameters) {
                // If a field repeats a paramKey, the later value replaces the earlier one.
                parameterMap.put(parameterEntity.getString("paramKey"), parameterEntity.getString("paramValue"));
            }
        }
        return parameterMap;
    }

    /**
     * Copies the style, comment, hyperlink, type and value of each source cell into the
     * destination row. It returns that row so callers can add more cells to it.
     */
    private static Row copyRow(Sheet srcSheet, int sourceRowNum, Sheet destSheet, int destinationRowNum) {
        // Get the source / new row
        Row newRow = destSheet.getRow(destinationRowNum);
        Row sourceRow = srcSheet.getRow(sourceRowNum);

        // If the row exist in destination, push down all rows by 1 else create a new row
        if (newRow != null) {
            destSheet.shiftRows(destinationRowNum, destSheet.getLastRowNum(), 1);
        } else {
            newRow = destSheet.createRow(destinationRowNum);
        }

        // Loop through source columns to add to new row
        for (int i = 0; i < sourceRow.getLastCellNum(); i++) {
            // Grab a copy of the old/new cell
            Cell oldCell = sourceRow.getCell(i);
            Cell newCell = newRow.createCell(i);

            // If the old cell is null jump to next cell
            if (oldCell == null) {
                newCell = null;
                continue;
            }

            // Copy style from old cell and apply to new cell
            CellStyle newCellStyle = destSheet.getWorkbook().createCellStyle();
            newCellStyle.cloneStyleFrom(oldCell.getCellStyle());
            newCell.setCellStyle(newCellStyle);

            // If there is a cell comment, copy
            if (oldCell.getCellComment() != null) {
                newCell.setCellComment(oldCell.getCellComment());
            }

            // If there is a cell hyperlink, copy
            if (oldCell.getHyperlink() != null) {
                newCell.setHyperlink(oldCell.getHyperlink());
            }

            // Set the cell data type
            newCell.setCellType(oldCell.getCellType());

            // Set the cell data value
            switch (oldCell.getCellType()) {
                case Cell.CELL_TYPE_BLANK:
                    newCell.setCellValue(oldCell.getStringCellValue());
                    break;
                case Cell.CELL_TYPE_BOOLEAN:
                    newCell.setCellValue(oldCell.getBooleanCellValue());
                    break;
                case Cell.CELL_TYPE_ERROR:
                    newCell.setCellErrorValue(oldCell.getErrorCellValue());
                    break;
                case Cell.CELL_TYPE_FORMULA:
                    newCell.setCellFormula(oldCell.getCellFormula());
                    break;
                case Cell.CELL_TYPE_NUMERIC:
                    newCell.setCellValue(oldCell.getNumericCellValue());
                    break;
                case Cell.CELL_TYPE_STRING:
                    newCell.setCellValue(oldCell.getRichStringCellValue());
                    break;
                default:
                    break;
            }

        }

        return newRow;
    }

    private static String toBooleanString(Boolean bool) {
        // Gives "Y" for true and an empty string for false. Callers pass getBoolean with a false
        // default.
        return bool ? BOOLEAN_TRUE : StringUtils.EMPTY;
    }
}
