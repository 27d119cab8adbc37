/*
 * Turns a delimited label sheet into Oracle SQL for the CNT_LABEL table, as the genSqlList step of
 * the SqlGenerator Ant task. The first line must be the five-column title ID(*), TYPE(*),
 * MODULE(*), LOCALE(*), LABEL, and each later row is looked up as a Label entity by label ID,
 * locale and domain. A row with no match becomes an INSERT from constructInsertSql. A row with a
 * match becomes an UPDATE from constructUpdateSql only when overwrite is set, and is dropped
 * otherwise. Malformed or incomplete rows are logged and skipped rather than failing the run.
 */
package com.core.cbx.generator.util;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class LabelSqlGenerator extends SqlGenerator {

    /**
     * Property name of the domain in Label lookups; together with labelId and locale it forms the
     * key that the UPDATE's WHERE clause also matches.
     */
    static String DOMAIN_ID = "domainId";
    final CNTLogger logger = LogFactory.getLogger(LabelSqlGenerator.class);

    @Override
    protected void preInitialize() {
        super.preInitialize();
    }

    @Override
    protected List<String> genSqlList(String domainId, List<String> lines, String delimiter, boolean overwrite) throws DataException {
        List<String> sqlList = new ArrayList<String>();
        if(CollectionUtils.isEmpty(lines)) {
            return sqlList;
        }

        // The title is upper-cased before splitting, so the later indexOf lookups on upper-case
        // names such as ID(*) find their columns whatever case the file used. The delimiter goes
        // to String.split, so it is read as a regular expression.
        String[] header = StringUtils.upperCase(lines.get(0)).split(delimiter);
        // Only an exact five-column title in this order is accepted; anything else aborts the
        // whole file with a DataException.
        if (header.length != 5
                || !(StringUtils.equalsIgnoreCase(header[0], "ID(*)") && StringUtils.equalsIgnoreCase(header[1], "TYPE(*)") && StringUtils.equalsIgnoreCase(header[2], "MODULE(*)") && StringUtils.equalsIgnoreCase(header[3], "LOCALE(*)") && StringUtils
                .equalsIgnoreCase(header[4], "LABEL"))) {
            throw new DataException("01040002", "The title format of content is incorrect. ");
        }

        Criterion criterion = null;
        // Fetched once before the loop and stamped on every INSERT produced for this file.
        int entityVersion = EntityDefManager.getLatestEntityVersion("Label");
        for (int i = 1; i < lines.size(); i++) {
            String[] line = lines.get(i).split(delimiter);
            if(!StringUtils.isEmpty(lines.get(i))) {
                // String.split drops trailing empty strings, so a row with an empty label column
                // arrives with four parts, which is why both 4 and 5 are valid. For example,
                // btn.save, label, core, en_US and an empty label, joined by tabs, splits into
                // four parts and gets an empty label.
                if (ArrayUtils.getLength(line) < 4 || ArrayUtils.getLength(line) > 5) {
                    logger.info("01040002 - The line format is incorrect at line: " + (i + 1) + ", it will not be processed. ");
                } else {
                    // The positions come from the validated title, so they are 0 to 3 here, all
                    // inside a row of at least four parts.
                    String labelId = line[ArrayUtils.indexOf(header, "ID(*)")];
                    String type = line[ArrayUtils.indexOf(header, "TYPE(*)")];
                    String module = line[ArrayUtils.indexOf(header, "MODULE(*)")];
                    String locale = line[ArrayUtils.indexOf(header, "LOCALE(*)")];

                    if (StringUtils.isEmpty(labelId) || StringUtils.isEmpty(type) || StringUtils.isEmpty(module) || StringUtils.isEmpty(locale)) {
                        logger.info("01040002 - At least one of the columns(ID,Type,Module/Locale) is empty, text at line " + (i + 1) + " won't be processed. ");
                    } else {
                        if (StringUtils.indexOf(labelId, "ID(*)") > -1) {// skip repeated title lines
                            continue;
                        }

                        String label = "";
                        // Only a five-part row carries a label. A four-part row keeps the empty
                        // string, which an INSERT stores and an UPDATE writes over the existing
                        // label.
                        if (ArrayUtils.getLength(line) != 4) {
                            label = line[ArrayUtils.indexOf(header, "LABEL")];
                        }
                        criterion = new Criterion("Label");
                        criterion.addRestriction(Restriction.eq("labelId", labelId));
                        criterion.addRestriction(Restriction.eq("locale", locale));
                        criterion.addRestriction(Restriction.eq(DOMAIN_ID, domainId));
                        // The lookup sees only stored data, not SQL generated earlier in this run,
                        // so each row is decided on its own.
                        List<DynamicEntity> result = DynamicEntityModel.findEntities(criterion, false);
                        if (CollectionUtils.isEmpty(result)) {
                            sqlList.add(constructInsertSql(entityVersion, domainId, labelId, type, module, locale, label));
                        } else {
                            if (overwrite) {
                                sqlList.add(constructUpdateSql(domainId, labelId, type, module, locale, label));
                            }
                        }
                    }
                }
            }
        }
        return sqlList;
    }

    private String constructInsertSql(int entityVersion, String domainId, String labelId, String type, String module, String locale, String label) {
        // The ID comes from Oracle's SYS_GUID, lower-cased, and REF_NO is filled with the label
        // ID. The row starts at revision 0, with system as both creator and updater.
        String INSERT_SQL = "INSERT INTO CNT_LABEL (ID,  ENTITY_VERSION,   REVISION,  LABEL_ID, TYPE, MODULE_CODE,  DOMAIN_ID, LOCALE,  LABEL, CREATED_ON, UPDATED_ON, CREATE_USER, UPDATE_USER, REF_NO)\n"
                + " VALUES (LOWER(SYS_GUID()),  ${entityVersion},  0,  '${labelId}' , '${type}',  '${moduleCode}' , '${domainId}', '${locale}', '${label}', sysdate, sysdate,  'system', 'system', '${refNo}');";
        String insertSql = StringUtils.replace(INSERT_SQL, "${entityVersion}", (entityVersion + ""));
        // Each text value passes through escapeSql, which doubles single quotes so the value stays
        // inside its quoted literal; for example, O'Brien becomes O''Brien.
        insertSql = StringUtils.replace(insertSql, "${labelId}", StringEscapeUtils.escapeSql(labelId));
        insertSql = StringUtils.replace(insertSql, "${type}", StringEscapeUtils.escapeSql(type));
        insertSql = StringUtils.replace(insertSql, "${moduleCode}", StringEscapeUtils.escapeSql(module));
        insertSql = StringUtils.replace(insertSql, "${domainId}", StringEscapeUtils.escapeSql(domainId));
        insertSql = StringUtils.replace(insertSql, "${locale}", StringEscapeUtils.escapeSql(locale));
        insertSql = StringUtils.replace(insertSql, "${label}", StringEscapeUtils.escapeSql(label));
        insertSql = StringUtils.replace(insertSql, "${refNo}", StringEscapeUtils.escapeSql(labelId));
        return insertSql;
    }

    private String constructUpdateSql(String domainId, String labelId, String type, String module, String locale, String label) {
        // The WHERE clause matches the same label ID, locale and domain that genSqlList used for
        // its lookup. The revision goes up by one each time the row is rewritten.
        String UPDATE_SQL = "UPDATE CNT_LABEL SET REVISION=REVISION+1, TYPE = '${type}', MODULE_CODE = '${moduleCode}', LABEL = '${label}', UPDATED_ON = sysdate, UPDATE_USER = 'system' "
                + "WHERE LABEL_ID = '${labelId}' AND LOCALE = '${locale}' AND DOMAIN_ID = '${domainId}';";

        String updateSql = StringUtils.replace(UPDATE_SQL, "${labelId}", StringEscapeUtils.escapeSql(labelId));
        updateSql = StringUtils.replace(updateSql, "${type}", StringEscapeUtils.escapeSql(type));
        updateSql = StringUtils.replace(updateSql, "${moduleCode}", StringEscapeUtils.escapeSql(module));
        updateSql = StringUtils.replace(updateSql, "${domainId}", StringEscapeUtils.escapeSql(domainId));
        updateSql = StringUtils.replace(updateSql, "${locale}", StringEscapeUtils.escapeSql(locale));
        updateSql = StringUtils.replace(updateSql, "${label}", StringEscapeUtils.escapeSql(label));
        return updateSql;
    }

}
