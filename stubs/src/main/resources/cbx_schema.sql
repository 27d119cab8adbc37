-- Stand-in for the platform library: the platform tables that the generator reads, with the
-- columns that the generator's own scripts write, and the platform's own entities that it looks
-- up by name. DaoFactory.init runs this file; it creates only what is absent.

CREATE TABLE IF NOT EXISTS CNT_ENTITY_DEFINITION (
    ID VARCHAR2(32) PRIMARY KEY, REVISION NUMBER, ENTITY_NAME VARCHAR2(100), ENTITY_VERSION NUMBER,
    PRODUCT_TABLE_NAME VARCHAR2(30), CUSTOM_TABLE_NAME VARCHAR2(30), REPORT_TABLE_NAME VARCHAR2(30),
    MODULE VARCHAR2(100), TYPE VARCHAR2(30), REVISION_TRACKING VARCHAR2(30), VERSION_TRACKING VARCHAR2(30),
    HISTORY_ENTITY_NAME VARCHAR2(100), REF_PATTERN VARCHAR2(400), SYSTEM_ENTITY NUMBER(1),
    CREATE_USER VARCHAR2(100), CREATED_ON TIMESTAMP, IS_FOR_EXTERNAL NUMBER(1));

CREATE TABLE IF NOT EXISTS CNT_FIELD_DEFINITION (
    ID VARCHAR2(32) PRIMARY KEY, REVISION NUMBER, PARENT_ID VARCHAR2(32), FIELD_ID VARCHAR2(100),
    COLUMN_NAME VARCHAR2(30), COLUMN_TYPE VARCHAR2(100), REPORT_COLUMN_NAME VARCHAR2(30), PRODUCT_FIELD NUMBER(1),
    FIELD_TYPE VARCHAR2(100), ENTITY_LOOKUP VARCHAR2(100), ENTITY_LOOKUP_KEY VARCHAR2(100), ORDER_BY VARCHAR2(400),
    GENERATOR VARCHAR2(400), REFER_TABLE VARCHAR2(30), KEY_COLUMN VARCHAR2(30), LOOKUP_COLUMN VARCHAR2(30),
    MANDATORY NUMBER(1), MIN_LENGTH NUMBER, MAX_LENGTH NUMBER, MIN_VALUE NUMBER, MAX_VALUE NUMBER,
    CONSTANT_VALUE VARCHAR2(400), UNIQUE_KEY VARCHAR2(400), CREATE_USER VARCHAR2(100), CREATED_ON TIMESTAMP,
    LINE_NO VARCHAR2(10), MANAGED NUMBER(1), FIELD_PATH VARCHAR2(400), DATA_TYPE VARCHAR2(100),
    DATA1 VARCHAR2(400), DATA2 VARCHAR2(400), TRANSITIVE_FIELDS VARCHAR2(1000), FORMULA VARCHAR2(1000),
    ENTITY_LOOKUP_TYPE VARCHAR2(100));

-- Ant tasks LabelSqlGenerator and HistoryDefSqlGenerator (and GenDMLHelper's history-definition
-- inserts): CNT_LABEL, CNT_HISTORY_DEF, CNT_HISTORY_DEF_ITEM; entities Label (its label field is
-- read by SearchViewGenerator), HistoryDef and HistoryDefItem (the children of historyItem).
CREATE TABLE IF NOT EXISTS CNT_LABEL (
    ID VARCHAR2(32) PRIMARY KEY, ENTITY_VERSION NUMBER(10), REVISION NUMBER(10), LABEL_ID VARCHAR2(400),
    TYPE VARCHAR2(100), MODULE_CODE VARCHAR2(100), DOMAIN_ID VARCHAR2(100), LOCALE VARCHAR2(20),
    LABEL VARCHAR2(4000), CREATED_ON TIMESTAMP, UPDATED_ON TIMESTAMP, CREATE_USER VARCHAR2(100),
    UPDATE_USER VARCHAR2(100), REF_NO VARCHAR2(400));

CREATE TABLE IF NOT EXISTS CNT_HISTORY_DEF (
    ID VARCHAR2(32) PRIMARY KEY, REVISION NUMBER(10), ENTITY_VERSION NUMBER(10), DOMAIN_ID VARCHAR2(100),
    APPLY_ENTITY VARCHAR2(100), GENERATED NUMBER(1), CREATE_USER VARCHAR2(100), CREATE_USER_NAME VARCHAR2(100),
    CREATED_ON TIMESTAMP);

