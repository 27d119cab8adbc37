/* Stand-in for the platform library: a field's definition, as CNT_FIELD_DEFINITION stores it. A new
 * definition, and a clone (one per entity that takes the field), gets a new id. */
package com.core.cbx.data.def.entity;

import java.math.BigDecimal;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;

public class FieldDefinition implements Cloneable {

    private String id = UUIDGenerator.getUUID();
    private String parentId;
    private String fieldId;
    private String columnName;
    private String columnType;
    private String reportColumnName;
    private boolean productField;
    private String fieldType;
    private String entityLookup;
    private String entityLookupKey;
    private String entityLookupType;
    private String orderBy;
    private String generator;
    private String referTable;
    private String keyColumn;
    private String lookupColumn;
    private boolean genReferTable;
    private boolean mandatory;
    private int minLength;
    private int maxLength;
    private BigDecimal minValue;
    private BigDecimal maxValue;
    private DateTime minDate;
    private DateTime maxDate;
    private String constantValue;
    private String uniqueKey;
    private boolean managed;
    private String fieldPath;
    private String dataType;
    private String data1;
    private String data2;
    private String transitiveFields;
    private String formula;
    private int trackingLevel;
    private String remarks;
    private String description;

    private String entityName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public String getReportColumnName() {
        return reportColumnName;
    }

    public void setReportColumnName(String reportColumnName) {
        this.reportColumnName = reportColumnName;
    }

    public boolean isProductField() {
        return productField;
    }

    public void setProductField(boolean productField) {
        this.productField = productField;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getEntityLookup() {
        return entityLookup;
    }

    public void setEntityLookup(String entityLookup) {
        this.entityLookup = entityLookup;
    }

    public String getEntityLookupKey() {
        return entityLookupKey;
    }

    public void setEntityLookupKey(String entityLookupKey) {
        this.entityLookupKey = entityLookupKey;
    }

    public String getEntityLookupType() {
        return entityLookupType;
    }

    public void setEntityLookupType(String entityLookupType) {
        this.entityLookupType = entityLookupType;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getGenerator() {
        return generator;
    }

    public void setGenerator(String generator) {
        this.generator = generator;
    }

    public String getReferTable() {
        return referTable;
    }

    public void setReferTable(String referTable) {
        this.referTable = referTable;
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public void setKeyColumn(String keyColumn) {
        this.keyColumn = keyColumn;
    }

    public String getLookupColumn() {
        return lookupColumn;
    }

    public void setLookupColumn(String lookupColumn) {
        this.lookupColumn = lookupColumn;
    }

    public boolean isGenReferTable() {
        return genReferTable;
    }

    public void setGenReferTable(boolean genReferTable) {
        this.genReferTable = genReferTable;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public BigDecimal getMinValue() {
        return minValue;
    }

    public void setMinValue(BigDecimal minValue) {
        this.minValue = minValue;
    }

    public BigDecimal getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(BigDecimal maxValue) {
        this.maxValue = maxValue;
    }

    public DateTime getMinDate() {
        return minDate;
    }

    public void setMinDate(DateTime minDate) {
        this.minDate = minDate;
    }

    public DateTime getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(DateTime maxDate) {
        this.maxDate = maxDate;
    }

    public String getConstantValue() {
        return constantValue;
    }

    public void setConstantValue(String constantValue) {
        this.constantValue = constantValue;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getData1() {
        return data1;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public String getData2() {
        return data2;
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }

    public String getTransitiveFields() {
        return transitiveFields;
    }

    public void setTransitiveFields(String transitiveFields) {
        this.transitiveFields = transitiveFields;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public int getTrackingLevel() {
        return trackingLevel;
    }

    public void setTrackingLevel(int trackingLevel) {
        this.trackingLevel = trackingLevel;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setProductField(Boolean productField) {
        this.productField = Boolean.TRUE.equals(productField);
    }

    public boolean getMandatory() {
        return mandatory;
    }

    public boolean getManaged() {
        return managed;
    }

    @Override
    public Object clone() {
        try {
            FieldDefinition copy = (FieldDefinition) super.clone();
            copy.id = UUIDGenerator.getUUID();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

}
