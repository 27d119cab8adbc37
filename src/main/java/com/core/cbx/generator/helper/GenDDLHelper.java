/*
 * Turns a batch of entity definitions into one SQL DDL script: CREATE TABLE for tables not yet
 * stored, ALTER TABLE column changes for tables that are stored, then primary and foreign key
 * constraints. generateDdl visits every entity for its product table and only the main entity for
 * its custom table. Each entity's path depends on whether a stored definition of the same name and
 * version already owns the table name. The generators append into shared instance buffers, which
 * generateDdl joins at the end. Constraint names are made unique by checking both the names handed
 * out in this run and the database.
 */
package com.core.cbx.generator.helper;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.generator.ErrorMsg;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.Position;
import com.core.cbx.generator.util.MsgCollector;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Per-entity work writes into these shared buffers, so generateDdl must join them only after every
 * entity has been processed.
 */
public class GenDDLHelper {

	/**
	 * Numbered primary key names already handed out in this run, so two tables cut to the same
	 * prefix do not get the same name before either is created.
	 */
	private final Set<String> globalObjectNames = new HashSet<String>();
	/**
	 * Foreign key names handed out in this run, kept apart from the primary key names and checked
	 * against database constraints rather than objects.
	 */
	private final Set<String> globalConstraintNames = new HashSet<String>();
	/**
	 * Collects CREATE TABLE statements for product, custom and many-to-many link tables.
	 */
	private final StringBuffer createSqlBuffer = new StringBuffer();
	/**
	 * Collects DROP, ADD, RENAME and MODIFY column statements for tables that already exist.
	 */
	private final StringBuffer alterBuffer = new StringBuffer();
	private final StringBuffer pkBuffer = new StringBuffer();
	private final StringBuffer fkBuffer = new StringBuffer();
	private final StringBuffer ukBuffer = new StringBuffer();
	/**
	 * Keyed by entity name, so an entity listed twice keeps only the later definition.
	 */
	private final Map<String, EntityDefinition> entityDefMap = new HashMap<String, EntityDefinition>();
	/**
	 * Receives type-change errors, which are recorded rather than thrown, so generation carries on
	 * past them.
	 */
	private final MsgCollector messageCollector;
	private final Map<String, Object> context;

	public GenDDLHelper(List<EntityDefinition> entityDefinitions, MsgCollector messageCollector, Map<String, Object> context) {
		// A null list is rejected, but an empty list is accepted here.
		if (entityDefinitions == null)
			throw new GenerationException("Empty entity definitions");
		for (EntityDefinition entityDef : entityDefinitions) {
			entityDefMap.put(entityDef.getEntityName(), entityDef);
		}
		
		this.messageCollector = messageCollector;
		this.context = context;
	}

	/**
	 * Opens one database connection for all lookups and closes it in the finally block even when a
	 * step throws. The script order is creates, alters, primary keys, then foreign keys. Tables
	 * therefore exist before any constraint names them.
	 */
	public StringBuffer generateDdl() throws SystemException {
		Connection conn = DaoFactory.getInstance().getConnection();
		try {
			EntityDefinition mainEntity = null;
			for (EntityDefinition entityDef : this.entityDefMap.values()) {
				// If several entities count as main, the last one visited wins; HashMap iteration
				// order decides which that is.
				if (EntityDefModel.isMainEntity(entityDef.getType()))
					mainEntity = entityDef;
				generateDdlForEntity(conn, entityDef, true);
			}

			// With no main entity, the first entity in map order gets the custom table.
			if (mainEntity == null)
				mainEntity = entityDefMap.values().iterator().next();

			// Only one entity gets custom-table DDL, and it runs after all product tables are
			// done.
			generateDdlForEntity(conn, mainEntity, false);
		} finally {
			DBUtility.close(conn);
		}

		StringBuffer sb = new StringBuffer();
		sb.append(createSqlBuffer);
		sb.append(alterBuffer);
		sb.append(pkBuffer);
		sb.append(fkBuffer);
		sb.append(ukBuffer);
		return sb;
	}

