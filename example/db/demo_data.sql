-- Demo data for build.xml (target demo-data): the platform tables, one label of
-- labels/demo_labels.txt already in domain "demo", and two history definitions of the root
-- domain "/" (Customer with two items, Order with three). Rerunning resets these rows.
RUNSCRIPT FROM 'classpath:cbx_schema.sql';

MERGE INTO CNT_LABEL (ID, ENTITY_VERSION, REVISION, LABEL_ID, TYPE, MODULE_CODE, DOMAIN_ID, LOCALE, LABEL,
    CREATE_USER, UPDATE_USER, REF_NO) KEY (ID) VALUES
    ('demo-label-1', 1, 0, 'lbl.demo.title', 'label', 'demo', 'demo', 'en_US', 'Old title', 'system', 'system',
    'lbl.demo.title');

MERGE INTO CNT_HISTORY_DEF (ID, REVISION, ENTITY_VERSION, DOMAIN_ID, APPLY_ENTITY, GENERATED, CREATE_USER) KEY (ID) VALUES
    ('demo-hd-customer', 0, 1, '/', 'Customer', 1, 'system'),
    ('demo-hd-order', 0, 1, '/', 'Order', 1, 'system');

MERGE INTO CNT_HISTORY_DEF_ITEM (ID, REVISION, ENTITY_VERSION, DOMAIN_ID, PARENT_ID, LINE_NO, FIELD_ID, TRACKING_LEVEL,
    PATH_RENDERER_CLASS, DETAIL_RENDERER_CLASS) KEY (ID) VALUES
    ('demo-hdi-customer-1', 0, 1, '/', 'demo-hd-customer', 0, 'code', 1, 'PathRenderer', 'DetailRenderer'),
    ('demo-hdi-customer-2', 0, 1, '/', 'demo-hd-customer', 1, 'name', 1, 'PathRenderer', 'DetailRenderer'),
    ('demo-hdi-order-1', 0, 1, '/', 'demo-hd-order', 0, 'orderNo', 1, 'PathRenderer', 'DetailRenderer'),
    ('demo-hdi-order-2', 0, 1, '/', 'demo-hd-order', 1, 'customer', 2, 'PathRenderer', 'DetailRenderer'),
    ('demo-hdi-order-3', 0, 1, '/', 'demo-hd-order', 2, 'status', 1, 'PathRenderer', 'SelectionDetailRenderer');
