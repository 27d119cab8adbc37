/* Stand-in for the platform library: an entity's definition, as CNT_ENTITY_DEFINITION stores it, with its fields.
 * A new definition gets a new id (the generator writes it as ID and as its fields' PARENT_ID); two
 * readings of the same stored definition are equal, as the platform hands out one instance per definition. */
package com.core.cbx.data.def.entity;

import java.util.ArrayList;
import java.util.List;

import com.core.cbx.common.util.UUIDGenerator;

public class EntityDefinition {

    private String id = UUIDGenerator.getUUID();
    private String entityName;
    private int entityVersion;
    private String productTableName;
    private String customTableName;
    private String reportTableName;
    private String module;
    private String type;
    private String revisionTracking;
    private String versionTracking;
    private String historyEntityName;
    private String refPattern;
    private boolean systemEntity;
    private boolean forExternal;
    private String remarks;
    private List<FieldDefinition> fieldDefinitions = new ArrayList<FieldDefinition>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public int getEntityVersion() {
        return entityVersion;
    }

    public void setEntityVersion(int entityVersion) {
        this.entityVersion = entityVersion;
    }

    public String getProductTableName() {
        return productTableName;
    }

    public void setProductTableName(String productTableName) {
        this.productTableName = productTableName;
    }

    public String getCustomTableName() {
        return customTableName;
    }

    public void setCustomTableName(String customTableName) {
        this.customTableName = customTableName;
    }

    public String getReportTableName() {
        return reportTableName;
    }

    public void setReportTableName(String reportTableName) {
        this.reportTableName = reportTableName;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRevisionTracking() {
        return revisionTracking;
    }

    public void setRevisionTracking(String revisionTracking) {
        this.revisionTracking = revisionTracking;
    }

    public String getVersionTracking() {
        return versionTracking;
    }

    public void setVersionTracking(String versionTracking) {
        this.versionTracking = versionTracking;
    }

    public String getHistoryEntityName() {
        return historyEntityName;
    }

    public void setHistoryEntityName(String historyEntityName) {
        this.historyEntityName = historyEntityName;
    }

    public String getRefPattern() {
        return refPattern;
    }

    public void setRefPattern(String refPattern) {
        this.refPattern = refPattern;
    }

    public boolean isSystemEntity() {
        return systemEntity;
    }

    public void setSystemEntity(boolean systemEntity) {
        this.systemEntity = systemEntity;
    }

    public boolean isForExternal() {
        return forExternal;
    }

    public void setForExternal(boolean forExternal) {
        this.forExternal = forExternal;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public List<FieldDefinition> getFieldDefinitions() {
        return fieldDefinitions;
    }

    public void setFieldDefinitions(List<FieldDefinition> fieldDefinitions) {
        this.fieldDefinitions = fieldDefinitions;
    }

    /** The field with that id, or null. */
    public FieldDefinition getFieldDefinition(String fieldId) {
        for (FieldDefinition field : fieldDefinitions) {
            if (fieldId.equals(field.getFieldId())) {
                return field;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EntityDefinition && id != null && id.equals(((EntityDefinition) other).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

}