CREATE TABLE IF NOT EXISTS CNT_HISTORY_DEF_ITEM (
    ID VARCHAR2(32) PRIMARY KEY, REVISION NUMBER(10), ENTITY_VERSION NUMBER(10), DOMAIN_ID VARCHAR2(100),
    PARENT_ID VARCHAR2(32), LINE_NO NUMBER(10), FIELD_ID VARCHAR2(100), TRACKING_LEVEL NUMBER(10),
    PATH_RENDERER_CLASS VARCHAR2(400), PATH_RENDERER_PARAM VARCHAR2(400), DETAIL_RENDERER_CLASS VARCHAR2(400),
    DETAIL_RENDERER_PARAM VARCHAR2(400));

MERGE INTO CNT_ENTITY_DEFINITION (ID, ENTITY_NAME, ENTITY_VERSION, PRODUCT_TABLE_NAME) KEY (ID) VALUES
    ('pf-label', 'Label', 1, 'CNT_LABEL'),
    ('pf-history-def', 'HistoryDef', 1, 'CNT_HISTORY_DEF'),
    ('pf-history-def-item', 'HistoryDefItem', 1, 'CNT_HISTORY_DEF_ITEM');

MERGE INTO CNT_FIELD_DEFINITION (ID, PARENT_ID, FIELD_ID, COLUMN_NAME, FIELD_TYPE, ENTITY_LOOKUP, LINE_NO) KEY (ID) VALUES
    ('pf-label-1', 'pf-label', 'labelId', 'LABEL_ID', 'string', NULL, '1'),
    ('pf-label-2', 'pf-label', 'locale', 'LOCALE', 'string', NULL, '2'),
    ('pf-label-3', 'pf-label', 'domainId', 'DOMAIN_ID', 'string', NULL, '3'),
    ('pf-label-4', 'pf-label', 'label', 'LABEL', 'string', NULL, '4'),
    ('pf-history-def-1', 'pf-history-def', 'id', 'ID', 'string', NULL, '1'),
    ('pf-history-def-2', 'pf-history-def', 'domainId', 'DOMAIN_ID', 'string', NULL, '2'),
    ('pf-history-def-3', 'pf-history-def', 'entityVersion', 'ENTITY_VERSION', 'integer', NULL, '3'),
    ('pf-history-def-4', 'pf-history-def', 'applyEntity', 'APPLY_ENTITY', 'string', NULL, '4'),
    ('pf-history-def-5', 'pf-history-def', 'historyItem', NULL, 'collection', 'HistoryDefItem', '5'),
    ('pf-history-def-item-1', 'pf-history-def-item', 'parentId', 'PARENT_ID', 'string', NULL, '1'),
    ('pf-history-def-item-2', 'pf-history-def-item', 'entityVersion', 'ENTITY_VERSION', 'integer', NULL, '2'),
    ('pf-history-def-item-3', 'pf-history-def-item', 'lineNo', 'LINE_NO', 'integer', NULL, '3'),
    ('pf-history-def-item-4', 'pf-history-def-item', 'fieldId', 'FIELD_ID', 'string', NULL, '4'),
    ('pf-history-def-item-5', 'pf-history-def-item', 'trackingLevel', 'TRACKING_LEVEL', 'integer', NULL, '5'),
    ('pf-history-def-item-6', 'pf-history-def-item', 'pathRendererClass', 'PATH_RENDERER_CLASS', 'string', NULL, '6'),
    ('pf-history-def-item-7', 'pf-history-def-item', 'pathRendererParam', 'PATH_RENDERER_PARAM', 'string', NULL, '7'),
    ('pf-history-def-item-8', 'pf-history-def-item', 'detailRendererClass', 'DETAIL_RENDERER_CLASS', 'string', NULL, '8'),
    ('pf-history-def-item-9', 'pf-history-def-item', 'detailRendererParam', 'DETAIL_RENDERER_PARAM', 'string', NULL, '9');

