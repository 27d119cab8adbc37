/* Stand-in for the platform library: an entity instance: its entity name and a map of field values. Entity fields hold a
 * DynamicEntity, collection fields a collection of them. */
package com.core.cbx.data.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public class DynamicEntity implements Cloneable {

    private final String entityName;

    private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public DynamicEntity(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getId() {
        return getString("id");
    }

    public Object get(String fieldId) {
        return values.get(fieldId);
    }

    public void put(String fieldId, Object value) {
        values.put(fieldId, value);
    }

    public String getString(String fieldId) {
        Object value = values.get(fieldId);
        return value == null ? null : value.toString();
    }

    public String getString(String fieldId, String defaultValue) {
        String value = getString(fieldId);
        return value == null ? defaultValue : value;
    }

    public Long getLong(String fieldId, Long defaultValue) {
        Object value = values.get(fieldId);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? defaultValue : Long.valueOf(value.toString().trim());
    }

    /** Booleans are stored as 1 or 0, as the generator's own scripts write them. */
    public boolean getBoolean(String fieldId, boolean defaultValue) {
        Object value = values.get(fieldId);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text) || "Y".equalsIgnoreCase(text);
    }

    public boolean getBoolean(String fieldId) {
        return getBoolean(fieldId, false);
    }

    public DynamicEntity getEntity(String fieldId) {
        return (DynamicEntity) values.get(fieldId);
    }

    @SuppressWarnings("unchecked")
    public Collection<DynamicEntity> getEntityCollection(String fieldId) {
        Object value = values.get(fieldId);
        return value == null ? new ArrayList<DynamicEntity>() : (Collection<DynamicEntity>) value;
    }

    /** A copy with its own value map; nested entities and collections are shared. */
    @Override
    @SuppressWarnings("unchecked")
    public DynamicEntity clone() {
        try {
            DynamicEntity copy = (DynamicEntity) super.clone();
            copy.values = (LinkedHashMap<String, Object>) values.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