	private void generateDdlForEntity(Connection conn, EntityDefinition entityDef, boolean isProduct) throws SystemException {
		// Loads the stored definition for the same name and version; null means this entity
		// version was never saved.
		EntityDefinition curEntityDef = EntityDefModel.getEntityDefinition(conn, entityDef.getEntityName(), entityDef.getEntityVersion());
		String tableName = isProduct ? entityDef.getProductTableName() : entityDef.getCustomTableName();
		// An entity without a table name of the requested kind yields no DDL at all.
		if (StringUtils.isEmpty(tableName))
			return;
		// Alters only when the stored definition exists and already owns this table name; a new or
		// renamed table is created from scratch.
		if (curEntityDef != null && EntityDefModel.isTableNameExistsInSameEntity(conn, entityDef.getEntityName(), tableName, entityDef.getEntityVersion())) { //ALTER ADD DEL MODIFY
			genAlterSqlForCurEntity(curEntityDef, entityDef, isProduct);
		} else { // CREATE
			generateDdlForNewEntity(conn, entityDef, isProduct);
		}
	}
	
	/**
	 * Matches fields by field id, not column name, so a changed column name shows up as a rename
	 * rather than a drop plus an add. Every list is filtered to the fields whose product flag
	 * matches the table kind.
	 */
	private void compareEntityDefinition(EntityDefinition oldEntityDef, EntityDefinition newEntityDef,
			 List<FieldDefinition> deletedFields, List<FieldDefinition> updatedFields,
			 List<FieldDefinition> addedFields, List<FieldDefinition> renamedFields, boolean isProductTable){
		for (FieldDefinition newFieldDef : newEntityDef.getFieldDefinitions()) {
			FieldDefinition oldFieldDef = oldEntityDef.getFieldDefinition(newFieldDef.getFieldId());
			// Children fields have no column of their own, so they are never added.
			if (oldFieldDef == null) {// check and add
				if(!EntityDefModel.isChildrenType(newFieldDef.getFieldType()) && isProductTable == newFieldDef.isProductField())
					addedFields.add(newFieldDef);
				continue;
			}
			// A column type change counts only when both types are non-blank. A change in the
			// mandatory flag alone also marks the field as updated.
			if ((!StringUtils.equals(oldFieldDef.getColumnType(), newFieldDef.getColumnType())
					&& StringUtils.isNotBlank(oldFieldDef.getColumnType())
					&& StringUtils.isNotBlank(newFieldDef.getColumnType()))
					|| oldFieldDef.getMandatory() != newFieldDef.getMandatory()) { // check and update
				// Only reports errors; the field is still added to updatedFields afterwards.
				isAllowed2ChangeFieldType(oldFieldDef, newFieldDef);
				if(isProductTable == newFieldDef.isProductField())
					updatedFields.add(newFieldDef);
			}
			// Checked on its own, so one field can be both updated and renamed.
			if (!StringUtils.equals(oldFieldDef.getColumnName(), newFieldDef.getColumnName()))
				if(isProductTable == newFieldDef.isProductField())
					renamedFields.add(newFieldDef);
		}
		
		// Old fields missing from the new definition are deletions, filtered by the old field's
		// product flag.
		for (FieldDefinition oldFieldDef : oldEntityDef.getFieldDefinitions()) {
			if (newEntityDef.getFieldDefinition(oldFieldDef.getFieldId()) == null)
				if(isProductTable == oldFieldDef.isProductField())
					deletedFields.add(oldFieldDef);
		}
	}