-- validation and exportValidationProfile targets (ValidationDMLHelper writes these tables,
-- ValidationProfileExportHelper reads them back): CNT_VALIDATION_PROFILE / _RULE / _FIELD /
-- _FIELD_PARAM, CNT_CONDITION with the columns that the security, dataMappingRule and
-- dataInheritanceProfile scripts write and the CONDITION_ID subquery reads; entities
-- ValidationProfile / Rule / Field / FieldParam (each child also has parentId, on the column that
-- points to its parent, by which DynamicEntityModel loads the collection) and Condition.
CREATE TABLE IF NOT EXISTS CNT_VALIDATION_PROFILE (
    ID VARCHAR2(32) PRIMARY KEY, REVISION NUMBER(10), ENTITY_VERSION NUMBER(10), DOMAIN_ID VARCHAR2(100),
    VERSION NUMBER(10), STATUS VARCHAR2(100), DOC_STATUS VARCHAR2(100), EDITING_STATUS VARCHAR2(100),
    UPDATE_USER VARCHAR2(100), UPDATED_ON TIMESTAMP, CONDITION_ID VARCHAR2(32), MAX_ERROR NUMBER(10),
    CONSOLIDATE_ERROR NUMBER(1), PRIORITY NUMBER(10), IGNORE_CUSTOM_FIELD NUMBER(1), PROFILE_NAME VARCHAR2(400),
    REF_NO VARCHAR2(400), REF_ENTITY_NAME VARCHAR2(100), REF_ENTITY_VERSION NUMBER(10), ACTION VARCHAR2(400),
    ENABLED NUMBER(1), CREATE_USER VARCHAR2(100), CREATED_ON TIMESTAMP);

CREATE TABLE IF NOT EXISTS CNT_VALIDATION_RULE (
    ID VARCHAR2(32) PRIMARY KEY, REVISION NUMBER(10), ENTITY_VERSION NUMBER(10), DOMAIN_ID VARCHAR2(100),
    PROFILE_ID VARCHAR2(32), LINE_NO NUMBER(10), RULE_TYPE VARCHAR2(100), VALIDATOR_CLASS_NAME VARCHAR2(400),
    ENABLED NUMBER(1), CONDITION_ID VARCHAR2(32), INTERNAL_SEQ_NO NUMBER(10));

CREATE TABLE IF NOT EXISTS CNT_VALIDATION_FIELD (
    ID VARCHAR2(32) PRIMARY KEY, REVISION NUMBER(10), ENTITY_VERSION NUMBER(10), DOMAIN_ID VARCHAR2(100),
    VALIDATION_RULE_ID VARCHAR2(32), REF_ENTITY_NAME VARCHAR2(100), FIELD_ID VARCHAR2(100),
    FIELD_PATH VARCHAR2(400), LINE_NO NUMBER(10), ENABLED NUMBER(1), CONDITION_ID VARCHAR2(32),
    CONDITION_TYPE NUMBER(10), INTERNAL_SEQ_NO NUMBER(10));

CREATE TABLE IF NOT EXISTS CNT_VALIDATION_FIELD_PARAM (
    ID VARCHAR2(32) PRIMARY KEY, REVISION NUMBER(10), ENTITY_VERSION NUMBER(10), DOMAIN_ID VARCHAR2(100),
    VALIDATION_FIELD_ID VARCHAR2(32), PARAM_KEY VARCHAR2(100), PARAM_VALUE VARCHAR2(1000));

CREATE TABLE IF NOT EXISTS CNT_CONDITION (ID VARCHAR2(32) PRIMARY KEY);
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS DOMAIN_ID VARCHAR2(100);
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS NAME VARCHAR2(400);
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS IS_LATEST NUMBER(1);
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS REVISION NUMBER(10);
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS ENTITY_VERSION NUMBER(10);
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS EXPRESSION VARCHAR2(4000);
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS CUSTOMIZE_CLASS VARCHAR2(400);
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS DESCN VARCHAR2(1000);
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS REF_NO VARCHAR2(400);
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS IS_SYS NUMBER(1);
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS HUB_DOMAIN_ID VARCHAR2(100);
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS IS_FOR_REFERENCE NUMBER(1);
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS CREATE_USER VARCHAR2(100);
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS CREATE_USER_NAME VARCHAR2(100);
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS CREATED_ON TIMESTAMP;
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS UPDATE_USER VARCHAR2(100);
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS UPDATE_USER_NAME VARCHAR2(100);
ALTER TABLE CNT_CONDITION ADD COLUMN IF NOT EXISTS UPDATED_ON TIMESTAMP;

MERGE INTO CNT_ENTITY_DEFINITION (ID, ENTITY_NAME, ENTITY_VERSION, PRODUCT_TABLE_NAME) KEY (ID) VALUES
    ('pf-validation-profile', 'ValidationProfile', 1, 'CNT_VALIDATION_PROFILE'),
    ('pf-validation-rule', 'ValidationRule', 1, 'CNT_VALIDATION_RULE'),
    ('pf-validation-field', 'ValidationField', 1, 'CNT_VALIDATION_FIELD'),
    ('pf-validation-field-param', 'ValidationFieldParam', 1, 'CNT_VALIDATION_FIELD_PARAM'),
    ('pf-condition', 'Condition', 1, 'CNT_CONDITION');

