/* Stand-in for the platform library: one condition of a search: a field equal to a value. */
package com.core.cbx.data.search;

public final class Restriction {

    private final String fieldId;

    private final Object value;

    private Restriction(String fieldId, Object value) {
        this.fieldId = fieldId;
        this.value = value;
    }

    public static Restriction eq(String fieldId, Object value) {
        return new Restriction(fieldId, value);
    }

    public String getFieldId() {
        return fieldId;
    }

    public Object getValue() {
        return value;
    }
}
