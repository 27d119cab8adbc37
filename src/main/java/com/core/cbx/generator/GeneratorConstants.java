/*
 * Holds string keys and fixed values shared across the generator: configuration keys, module
 * names, context parameter names and the names of generation targets, plus a default SQL line
 * length. The class is final and has a private constructor, so it serves only as a namespace.
 */
package com.core.cbx.generator;

/**
 * The constants used in code generator.
 */
public final class GeneratorConstants {

    public static final String  PARAM_LABEL_COLLECTOR               = "labelCollector";

    public static final String  MODULE_SYSTEM                       = "system";
    public static final String  MODULE_VIEW                         = "view";
    public static final String  MODULE_POPUP                        = "popup";
    public static final String  PARAM_DB_TYPE                       = "dbType";
    public static final String  PARAM_FIELD_TYPES                   = "fieldTypes";

    /**
     * Keys looked up in the generator configuration. ValidationGenerator reads the module key and
     * puts its value into the name of its output file.
     */
    public static final String  CONFIG_TARGET_PATH                  = "target.path";
    public static final String  CONFIG_TEMPLATE_PATH                = "template.path";
    public static final String  CONFIG_MODULE                       = "module";

    public static final String  TIMESTAMP_FORMAT                    = "YYYYMMDDhhmmssfff";

    public static final String  MODULE_ALL                          = "all";

    /** Generation targets: */
    // Entity mapping config file xml
    public static final String  TARGET_ENTITY                       = "entity";
    // Entity form mapping config file xml
    public static final String  TARGET_FORM                         = "form";

    // Common simple search view field config html snipet
    public static final String  TARGET_SEARCH_VIEW                  = "searchView";

    // Security SQL
    public static final String  TARGET_SECURITY                     = "security";

    public static final String  TARGET_SYSTEM                       = "system";
    public static final String  TARGET_POPUP                        = "popup";

    public static final String  TARGET_DATA_MAPPING_RULE            = "dataMappingRule";
    public static final String  TARGET_DATA_INHERITANCE_PROFILE     = "dataInheritanceProfile";
    public static final String  TARGET_REPORTING_SCHEMA             = "reportingSchema";

    public static final String  TARGET_VALIDATION                   = "validation";
    public static final String  TARGET_EXPORT_VALIDATION_PROFILE    = "exportValidationProfile";
    /**
     * Also read as a configuration key by ValidationGenerator, which falls back to
     * DEFAULT_SQL_LINE_LENGTH when the value is missing or not an integer.
     */
    public static final String  TARGET_LINE_LENGTH                  = "lineLength";

    /**
     * Default line width used when the generated validation SQL is wrapped at commas.
     */
    public static final int     DEFAULT_SQL_LINE_LENGTH             = 1000;

    public static final String  ATTRIBUTE_TYPE                      = "type";

    public static final String  CONFIG_MAPPER_PATH                  = "target.mapperPath";

    private GeneratorConstants() {

    }

}