MERGE INTO CNT_FIELD_DEFINITION (ID, PARENT_ID, FIELD_ID, COLUMN_NAME, FIELD_TYPE, ENTITY_LOOKUP, LINE_NO) KEY (ID) VALUES
    ('pf-validation-profile-1', 'pf-validation-profile', 'id', 'ID', 'string', NULL, '1'),
    ('pf-validation-profile-2', 'pf-validation-profile', 'domainId', 'DOMAIN_ID', 'string', NULL, '2'),
    ('pf-validation-profile-3', 'pf-validation-profile', 'profileName', 'PROFILE_NAME', 'string', NULL, '3'),
    ('pf-validation-profile-4', 'pf-validation-profile', 'refEntityName', 'REF_ENTITY_NAME', 'string', NULL, '4'),
    ('pf-validation-profile-5', 'pf-validation-profile', 'refEntityVersion', 'REF_ENTITY_VERSION', 'integer', NULL, '5'),
    ('pf-validation-profile-6', 'pf-validation-profile', 'action', 'ACTION', 'string', NULL, '6'),
    ('pf-validation-profile-7', 'pf-validation-profile', 'condition', 'CONDITION_ID', 'entity', 'Condition', '7'),
    ('pf-validation-profile-8', 'pf-validation-profile', 'priority', 'PRIORITY', 'integer', NULL, '8'),
    ('pf-validation-profile-9', 'pf-validation-profile', 'maxError', 'MAX_ERROR', 'integer', NULL, '9'),
    ('pf-validation-profile-10', 'pf-validation-profile', 'consolidateError', 'CONSOLIDATE_ERROR', 'boolean', NULL, '10'),
    ('pf-validation-profile-11', 'pf-validation-profile', 'ignoreCustomField', 'IGNORE_CUSTOM_FIELD', 'boolean', NULL, '11'),
    ('pf-validation-profile-12', 'pf-validation-profile', 'enabled', 'ENABLED', 'boolean', NULL, '12'),
    ('pf-validation-profile-13', 'pf-validation-profile', 'updatedOn', 'UPDATED_ON', 'timestamp', NULL, '13'),
    ('pf-validation-profile-14', 'pf-validation-profile', 'createdOn', 'CREATED_ON', 'timestamp', NULL, '14'),
    ('pf-validation-profile-15', 'pf-validation-profile', 'validationRules', NULL, 'collection', 'ValidationRule', '15'),
    ('pf-validation-rule-1', 'pf-validation-rule', 'id', 'ID', 'string', NULL, '1'),
    ('pf-validation-rule-2', 'pf-validation-rule', 'domainId', 'DOMAIN_ID', 'string', NULL, '2'),
    ('pf-validation-rule-3', 'pf-validation-rule', 'profileId', 'PROFILE_ID', 'string', NULL, '3'),
    ('pf-validation-rule-4', 'pf-validation-rule', 'parentId', 'PROFILE_ID', 'string', NULL, '4'),
    ('pf-validation-rule-5', 'pf-validation-rule', 'ruleType', 'RULE_TYPE', 'string', NULL, '5'),
    ('pf-validation-rule-6', 'pf-validation-rule', 'validatorClassName', 'VALIDATOR_CLASS_NAME', 'string', NULL, '6'),
    ('pf-validation-rule-7', 'pf-validation-rule', 'condition', 'CONDITION_ID', 'entity', 'Condition', '7'),
    ('pf-validation-rule-8', 'pf-validation-rule', 'enabled', 'ENABLED', 'boolean', NULL, '8'),
    ('pf-validation-rule-9', 'pf-validation-rule', 'validationFields', NULL, 'collection', 'ValidationField', '9'),
    ('pf-validation-field-1', 'pf-validation-field', 'id', 'ID', 'string', NULL, '1'),
    ('pf-validation-field-2', 'pf-validation-field', 'domainId', 'DOMAIN_ID', 'string', NULL, '2'),
    ('pf-validation-field-3', 'pf-validation-field', 'validationRuleId', 'VALIDATION_RULE_ID', 'string', NULL, '3'),
    ('pf-validation-field-4', 'pf-validation-field', 'parentId', 'VALIDATION_RULE_ID', 'string', NULL, '4'),
    ('pf-validation-field-5', 'pf-validation-field', 'lineNo', 'LINE_NO', 'integer', NULL, '5'),
    ('pf-validation-field-6', 'pf-validation-field', 'refEntityName', 'REF_ENTITY_NAME', 'string', NULL, '6'),
    ('pf-validation-field-7', 'pf-validation-field', 'fieldId', 'FIELD_ID', 'string', NULL, '7'),
    ('pf-validation-field-8', 'pf-validation-field', 'fieldPath', 'FIELD_PATH', 'string', NULL, '8'),
    ('pf-validation-field-9', 'pf-validation-field', 'condition', 'CONDITION_ID', 'entity', 'Condition', '9'),
    ('pf-validation-field-10', 'pf-validation-field', 'conditionType', 'CONDITION_TYPE', 'integer', NULL, '10'),
    ('pf-validation-field-11', 'pf-validation-field', 'enabled', 'ENABLED', 'boolean', NULL, '11'),
    ('pf-validation-field-12', 'pf-validation-field', 'fieldParameters', NULL, 'collection', 'ValidationFieldParam', '12'),
    ('pf-validation-field-param-1', 'pf-validation-field-param', 'id', 'ID', 'string', NULL, '1'),
    ('pf-validation-field-param-2', 'pf-validation-field-param', 'domainId', 'DOMAIN_ID', 'string', NULL, '2'),
    ('pf-validation-field-param-3', 'pf-validation-field-param', 'validationFieldId', 'VALIDATION_FIELD_ID', 'string', NULL, '3'),
    ('pf-validation-field-param-4', 'pf-validation-field-param', 'parentId', 'VALIDATION_FIELD_ID', 'string', NULL, '4'),
    ('pf-validation-field-param-5', 'pf-validation-field-param', 'paramKey', 'PARAM_KEY', 'string', NULL, '5'),
    ('pf-validation-field-param-6', 'pf-validation-field-param', 'paramValue', 'PARAM_VALUE', 'string', NULL, '6'),
    ('pf-condition-1', 'pf-condition', 'id', 'ID', 'string', NULL, '1'),
    ('pf-condition-2', 'pf-condition', 'domainId', 'DOMAIN_ID', 'string', NULL, '2'),
    ('pf-condition-3', 'pf-condition', 'name', 'NAME', 'string', NULL, '3');

