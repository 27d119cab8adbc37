/* Stand-in for the platform library: a reporting table's definition, as CNT_RPT_ENTITY_DEF stores it, with its columns. A new
 * definition gets a new id, which the columns added to it take as their parent id. */
package com.core.cbx.data.reporting.entity;

import java.util.ArrayList;
import java.util.List;

import com.core.cbx.common.util.UUIDGenerator;

public class ReportingEntityDefinition {

    private String id = UUIDGenerator.getUUID();
    private String dbType;
    private String domainId;
    private String entityName;
    private String module;
    private int revision;
    private String tableName;
    private String docIdColumnName;
    private String remark;
    private List<ReportingFieldDefinition> fieldDefinitions = new ArrayList<ReportingFieldDefinition>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDocIdColumnName() {
        return docIdColumnName;
    }

    public void setDocIdColumnName(String docIdColumnName) {
        this.docIdColumnName = docIdColumnName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<ReportingFieldDefinition> getFieldDefinitions() {
        return fieldDefinitions;
    }

    public void setFieldDefinitions(List<ReportingFieldDefinition> fieldDefinitions) {
        this.fieldDefinitions = fieldDefinitions;
    }

    public void addReportingFieldDefinition(ReportingFieldDefinition fieldDef) {
        fieldDef.setParentId(id);
        fieldDefinitions.add(fieldDef);
    }

    /** The column with that name, or null. */
    public ReportingFieldDefinition getReportingFieldDefinition(String columnName) {
        for (ReportingFieldDefinition fieldDef : fieldDefinitions) {
            if (columnName.equalsIgnoreCase(fieldDef.getColumnName())) {
                return fieldDef;
            }
        }
        return null;
    }

    /** The column that maps the entity field with that id, or null. */
    public ReportingFieldDefinition getReportingFieldDefinitionByFieldId(String fieldId) {
        for (ReportingFieldDefinition fieldDef : fieldDefinitions) {
            if (fieldId.equals(fieldDef.getMappingField())) {
                return fieldDef;
            }
        }
        return null;
    }

}