	/**
	 * Each new table gets a CREATE statement and a primary key on ID. Link tables and foreign keys
	 * are generated only for product tables.
	 */
	private void generateDdlForNewEntity(Connection conn, EntityDefinition entityDef, boolean isProduct) throws SystemException {
		// 1. generate create table
		createSqlBuffer.append(generateNewTable(entityDef, isProduct)).append("\n");
		// 2. generate pk
		 // 3. generate fk if not duplicate 产品表生成 客户表不生成
		pkBuffer.append(generatePK(conn, isProduct ? entityDef.getProductTableName() : entityDef.getCustomTableName())).append("\n");
		// Custom tables stop here and get no foreign keys and no link tables.
		if(!isProduct) 
			return;

		// 外部实体指向本实体的关系
		EntityDefinition referEntity = findReferringEntity(entityDef.getEntityName());
		// An entity that refers to itself through a collection gets no foreign key here.
		if (referEntity != null && !StringUtils.equals(referEntity.getEntityName(), entityDef.getEntityName())) {
			FieldDefinition referField = null;
			// Takes the first field of the referring entity that looks up this entity, whatever
			// that field's type.
			for (FieldDefinition fieldDef : referEntity.getFieldDefinitions()) {
				if (StringUtils.equals(fieldDef.getEntityLookup(), entityDef.getEntityName())) {
					referField = fieldDef;
					break;
				}
			}

			// The key is emitted only when the referring field is not yet stored under the
			// referring entity in the database, so a rerun does not add it twice.
			if (referField != null && !EntityDefModel.isFiledExistsUnderEntity(conn, referEntity.getEntityName(), referEntity.getEntityVersion(), referField.getFieldId())) {
				// Falls back to the custom table when there is no product table name.
				String fkTableName = StringUtils.isNotEmpty(entityDef.getProductTableName()) ? entityDef.getProductTableName() : entityDef.getCustomTableName();
				// The constrained column is the one named by the referring field's lookup key. It
				// must exist in this entity, and it points at the referring entity's product
				// table.
				fkBuffer.append(generateFK(conn, fkTableName, entityDef.getFieldDefinition(referField.getEntityLookupKey()).getColumnName(), referEntity.getProductTableName())).append("\n");
			}
		}

		// 本实体包含的每个子实体的关系
		for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
			// Only collection fields that name a link table and ask for it to be generated produce
			// one.
			if(StringUtils.startsWith(fieldDef.getFieldType(), "collection")
					&& StringUtils.isNotEmpty(fieldDef.getReferTable())
					&& fieldDef.isGenReferTable()) {
				createSqlBuffer.append(generateMany2ManyTable(conn, entityDef, fieldDef)).append("\n");
				// The link table's key is composite over both of its columns, so each pair of ids
				// appears at most once.
				pkBuffer.append("ALTER TABLE ").append(fieldDef.getReferTable()).append(" ADD CONSTRAINT ").append(getPK(conn, fieldDef.getReferTable())).append(" PRIMARY KEY (").append(fieldDef.getKeyColumn()).append(",").append(fieldDef.getLookupColumn()).append(");\n");
			}
		}
	}

	/**
	 * Builds a two-column link table. The key column takes the type of this entity's id and the
	 * lookup column takes the type of the looked-up entity's id. If the field fails the collection
	 * check, an empty buffer is returned.
	 */
	private StringBuffer generateMany2ManyTable(Connection conn, EntityDefinition entityDef, FieldDefinition fieldDef)
			throws SystemException {
		StringBuffer sb = new StringBuffer();
		//生成 表与表 关联表
		if (EntityDefModel.isCollectionFieldType(fieldDef.getFieldType()) && StringUtils.isNotEmpty(fieldDef.getReferTable())
			&& fieldDef.isGenReferTable()) {
			sb.append("CREATE TABLE ").append(fieldDef.getReferTable()).append(" (").append(fieldDef.getKeyColumn()).append(" ").append(entityDef.getFieldDefinition("id").getColumnType()).append(" NOT NULL,").append(fieldDef.getLookupColumn());
			
			// Prefers the definition from the current batch, so a looked-up entity created in the
			// same run is found before it is stored.
			EntityDefinition lookupEntity = entityDefMap.get(fieldDef.getEntityLookup());
			if (lookupEntity == null) {
				lookupEntity = EntityDefModel.getLatestEntityDefinition(conn, fieldDef.getEntityLookup());
			}
			
			if (lookupEntity == null) {
				throw new GenerationException("Failed to get entity definition: " + fieldDef.getEntityLookup());
			}

			sb.append(" ").append(lookupEntity.getFieldDefinition("id").getColumnType()).append(" NOT NULL);").append(" \n");
		}

		return sb;
	}

	/**
	 * A field becomes a column when it has its own column and its product flag matches the table
	 * kind. The id field is always included, so both tables share the key. Example: a product
	 * table with id and one product field gives "CREATE TABLE T (ID type,COL type);".
	 */
	private StringBuffer generateNewTable(EntityDefinition entityDef, boolean isProductTable) {
		StringBuffer sb = new StringBuffer();
		String tableName = isProductTable ? entityDef.getProductTableName() : entityDef.getCustomTableName();
		if(StringUtils.isNotEmpty(tableName)){
			sb.append("CREATE TABLE ").append(tableName).append(" ").append("(");
			for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
				if (hasNoColumn(fieldDef)) // simple lookup field not a real column
					continue;
				if(isProductTable && fieldDef.isProductField() || (!isProductTable && !fieldDef.isProductField()) || StringUtils.equals(fieldDef.getFieldId(), "id"))
					sb.append(fieldDef.getColumnName()).append(" ").append(fieldDef.getColumnType()).append(",");
			}
			
			// custom tables also carry the domain id and the referring entity name
			if (!isProductTable) {
				// Requires a domainId field; REF_ENTITY_NAME borrows its column type.
				FieldDefinition fieldDef = entityDef.getFieldDefinition("domainId");
				String columnType = fieldDef.getColumnType();
				sb.append(fieldDef.getColumnName()).append(" ").append(columnType).append(",");
				sb.append("REF_ENTITY_NAME").append(" ").append(columnType).append(",");
			}
			// drop the trailing comma
			sb.setLength(sb.length() - 1);
	
			sb.append(")");
			sb.append(";");
		}

		return sb;
	}

	/**
	 * Assumes every table has an ID column, as generateNewTable always adds it.
	 */
	private StringBuffer generatePK(Connection conn, String tableName) throws SystemException {
		StringBuffer sb = new StringBuffer();
		sb.append("ALTER TABLE ").append(tableName).append(" ADD CONSTRAINT ").append(getPK(conn, tableName)).append(" PRIMARY KEY (ID);");
		return sb;
	}

	/**
	 * A name that fits gets "_PK" appended with no uniqueness check. Example with a limit of 30: a
	 * 27-character table gives a 30-character name. A 28-character table takes the numbered branch
	 * instead.
	 */
	private String getPK(Connection conn, String tableName) throws SystemException {
		int newSeq = 0;
		if (tableName.length() <= (DaoFactory.getInstance().getMaxTableNameLength() - 3))
			return tableName + "_PK";
		else {
			// The cut to the limit minus 5 leaves room for "_PK" and up to two digits. With a
			// limit of 30, 25 characters plus "_PK99" is exactly 30.
			String pkPrefix = StringUtils.left(tableName, (DaoFactory.getInstance().getMaxTableNameLength() - 5));
			for (int i = 0; i < 99; i++) {
				String pk = pkPrefix + "_PK" + String.valueOf(++newSeq);
				// The in-memory set is checked first so the database is queried only for names not
				// yet used in this run. Suffixes 1 to 99 are tried before giving up.
				if (!globalObjectNames.contains(pk)) {
					if (!EntityDefModel.isDbObjectExists(conn, pk)) {
						globalObjectNames.add(pk);
						return pk;
					} 
				} 
			}
		} 
		 throw new GenerationException("Failed to generate PK for table " + tableName);
	}

	private StringBuffer generateFK(Connection conn, String tableName, String columnName, String referTableName) throws SystemException {
		StringBuffer sb = new StringBuffer();
		sb.append("ALTER TABLE ").append(tableName).append(" ADD CONSTRAINT ").append(getFK(conn, tableName)).append(" FOREIGN KEY (").append(columnName).append(")").append(" REFERENCES ").append(referTableName).append(" (ID);");
		return sb;
	}

	/**
	 * Always numbered, even for short table names. Example: ORDERS with free names gives
	 * ORDERS_FK1, then ORDERS_FK2 for the next key on that table in the same run.
	 */
	private String getFK(Connection conn, String tableName) throws SystemException {
		int newSeq = 0;
		String fkPrefix = StringUtils.left(tableName, (DaoFactory.getInstance().getMaxTableNameLength() - 5));
		for (int i = 0; i < 99; i++) {
			String fk = fkPrefix + "_FK" + String.valueOf(++newSeq);
			if (!globalConstraintNames.contains(fk)) {
				if (!EntityDefModel.isDbConstraintExists(conn, fk)) {
					globalConstraintNames.add(fk);
					return fk;
				} 
			} 
		} 
		 throw new GenerationException("Failed to generate FK for table " + tableName);
	}

	/** Lookup and children fields have no column of their own in the entity's table. */
	private static boolean hasNoColumn(FieldDefinition fieldDef) {
		return EntityDefModel.isLookupFieldType(fieldDef.getFieldType()) || EntityDefModel.isChildrenType(fieldDef.getFieldType());
	}

	/**
	 * Returns the first entity, in map order, with a collection field that looks up the given
	 * name, or null; this may be the entity itself.
	 */
	private EntityDefinition findReferringEntity(String entityName) {
		for (EntityDefinition entityDef : entityDefMap.values()) {
			for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
				if (StringUtils.startsWith(fieldDef.getFieldType(), "collection") && StringUtils.equals(fieldDef.getEntityLookup(), entityName)) {
					return entityDef;
				}
			}
		}

		return null;
	}
	
	/**
	 * Reports an error when the base field type changes, or when its length or precision shrinks.
	 */
	private void isAllowed2ChangeFieldType(FieldDefinition oldField, FieldDefinition newField){
		// Splits a type into a base and optional numeric parts, such as a length and a scale.
		// Example: "decimal_10_2" to "decimal_8_2" fails at the second part because 10 > 8. A
		// non-numeric second or third part makes Integer.valueOf throw NumberFormatException.
		String oldFieldType[] = oldField.getFieldType().split("_");
		String newFieldType[] = newField.getFieldType().split("_");
		// Remarks are read as "workbook,worksheet,cell"; with fewer than three parts the position
		// is left blank.
		String fieldPos[] = StringUtils.split(newField.getRemarks(), ",");
		if(fieldPos == null || fieldPos.length < 3)
			fieldPos = new String[] {"", "", ""};
		Position fPosition = new Position(fieldPos[0], fieldPos[1], fieldPos[2]);
		// Adding or removing a size part, such as "decimal_10" to "decimal_10_2", is refused
		// outright.
		if(oldFieldType.length != newFieldType.length){
			messageCollector.error(new ErrorMsg(fPosition, constructErrorMsg(fieldPos[0], fieldPos[1], fieldPos[2], oldField, newField)));
			return;
		}
		// The base type is compared for single-part types too, such as "date" to "integer"; a
		// size suffix such as "string-s" to "string-m" keeps the base type.
		if(!StringUtils.substringBefore(oldFieldType[0], "-").equals(StringUtils.substringBefore(newFieldType[0], "-"))){
			messageCollector.error(new ErrorMsg(fPosition, constructErrorMsg(fieldPos[0], fieldPos[1], fieldPos[2], oldField, newField)));
			return;
		}
		if(oldFieldType.length > 1 && newFieldType.length > 1){
			// Each check returns after reporting, so at most one error is reported per field.
			if(Integer.valueOf(oldFieldType[1]).intValue() > Integer.valueOf(newFieldType[1]).intValue()){
				messageCollector.error(new ErrorMsg(fPosition, constructErrorMsg(fieldPos[0], fieldPos[1], fieldPos[2], oldField, newField)));
				return;
			}
		}
		
		if(oldFieldType.length > 2 && newFieldType.length > 2){
			if(Integer.valueOf(oldFieldType[2]).intValue() > Integer.valueOf(newFieldType[2]).intValue()){
				messageCollector.error(new ErrorMsg(fPosition, constructErrorMsg(fieldPos[0], fieldPos[1], fieldPos[2], oldField, newField)));
				return;
			}
		}
	}
	
	/**
	 * Builds the message text from the workbook, worksheet and cell position plus both type
	 * strings.
	 */
	private String constructErrorMsg(String excel, String workSheet, String cell,  FieldDefinition oldField, FieldDefinition newField){
		return "Cant't change filed type of "+oldField.getFieldId() +" from " + oldField.getFieldType()
			  +" to "+newField.getFieldType() + " in " + excel + " excel " + workSheet + " worksheet "
			  +cell + "th cellRef!";
	}
	
	/**
	 * Statements are written in the order DROP, ADD, RENAME, MODIFY. Dropping first frees a column
	 * name that an added field may reuse.
	 */
	private void genAlterSqlForCurEntity(EntityDefinition curEntityDef, EntityDefinition entityDef, boolean isProductTable){
		List<FieldDefinition> deletedFields = new ArrayList<FieldDefinition>();
		List<FieldDefinition> updatedFields = new ArrayList<FieldDefinition>();
		List<FieldDefinition> addedFields = new ArrayList<FieldDefinition>();
		List<FieldDefinition> renamedFields = new ArrayList<FieldDefinition>();
		// The four lists are already filtered to this table kind, so each field's product flag
		// picks the same table as isProductTable.
		compareEntityDefinition(curEntityDef,entityDef,deletedFields,updatedFields,addedFields,renamedFields,isProductTable);
		//ALTER ADD DEL MODIFY
		
		for(FieldDefinition fieldDef : deletedFields){
			// Removed lookup and children fields never had a column, so there is nothing to drop.
			if(hasNoColumn(fieldDef))
				continue;
			alterBuffer.append("ALTER TABLE ").append(fieldDef.isProductField() ? entityDef.getProductTableName() : entityDef.getCustomTableName())
				.append(" DROP COLUMN ").append(fieldDef.getColumnName()).append(";\n");
		}
		
		// Children fields were already left out during comparison, so only lookups are skipped
		// here.
		for(FieldDefinition fieldDef : addedFields){
			if(EntityDefModel.isLookupFieldType(fieldDef.getFieldType()))
				continue;
			alterBuffer.append("ALTER TABLE ").append(fieldDef.isProductField() ? entityDef.getProductTableName() : entityDef.getCustomTableName())
				.append(" ADD ").append(fieldDef.getColumnName()).append(" ").append(fieldDef.getColumnType()).append(";\n");
		}
		
		// Uses the stored definition's column name as the old name; the field is known to exist
		// there because renames come only from matched ids.
		for(FieldDefinition fieldDef : renamedFields){
			alterBuffer.append("ALTER TABLE ").append(fieldDef.isProductField() ? entityDef.getProductTableName() : entityDef.getCustomTableName())
				.append(" RENAME COLUMN ").append(curEntityDef.getFieldDefinition(fieldDef.getFieldId()).getColumnName()).append(" TO ").append(fieldDef.getColumnName());
			alterBuffer.append(";\n");
		}
		
		// MODIFY runs after RENAME and uses the new column name, so a field both renamed and
		// retyped is changed under its new name.
		for(FieldDefinition fieldDef : updatedFields){
			if(hasNoColumn(fieldDef))
				continue;
			alterBuffer.append("ALTER TABLE ").append(fieldDef.isProductField() ? entityDef.getProductTableName() : entityDef.getCustomTableName())
				.append(" MODIFY ").append(fieldDef.getColumnName()).append(" ").append(fieldDef.getColumnType());
			alterBuffer.append(";\n");
		}
	}
}