-- searchView target (DML_ADVANCED_SEARCH / DML_VIEW scripts) and ExportTemplateGenerator (reads
-- CNT_VIEW and CNT_VIEW_COLUMN through ViewModel and ViewMapper): CNT_ADVANCED_SEARCH(_COLUMN),
-- CNT_VIEW with its options, actions, columns and sortings. BASE_VIEW_ID is only read by the
-- scripts' key condition. The Label entity it reads is registered above.
CREATE TABLE IF NOT EXISTS CNT_ADVANCED_SEARCH (
    ID VARCHAR2(32) PRIMARY KEY, REVISION NUMBER(10), ENTITY_VERSION NUMBER(10), REQUIRE_COLUMNS VARCHAR2(100),
    REQUIRE_CPM VARCHAR2(100), REQUIRE_OPTIONS VARCHAR2(100), REQUIRE_SORTINGS VARCHAR2(100),
    DESCRIPTION VARCHAR2(1000), NAME VARCHAR2(100), COLUMN_RATIO VARCHAR2(100), TITLE VARCHAR2(400),
    DOMAIN_ID VARCHAR2(100), CREATE_USER VARCHAR2(100), CREATE_USER_NAME VARCHAR2(100), UPDATE_USER VARCHAR2(100),
    UPDATE_USER_NAME VARCHAR2(100), CREATED_ON TIMESTAMP, UPDATED_ON TIMESTAMP, REF_NO VARCHAR2(400));

CREATE TABLE IF NOT EXISTS CNT_ADVANCED_SEARCH_COLUMN (
    ID VARCHAR2(32) PRIMARY KEY, REVISION NUMBER(10), ENTITY_VERSION NUMBER(10), ADVANCED_SEARCH_ID VARCHAR2(32),
    FIELD_ID VARCHAR2(100), FIELD_TYPE VARCHAR2(100), FORMAT VARCHAR2(400), SOURCE_TYPE VARCHAR2(100),
    SOURCE_EXPRESSION VARCHAR2(1000), MAPPED_FIELD VARCHAR2(400), VALUE_PARSER VARCHAR2(400),
    FIELD_SEQ NUMBER(10), LABEL VARCHAR2(400));

CREATE TABLE IF NOT EXISTS CNT_VIEW (
    ID VARCHAR2(32) PRIMARY KEY, DESCRIPTION VARCHAR2(1000), NAME VARCHAR2(100), MODULE_ID VARCHAR2(100),
    QUERY_ID VARCHAR2(400), TITLE VARCHAR2(400), REVISION NUMBER(10), ENTITY_VERSION NUMBER(10),
    ADVANCED_SEARCH_ID VARCHAR2(100), CREATE_USER VARCHAR2(100), CREATE_USER_NAME VARCHAR2(100),
    UPDATE_USER VARCHAR2(100), UPDATE_USER_NAME VARCHAR2(100), CREATED_ON TIMESTAMP, UPDATED_ON TIMESTAMP,
    DOMAIN_ID VARCHAR2(100), REF_NO VARCHAR2(400), BASE_VIEW_ID VARCHAR2(32));

