/*
 * Produces an SQL script that copies the HistoryDef records of the root domain "/" into another
 * domain. genSqlList loads the root definitions and adds two DELETE statements clearing the target
 * domain's definitions and items. It then adds one INSERT per definition, each followed by one per
 * item. Each copied definition gets a new UUID that its items use as PARENT_ID, so the statements
 * must run in list order.
 */
package com.core.cbx.generator.util;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.generator.GenerationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class HistoryDefSqlGenerator extends SqlGenerator {
	private static final String ROOT_DOMAIN_ID = "/";
	final CNTLogger logger = LogFactory.getLogger(HistoryDefSqlGenerator.class);

	@Override
	protected void preInitialize() {
		super.preInitialize();
	}
	
	@Override
	protected List<String> genSqlList(String domainId, 
												List<String> lines, String delimiter, boolean overwrite) 
														throws DataException {
		// Since the source rows are the root domain's, targeting "/" would make the DELETE
		// statements remove the very rows being copied.
		if (StringUtils.equals(domainId, ROOT_DOMAIN_ID)) {			// do not generate SQL for root domain
			throw new GenerationException("Please input another domain ID! ");
		}
		
		List<String> sqlList = new ArrayList<String>();
		Criterion criterion = new Criterion("HistoryDef");
		criterion.addRestriction(Restriction.eq("domainId", ROOT_DOMAIN_ID));
		List<DynamicEntity> historyDefList = DynamicEntityModel.findEntities(criterion, true);

		// A null result yields an empty list with no DELETE; an empty non-null list yields just
		// the two DELETE statements.
		if (historyDefList != null) {
			constructDeleteSql(domainId, sqlList);
			for (DynamicEntity historyDef : historyDefList) {
				constructInsertSql(domainId, historyDef, sqlList);
			}
		}
		
		return sqlList;
	}
	
	/**
	 * Values are substituted as plain text into the SQL. An item without lineNo, fieldId and
	 * trackingLevel produces "'<defId>', NULL, '', 1" for PARENT_ID through TRACKING_LEVEL.
	 */
	private void constructInsertSql(String domainId, DynamicEntity historyDef, List<String> sqlList) {
		String defId = UUIDGenerator.getUUID();
		String insertDefSql = "INSERT INTO CNT_HISTORY_DEF (ID, REVISION, ENTITY_VERSION, DOMAIN_ID, CREATE_USER, CREATED_ON, APPLY_ENTITY, GENERATED) SELECT '${id}', 0, ${entityVersion}, '${domainId}', 'system', sysdate, '${entityName}', 1 from dual;";
		insertDefSql = StringUtils.replace(insertDefSql, "${id}", defId);
		insertDefSql = StringUtils.replace(insertDefSql, "${entityVersion}", historyDef.getString("entityVersion"));
		insertDefSql = StringUtils.replace(insertDefSql, "${domainId}", domainId);
		insertDefSql = StringUtils.replace(insertDefSql, "${entityName}", historyDef.getString("applyEntity"));
		
		sqlList.add(insertDefSql);
		
		Collection<DynamicEntity> historyDefItemList = historyDef.getEntityCollection("historyItem");
		
		if (historyDefItemList != null) {
			for (DynamicEntity historyDefItem : historyDefItemList) {
				// Item ids come from SYS_GUID() when the script runs, so each run creates fresh
				// item ids.
				String insertItemSql = "INSERT INTO CNT_HISTORY_DEF_ITEM (ID, REVISION, ENTITY_VERSION, DOMAIN_ID, PARENT_ID, LINE_NO, FIELD_ID, TRACKING_LEVEL, PATH_RENDERER_CLASS, PATH_RENDERER_PARAM, DETAIL_RENDERER_CLASS, DETAIL_RENDERER_PARAM) SELECT LOWER(SYS_GUID()), 0, ${entityVersion}, '${domainId}', '${parentId}', ${lineNo}, '${fieldId}', ${trackingLevel}, '${pathRendererClass}', '${pathRendererParam}', '${detailRendererClass}', '${detailRendererParam}' from dual;";
				insertItemSql = StringUtils.replace(insertItemSql, "${entityVersion}", historyDefItem.getString("entityVersion", "1"));
				insertItemSql = StringUtils.replace(insertItemSql, "${domainId}", domainId);
				// Items point at the definition's new UUID, not at the source row's id.
				insertItemSql = StringUtils.replace(insertItemSql, "${parentId}", defId);
				// A missing lineNo is written as NULL, so the numeric slot is never empty.
				insertItemSql = StringUtils.replace(insertItemSql, "${lineNo}", historyDefItem.getString("lineNo", "NULL"));
				insertItemSql = StringUtils.replace(insertItemSql, "${fieldId}", historyDefItem.getString("fieldId", ""));
				insertItemSql = StringUtils.replace(insertItemSql, "${trackingLevel}", String.valueOf(historyDefItem.getLong("trackingLevel", Long.valueOf(1L))));
				insertItemSql = StringUtils.replace(insertItemSql, "${pathRendererClass}", historyDefItem.getString("pathRendererClass", ""));
				insertItemSql = StringUtils.replace(insertItemSql, "${pathRendererParam}", historyDefItem.getString("pathRendererParam", ""));
				insertItemSql = StringUtils.replace(insertItemSql, "${detailRendererClass}", historyDefItem.getString("detailRendererClass", ""));
				insertItemSql = StringUtils.replace(insertItemSql, "${detailRendererParam}", historyDefItem.getString("detailRendererParam", ""));
				
				sqlList.add(insertItemSql);
			}
		}
	}

	/**
	 * Items are deleted first because their DELETE finds parents by DOMAIN_ID in CNT_HISTORY_DEF.
	 * With the order reversed it would find no parents and leave the items behind.
	 */
	private void constructDeleteSql(String domainId, List<String> sqlList) {
		sqlList.add("DELETE FROM CNT_HISTORY_DEF_ITEM WHERE PARENT_ID IN (SELECT ID FROM CNT_HISTORY_DEF WHERE DOMAIN_ID = " + quote(domainId) + ");");
		sqlList.add("DELETE FROM CNT_HISTORY_DEF WHERE DOMAIN_ID = " + quote(domainId) + ";");
	}

	/**
	 * A null value becomes '' rather than the text null.
	 */
	private String quote(String s) {
		return "'" + StringUtils.defaultString(s) + "'";
	}
}