CREATE TABLE IF NOT EXISTS CNT_VIEW_OPTION (
    ID VARCHAR2(32) PRIMARY KEY, VIEW_ID VARCHAR2(32), OPTION_NAME VARCHAR2(100), OPTION_TEXT VARCHAR2(1000),
    REVISION NUMBER(10), ENTITY_VERSION NUMBER(10), DOMAIN_ID VARCHAR2(100));

CREATE TABLE IF NOT EXISTS CNT_VIEW_ACTION (
    ID VARCHAR2(32) PRIMARY KEY, VIEW_ID VARCHAR2(32), ACTION_NAME VARCHAR2(100), ACTION_TYPE VARCHAR2(100),
    ACTION_PARAMS VARCHAR2(1000), ACTION_SEQ NUMBER(10), LABEL VARCHAR2(400), REVISION NUMBER(10),
    ENTITY_VERSION NUMBER(10), DOMAIN_ID VARCHAR2(100), BUTTON_GROUP_ID VARCHAR2(100));

CREATE TABLE IF NOT EXISTS CNT_VIEW_COLUMN (
    ID VARCHAR2(32) PRIMARY KEY, VIEW_ID VARCHAR2(32), REVISION NUMBER(10), ENTITY_VERSION NUMBER(10),
    FIELD_ID VARCHAR2(100), COLUMN_TYPE VARCHAR2(100), DATA_FORMAT VARCHAR2(400), ACTION VARCHAR2(400),
    ACTION_PARAMS VARCHAR2(1000), ALIGNMENT VARCHAR2(100), SORTABLE VARCHAR2(10), COLUMN_WIDTH VARCHAR2(100),
    VISIBLE VARCHAR2(10), ALLOW_SIMPLE_SEARCH VARCHAR2(10), COLUMN_SEQ VARCHAR2(10), LABEL VARCHAR2(400),
    MAPPED_FIELD VARCHAR2(400), DOMAIN_ID VARCHAR2(100), BLOCK_DISPLAY_LABEL VARCHAR2(400),
    BLOCK_DISPLAY_TYPE VARCHAR2(100));

CREATE TABLE IF NOT EXISTS CNT_VIEW_SORTING (
    ID VARCHAR2(32) PRIMARY KEY, REVISION NUMBER(10), ENTITY_VERSION NUMBER(10), VIEW_ID VARCHAR2(32),
    FIELD_ID VARCHAR2(100), SORTING_TYPE VARCHAR2(100), SORTING_OPTION VARCHAR2(100), SORTING_SEQ VARCHAR2(10),
    DOMAIN_ID VARCHAR2(100));

-- system target (SystemGenerator): entities AuditConfig and ModuleNaviMap, whose latest entity
-- version stamps the CNT_AUDIT_CONFIG(_FIELD) and CNT_MODULE_NAVI_MAP rows; the fields are the
-- columns that those rows fill from the workbook.
MERGE INTO CNT_ENTITY_DEFINITION (ID, ENTITY_NAME, ENTITY_VERSION, PRODUCT_TABLE_NAME) KEY (ID) VALUES
    ('pf-audit-config', 'AuditConfig', 1, 'CNT_AUDIT_CONFIG'),
    ('pf-module-navi-map', 'ModuleNaviMap', 1, 'CNT_MODULE_NAVI_MAP');

MERGE INTO CNT_FIELD_DEFINITION (ID, PARENT_ID, FIELD_ID, COLUMN_NAME, FIELD_TYPE, ENTITY_LOOKUP, LINE_NO) KEY (ID) VALUES
    ('pf-audit-config-1', 'pf-audit-config', 'domainId', 'DOMAIN_ID', 'string', NULL, '1'),
    ('pf-audit-config-2', 'pf-audit-config', 'actionId', 'ACTION_ID', 'string', NULL, '2'),
    ('pf-audit-config-3', 'pf-audit-config', 'templateId', 'TEMPLATE_ID', 'string', NULL, '3'),
    ('pf-audit-config-4', 'pf-audit-config', 'extraHandler', 'EXTRA_HANDLER', 'string', NULL, '4'),
    ('pf-module-navi-map-1', 'pf-module-navi-map', 'domainId', 'DOMAIN_ID', 'string', NULL, '1'),
    ('pf-module-navi-map-2', 'pf-module-navi-map', 'module', 'MODULE', 'string', NULL, '2'),
    ('pf-module-navi-map-3', 'pf-module-navi-map', 'naviModuleId', 'NAVI_MODULE_ID', 'string', NULL, '3'),
    ('pf-module-navi-map-4', 'pf-module-navi-map', 'naviEntryId', 'NAVI_ENTRY_ID', 'string', NULL, '4');

-- reportingSchema target (ReportingSchemaHelper writes CNT_RPT_ENTITY_DEF / CNT_RPT_FIELD_DEF,
-- ReportingModel reads them back; the custom fields of each entity are read from CNT_CUST_FIELD_DEF
-- and its items): entities CustFieldDef and CustFieldDefItem (the children of custFieldDefItem).
CREATE TABLE IF NOT EXISTS CNT_RPT_ENTITY_DEF (
    ID VARCHAR2(32) PRIMARY KEY, REVISION NUMBER(10), DOMAIN_ID VARCHAR2(100), SEQ_NO NUMBER(10),
    ENTITY_NAME VARCHAR2(100), TABLE_NAME VARCHAR2(30), DOC_ID_COLUMN_NAME VARCHAR2(30), MODULE VARCHAR2(100),
    DB_TYPE VARCHAR2(30), REMARK VARCHAR2(1000), CREATED_BY VARCHAR2(100), CREATED_ON TIMESTAMP);

CREATE TABLE IF NOT EXISTS CNT_RPT_FIELD_DEF (
    ID VARCHAR2(32) PRIMARY KEY, REVISION NUMBER(10), DOMAIN_ID VARCHAR2(100), PARENT_ID VARCHAR2(32),
    COLUMN_NAME VARCHAR2(30), COLUMN_TYPE VARCHAR2(100), MAPPING_FIELD VARCHAR2(100), FORMULA VARCHAR2(400),
    DESCRIPTION VARCHAR2(1000));

CREATE TABLE IF NOT EXISTS CNT_CUST_FIELD_DEF (
    ID VARCHAR2(32) PRIMARY KEY, APPLY_TO_DOMAIN VARCHAR2(100), APPLY_TO_ENTITY VARCHAR2(100));

CREATE TABLE IF NOT EXISTS CNT_CUST_FIELD_DEF_ITEM (
    ID VARCHAR2(32) PRIMARY KEY, PARENT_ID VARCHAR2(32), FIELD_ID VARCHAR2(100), FIELD_LABEL VARCHAR2(400));

MERGE INTO CNT_ENTITY_DEFINITION (ID, ENTITY_NAME, ENTITY_VERSION, PRODUCT_TABLE_NAME) KEY (ID) VALUES
    ('pf-cust-field-def', 'CustFieldDef', 1, 'CNT_CUST_FIELD_DEF'),
    ('pf-cust-field-def-item', 'CustFieldDefItem', 1, 'CNT_CUST_FIELD_DEF_ITEM');

MERGE INTO CNT_FIELD_DEFINITION (ID, PARENT_ID, FIELD_ID, COLUMN_NAME, FIELD_TYPE, ENTITY_LOOKUP, LINE_NO) KEY (ID) VALUES
    ('pf-cust-field-def-1', 'pf-cust-field-def', 'id', 'ID', 'string', NULL, '1'),
    ('pf-cust-field-def-2', 'pf-cust-field-def', 'applyToDomain', 'APPLY_TO_DOMAIN', 'string', NULL, '2'),
    ('pf-cust-field-def-3', 'pf-cust-field-def', 'applyToEntity', 'APPLY_TO_ENTITY', 'string', NULL, '3'),
    ('pf-cust-field-def-4', 'pf-cust-field-def', 'custFieldDefItem', NULL, 'collection', 'CustFieldDefItem', '4'),
    ('pf-cust-field-def-item-1', 'pf-cust-field-def-item', 'id', 'ID', 'string', NULL, '1'),
    ('pf-cust-field-def-item-2', 'pf-cust-field-def-item', 'parentId', 'PARENT_ID', 'string', NULL, '2'),
    ('pf-cust-field-def-item-3', 'pf-cust-field-def-item', 'fieldId', 'FIELD_ID', 'string', NULL, '3'),
    ('pf-cust-field-def-item-4', 'pf-cust-field-def-item', 'fieldLabel', 'FIELD_LABEL', 'string', NULL, '4');

-- entity and reportingSchema targets: the platform entities SelectionField, Image, Attachment and
-- AttachmentData, with the fields that EntitySchemaHelper and ReportingSchemaHelper read.
MERGE INTO CNT_ENTITY_DEFINITION (ID, ENTITY_NAME, ENTITY_VERSION, PRODUCT_TABLE_NAME, TYPE) KEY (ID) VALUES
    ('pf-selection-field', 'SelectionField', 1, 'CNT_SELECTION_FIELD', 'inner'),
    ('pf-image', 'Image', 1, 'CNT_IMAGE', 'inner'),
    ('pf-attachment', 'Attachment', 1, 'CNT_ATTACHMENT', 'inner'),
    ('pf-attachment-data', 'AttachmentData', 1, 'CNT_ATTACHMENT_DATA', 'inner');

MERGE INTO CNT_FIELD_DEFINITION (ID, PARENT_ID, FIELD_ID, COLUMN_NAME, FIELD_TYPE, ENTITY_LOOKUP, ENTITY_LOOKUP_KEY, LINE_NO) KEY (ID) VALUES
    ('pf-selection-field-1', 'pf-selection-field', 'id', 'ID', 'id', NULL, NULL, '1'),
    ('pf-selection-field-2', 'pf-selection-field', 'revision', 'REVISION', 'integer', NULL, NULL, '2'),
    ('pf-selection-field-3', 'pf-selection-field', 'parentId', 'PARENT_ID', 'id', NULL, NULL, '3'),
    ('pf-selection-field-4', 'pf-selection-field', 'parentEntity', 'PARENT_ENTITY', 'string-m', NULL, NULL, '4'),
    ('pf-selection-field-5', 'pf-selection-field', 'fieldId', 'FIELD_ID', 'string-m', NULL, NULL, '5'),
    ('pf-selection-field-6', 'pf-selection-field', 'displayValue', 'DISPLAY_VALUE', 'string-l', NULL, NULL, '6'),
    ('pf-selection-field-7', 'pf-selection-field', 'refEntity', 'REF_ENTITY', 'string-m', NULL, NULL, '7'),
    ('pf-selection-field-8', 'pf-selection-field', 'ref', 'REF_ID', 'entity', NULL, 'id', '8'),
    ('pf-image-1', 'pf-image', 'id', 'ID', 'id', NULL, NULL, '1'),
    ('pf-image-2', 'pf-image', 'revision', 'REVISION', 'integer', NULL, NULL, '2'),
    ('pf-image-3', 'pf-image', 'createUser', 'CREATE_USER', 'string-m', NULL, NULL, '3'),
    ('pf-image-4', 'pf-image', 'createdOn', 'CREATED_ON', 'timestamp', NULL, NULL, '4'),
    ('pf-image-5', 'pf-image', 'original', 'ORIGINAL_ID', 'entity', 'Attachment', 'id', '5'),
    ('pf-image-6', 'pf-image', 'propFormat', 'PROP_FORMAT_ID', 'entity', 'Attachment', 'id', '6'),
    ('pf-image-7', 'pf-image', 'withMarkUp', 'WITH_MARK_UP_ID', 'entity', 'Attachment', 'id', '7'),
    ('pf-attachment-1', 'pf-attachment', 'id', 'ID', 'id', NULL, NULL, '1'),
    ('pf-attachment-2', 'pf-attachment', 'revision', 'REVISION', 'integer', NULL, NULL, '2'),
    ('pf-attachment-3', 'pf-attachment', 'filePath', 'FILE_PATH', 'string-l', NULL, NULL, '3'),
    ('pf-attachment-4', 'pf-attachment', 'fileName', 'FILE_NAME', 'string-l', NULL, NULL, '4'),
    ('pf-attachment-5', 'pf-attachment', 'fileSize', 'FILE_SIZE', 'integer', NULL, NULL, '5'),
    ('pf-attachment-6', 'pf-attachment', 'thumbnail', 'THUMBNAIL', 'string-l', NULL, NULL, '6'),
    ('pf-attachment-7', 'pf-attachment', 'antiVirius', 'ANTI_VIRIUS', 'string-s', NULL, NULL, '7'),
    ('pf-attachment-8', 'pf-attachment', 'createUser', 'CREATE_USER', 'string-m', NULL, NULL, '8'),
    ('pf-attachment-9', 'pf-attachment', 'createdOn', 'CREATED_ON', 'timestamp', NULL, NULL, '9'),
    ('pf-attachment-10', 'pf-attachment', 'updateUser', 'UPDATE_USER', 'string-m', NULL, NULL, '10'),
    ('pf-attachment-11', 'pf-attachment', 'updatedOn', 'UPDATED_ON', 'timestamp', NULL, NULL, '11'),
    ('pf-attachment-data-1', 'pf-attachment-data', 'fileContent', 'FILE_CONTENT', 'blob', NULL, NULL, '1');
