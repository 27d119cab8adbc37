/*
 * Builds validation profile entities from an XML resource document whose sheets hold profile, rule
 * and field rows, returning them grouped by the validation node's module attribute. For each
 * validation node, the ValidationRule rows are read once into rule templates. Each
 * ValidationProfile row then becomes a profile entity. For every template, the sheet named by the
 * rule's type is searched for field rows carrying that profile's sheet id, and a clone of the rule
 * holding the resulting fields and their parameters is attached to the profile. Sheet-data
 * problems are reported to the MsgCollector with the row position, while a DataException is only
 * logged and drops the row.
 */
package com.core.cbx.generator.helper;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.common.util.XmlUtil;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.generator.ErrorMsg;
import com.core.cbx.generator.Position;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.validation.validator.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.util.CollectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * util class for validation profile setting.
 */
public final class ValidationProfileParser {

    /**
     * position.
     */
    private static final String ATTR_POSITION = "position";

    /**
     * module.
     */
    private static final String KEY_MODULE = "module";

    /**
     * type.
     */
    private static final String KEY_TYPE = "type";

    /**
     * entityName.
     */
    private static final String KEY_ENTITY_NAME = "entityName";

    /**
     * className.
     */
    private static final String KEY_CLASS_NAME = "className";

    /**
     * entityVer.
     */
    private static final String KEY_ENTITY_VER = "entityVer";

    /**
     * prefix of field path.
     */
    private static final String PREFIX_FIELD_PATH = "entity";

    /**
     * logger.
     */
    private static final CNTLogger LOGGER = LogFactory
            .getLogger(ValidationProfileParser.class);
    /**
     * fields whose names would be excluded.
     */
    private static final Set<String> ATTRIBUTE_NAMES = new HashSet<String>(
            Arrays.asList("entityName", "fieldId", "condition",
                    "conditionType", "enabled", "fieldPath"));

    /**
     * Only static methods exist here, so the private constructor keeps the class from being
     * instantiated.
     */
    private ValidationProfileParser() {
    }

    /**
     * parse validation profiles data.
     * 
     * @param resources
     *            the resources
     * @param messageCollector
     *            message collector
     * @param context
     *            context parameter
     * @return validation profile entities
     */
    public static Map<String, List<DynamicEntity>> parseValidationProfiles(
        Document resources,
        MsgCollector messageCollector, Map<String, Object> context) {

        // A TreeMap keeps modules in natural key order, and a module attribute that appears twice
        // replaces the earlier module's list.
        Map<String, List<DynamicEntity>> results = new TreeMap<String, List<DynamicEntity>>();
        // The domain id is read once and stamped on every created entity; it also scopes every
        // condition lookup.
        String domainId = EntityHelper.getDomainId(resources);
        NodeList validationNodes = XPathUtil.findNodeList(resources,
                "/resource/validation");
        for (int i = 0; i < validationNodes.getLength(); i++) {

            Node validationNode = validationNodes.item(i);
            // The module attribute text becomes the result key for the list built from this
            // validation node.
            String module = XmlUtil.getTextChildNodesValue(validationNode
                    .getAttributes().getNamedItem(KEY_MODULE));
            List<DynamicEntity> entities = parseValidationProfilesForModule(
                    domainId, module, validationNode, messageCollector, context);
            results.put(module, entities);

        }
        return results;
    }

    /**
     * parse validation profiles of one module.
     * 
     * @param domainId
     *            domain id
     * @param module validation module
     * @param validationNode validation node
     * @param messageCollector message collector
     * @param context context parameter
     * @return validation profile entity list
     */
    private static List<DynamicEntity> parseValidationProfilesForModule(
            String domainId, String module, Node validationNode,
            MsgCollector messageCollector, Map<String, Object> context) {

        // Only profiles whose entity definition exists and whose creation raised no DataException
        // are collected.
        List<DynamicEntity> results = new ArrayList<DynamicEntity>();

        // get validation profiles from sheet ValidationProfile
        NodeList profileNodes = XPathUtil.findNodeList(validationNode,
                "sheet[@id='ValidationProfile']"
                        + "/ValidationProfile/elements/element");

        // get cached all the distinct rule,get an array first, for we will re-use it
        List<DynamicEntity> distinctRuleEntities = getDistinctValidationRule(domainId,
                module, validationNode, messageCollector, context);

        // Rule templates are built before this loop so each profile row can reuse the same list
        // instead of re-reading the rule sheet.
        for (int i = 0; i < profileNodes.getLength(); i++) {

            Node profileNode = profileNodes.item(i);

            String position = ((Element) profileNode).getAttribute(ATTR_POSITION);
            // StringUtils.split drops empty tokens, so "a,,b" yields two parts. Every error report
            // indexes pos[0..2], so each reported row's position must hold at least three
            // non-empty comma-separated parts.
            String[] pos = StringUtils.split(position, ",");

            String entityName = XmlUtil.getChildElementValue((Element) profileNode,
                    KEY_ENTITY_NAME);

            String entityVer = XmlUtil.getChildElementValue((Element) profileNode,
                    KEY_ENTITY_VER);

            // This sheet id, not the generated UUID, is what field rows reference through their
            // profileId attribute.
            String profileId = XmlUtil.getChildElementValue((Element) profileNode,
                    "id");
            try {
                // NumberUtils.toInt returns -1 for a blank or non-numeric version, so for example
                // "x" or "" asks for version -1 of the entity.
                if (!isEntityExists(entityName, NumberUtils.toInt(entityVer, -1))) {
                    // An unknown entity is reported and the row is skipped, so no profile is
                    // produced for it.
                    messageCollector.error(new ErrorMsg(new Position(pos[0],
                            pos[1], pos[2]), "Not found entity definition ["
                                    + entityName + "." + entityVer + "]."));
                } else {

                    // The profile gets a fresh UUID as its id. Later, cloned rules store that id
                    // as their profileId.
                    DynamicEntity validationProfile = DynamicEntityModel
                            .createDynamicEntity("ValidationProfile");

                    // set id
                    validationProfile.put("id", UUIDGenerator.getUUID());
                    // set domain id
                    validationProfile.put("domainId", domainId);
                    // set profile name
                    validationProfile.put("profileName",
                            XmlUtil.getChildElementValue((Element) profileNode,
                                    "profileName"));
                    // set entity name
                    validationProfile.put("refEntityName", entityName);
                    // set entity ver
                    validationProfile.put("refEntityVersion", entityVer);
                    // set condition reference
                    String conditionName = XmlUtil.getChildElementValue((Element) profileNode,
                            "condition");
                    DynamicEntity condition = null;
                    if (StringUtils.isNotBlank(conditionName)) {
                        // A condition is looked up by name within the domain. When it is not
                        // found, the error is reported but the profile is still built with a null
                        // condition.
                        condition = getConditionByName(conditionName, domainId);
                        if (condition == null) {
                            messageCollector.error(new ErrorMsg(new Position(
                                    pos[0], pos[1], pos[2]),
                                    "Not found condition [" + conditionName
                                            + "] in domain [" + domainId + "]"));
                        }
                    }
                    // A null is stored when no condition name was given or the lookup failed.
                    validationProfile.put("condition", condition);
                    // set max error
                    String maxError = XmlUtil.getChildElementValue((Element) profileNode,
                            "maxError");
                    // A blank maxError is stored as the string "0". Otherwise the text is stored
                    // as read, without a numeric check.
                    validationProfile.put("maxError",
                            StringUtils.defaultIfBlank(maxError, "0"));
                    //set consoliate error
                    String consolidateError = XmlUtil.getChildElementValue((Element) profileNode,
                            "consolidateError");
                    // BooleanUtils.toBoolean is true only for "true", "on" or "yes" (any case), so
                    // a missing element gives false.
                    validationProfile.put("consolidateError",
                            BooleanUtils.toBoolean(consolidateError));

                    // set priority
                    String priority = XmlUtil.getChildElementValue((Element) profileNode,
                            "priority");
                    // Priority follows the same rule as maxError: blank becomes "0", and other
                    // text is kept unchanged.
                    validationProfile.put("priority",
                            StringUtils.defaultIfBlank(priority, "0"));
                    // set enabled
                    String enabled = XmlUtil.getChildElementValue((Element) profileNode,
                            "enabled");
                    // A missing enabled element disables the profile, because toBoolean returns
                    // false for null.
                    validationProfile.put("enabled",
                            BooleanUtils.toBoolean(enabled));
                    // set app-action
                    validationProfile.put("action",
                            XmlUtil.getChildElementValue((Element) profileNode,
                                    "action"));

                    // set ignore custom field
                    String ignoreCustomField = XmlUtil.getChildElementValue((Element) profileNode,
                            "ignoreCustomField");
                    // Like the other flags, the ignoreCustomField value is parsed with toBoolean,
                    // so absent text means false.
                    validationProfile.put("ignoreCustomField",
                            BooleanUtils.toBoolean(ignoreCustomField));

                    // collect the validation fields
                    // meanwhile set the validation rule of profile
                    // in processValidationFields method:
                    for (DynamicEntity ruleEntity : distinctRuleEntities) {
                        // Each template is offered to this profile, but a rule is attached only if
                        // its type's sheet has field rows for this profileId.
                        processValidationFields(domainId, validationProfile,
                                ruleEntity, profileId, validationNode,
                                messageCollector, context);
                    }

                    // The profile is added even when some rules or fields were rejected and
                    // reported along the way.
                    results.add(validationProfile);
                }
            } catch (DataException e) {
                // A DataException from any lookup or entity creation drops only this profile. It
                // is logged, not sent to the message collector.
                LOGGER.error("000001",
                        "create validationProfile entity occurs data Exception",
                        e);
            }
        }
        return results;
    }

    /**
     * gets the distinct validation rules.
     * 
     * @param domainId
     *            domain id
     * @param module
     *            validation module
     * @param validationNode
     *            document
     * @param messageCollector
     *            message collector
     * @param context
     *            context parameter
     * @return a list contains the validation rules found in the specified
     *         validation node
     */
    private static List<DynamicEntity> getDistinctValidationRule(
            String domainId, String module,
            Node validationNode, MsgCollector messageCollector,
            Map<String, Object> context) {

        // Rules whose class name is invalid are left out, so profiles never receive them.
        List<DynamicEntity> results = new ArrayList<DynamicEntity>();

        NodeList ruleNodes = XPathUtil
                .findNodeList(validationNode,
                        "sheet[@id='ValidationRule']"
                                + "/ValidationRule/elements/element");
        // Each rule row becomes a template carrying a UUID, a type, a validator class name, a
        // condition and an enabled flag. It has no domain or profile yet.
        for (int i = 0; i < ruleNodes.getLength(); i++) {

            Node ruleNode = ruleNodes.item(i);

            String position = ((Element) ruleNode).getAttribute(ATTR_POSITION);
            // The position must hold at least three comma-separated parts because the error
            // reports below use pos[0..2].
            String[] pos = StringUtils.split(position, ",");

            String className = XmlUtil.getChildElementValue((Element) ruleNode,
                    KEY_CLASS_NAME);

            try {
                // The class must be loadable here and assignable to Validator. If not, the row is
                // reported and skipped.
                if (!isClassNameValid(className)) {
                    messageCollector.error(new ErrorMsg(new Position(pos[0],
                            pos[1], pos[2]), "the class name [" + className
                                    + "] is invalid."));
                } else {
                    // The template's id is replaced on every clone made for a profile, so this id
                    // is never attached to a profile itself.
                    DynamicEntity validationRule = DynamicEntityModel
                            .createDynamicEntity("ValidationRule");

                    // set id
                    validationRule.put("id", UUIDGenerator.getUUID());
                    // set rule type
                    validationRule.put("ruleType",
                            XmlUtil.getChildElementValue((Element) ruleNode,
                                    KEY_TYPE));
                    // set rule class name
                    validationRule.put("validatorClassName", className);

                    // set condition reference
                    String conditionName = XmlUtil.getChildElementValue((Element) ruleNode,
                            "condition");
                    DynamicEntity condition = null;
                    if (StringUtils.isNotBlank(conditionName)) {
                        // A missing condition is reported, but the rule is still kept with a null
                        // condition.
                        condition = getConditionByName(conditionName, domainId);
                        if (condition == null) {
                            messageCollector.error(new ErrorMsg(new Position(
                                    pos[0], pos[1], pos[2]),
                                    "Not found condition [" + conditionName
                                            + "] " + "in domain [" + domainId
                                            + "]."));
                        }
                    }
                    // This condition travels into every clone, because processValidationFields
                    // copies the template.
                    validationRule.put("condition", condition);

                    // set enabled
                    String enabled = XmlUtil.getChildElementValue((Element) ruleNode,
                            "enabled");
                    // A blank or unrecognised enabled value leaves the rule disabled.
                    validationRule.put("enabled",
                            BooleanUtils.toBoolean(enabled));

                    // add to result list
                    results.add(validationRule);
                }
            } catch (DataException e) {
                // A DataException drops only this rule from the template list and is logged rather
                // than reported.
                LOGGER.error("000001",
                        "create validationRule entity occurs data Exception",
                        e);
            }
        }
        // The template list is returned in sheet row order, and profiles are processed against it
        // in that same order.
        return results;
    }

    /**
     * process validation filed.
     * @param domainId
     *            domain id
     * @param validationProfile
     *            validation profile
     * @param ruleEntity
     *            rule entity
     * @param profileId
     *            profile id.
     * @param validationNode
     *            document
     * @param messageCollector
     *            message collector
     * @param context
     *            context parameter
     */
    private static void processValidationFields(
            String domainId, DynamicEntity validationProfile, DynamicEntity ruleEntity,
            String profileId, Node validationNode,
            MsgCollector messageCollector, Map<String, Object> context) {

        // The rule type doubles as the id of the sheet that holds this rule's field rows.
        String ruleType = ruleEntity.getString("ruleType");
    
        //note, only if the [PR] validation profile element is equal to 
        // [PV] validation field's profileId, we could get result from the query.
        NodeList fieldNodes = XPathUtil.findNodeList(
                validationNode, "sheet[@id='" + ruleType
                        + "']/ValidationField[@profileId='" + profileId
                        + "']/elements/element");

        // With no matching field rows, this profile gets no copy of the rule and its
        // validationRules stay unchanged.
        if (fieldNodes == null || fieldNodes.getLength()== 0) {
            //in case there is no data under the given condition,so we will not 
            //return a empty collection.
            return;
        }

        //set distinct-validator to set of validation profile
        DynamicEntity cloneRuleEntity = ruleEntity.clone();

        // Templates are shared by every profile of the module. Each profile therefore gets a clone
        // with its own id, the domain id and this profile's id, so fields and profiles never point
        // at a shared rule.
        cloneRuleEntity.put("id", UUIDGenerator.getUUID());
        cloneRuleEntity.put("domainId", domainId);
        //set profile id
        cloneRuleEntity.put("profileId", validationProfile.getId());

        // When the profile has no rule collection yet, a new list is created. The first attached
        // rule starts a one-element list, and later rules append to it.
        Collection<DynamicEntity>  rules = validationProfile.getEntityCollection("validationRules");
        if (CollectionUtils.isEmpty(rules)) {
            rules = new ArrayList<DynamicEntity>();
        }
        rules.add(cloneRuleEntity);
        // Storing the collection back is needed when it was newly created, since the new list is
        // otherwise unknown to the profile.
        validationProfile.put("validationRules", rules);

        List<DynamicEntity> validationFields = new ArrayList<DynamicEntity>();
        // The list is attached before it is filled. Fields added below reach the rule through this
        // same reference.
        cloneRuleEntity.put("validationFields", validationFields);
        
        for (int i = 0; i < fieldNodes.getLength(); i++) {

            Node fieldNode = fieldNodes.item(i);

            String position = ((Element) fieldNode).getAttribute(ATTR_POSITION);
            // The position must hold at least three comma-separated parts for the error reports
            // below.
            String[] pos = StringUtils.split(position, ",");

            String entityName = XmlUtil.getChildElementValue((Element) fieldNode,
                    KEY_ENTITY_NAME);
            String field = XmlUtil.getChildElementValue((Element) fieldNode,
                        "fieldId");
            // A fieldPath given in the row is used as is. A blank one is derived further down.
            String fieldPath = XmlUtil.getChildElementValue((Element) fieldNode,
                    "fieldPath");
            try {
                // The field is checked against the latest version of its entity, not the version
                // the profile names.
                if (!isFieldExists(entityName, field)) {
                    // A missing field is reported and the row is skipped.
                    messageCollector.error(new ErrorMsg(new Position(pos[0],
                            pos[1], pos[2]),
                            "Not found entity field definition " + entityName
                                    + "." + field + "."));
                } else {
                    DynamicEntity validationField = DynamicEntityModel
                            .createDynamicEntity("ValidationField");

                    // set id
                    validationField.put("id", UUIDGenerator.getUUID());
                    // set domain id
                    validationField.put("domainId", domainId);
                    // set line no
                    validationField.put("lineNo",
                            XmlUtil.getChildElementValue((Element) fieldNode,
                                    "lineNo"));
                    // set rule id
                    validationField.put("validationRuleId", cloneRuleEntity.getId());
                    // set entity name
                    validationField.put("refEntityName", entityName);
                    // set filed id
                    validationField.put("fieldId", field);
                    // set condition type
                    validationField.put("conditionType",
                            XmlUtil.getChildElementValue((Element) fieldNode,
                                    "conditionType"));

                   

                    // The entity name is trimmed before the latest-definition lookup. The earlier
                    // existence check used the untrimmed name.
                    String refEntityName = validationField.getString("refEntityName").trim();
                    EntityDefinition entityDef = EntityDefManager
                                    .getLatestEntityDefinition(refEntityName);
                    // An entity with no latest definition is only logged at info level. The row is
                    // skipped without a collector error.
                    if (entityDef == null) {
                        LOGGER.info("can't not found the entity definition by refEntityName: " + refEntityName);
                        continue;
                    }                   
                    String fieldId = validationField.getString("fieldId");
                    FieldDefinition fieldDef = entityDef.getFieldDefinition(fieldId);
                    // Likewise, a field missing from that definition is skipped with only an info
                    // log.
                    if (fieldDef == null) {
                        LOGGER.info("can't not found the field definition by fieldId: " + fieldId);
                        continue;
                    }
                    // without a given field path, derive it from the field definition
                    // relative to the profile entity
                    if (StringUtils.isEmpty(fieldPath)) {
                        // The definition's field path is made relative to the profile's entity.
                        // For a child entity the result may be null when no known path prefix
                        // matches.
                        fieldPath = fieldDef.getFieldPath();
                        String profileEntityName = validationProfile.getString("refEntityName").trim();
                        fieldPath = getRelativeFieldPath(fieldPath, profileEntityName);
                    }
                    // An explicit or derived path is stored, and it may be null when derivation
                    // found no match.
                    validationField.put("fieldPath", fieldPath);
                    
                    // set condition reference
                    String conditionName = XmlUtil.getChildElementValue((Element) fieldNode,
                                    "condition");
                    DynamicEntity condition = null;
                    if (StringUtils.isNotBlank(conditionName)) {
                        // The condition is looked up in the domain. A missing one is reported but
                        // the field keeps a null condition.
                        condition = getConditionByName(conditionName, domainId);
                        if (condition == null) {
                            messageCollector.error(new ErrorMsg(new Position(
                                    pos[0], pos[1], pos[2]),
                                    "the condition [" + conditionName
                                            + "] is not exists in db!"));
                        }
                    }
                    validationField.put("condition", condition);
                    

                    // set enabled
                    String enabled = XmlUtil.getChildElementValue(
                                    (Element) fieldNode, "enabled");
                    // Blank or unrecognised enabled text yields a disabled field.
                    validationField.put("enabled",
                                    BooleanUtils.toBoolean(enabled));
                  
                    // collect parameter data
                    processValidationFieldParameters(domainId,
                            validationField, fieldNode);

                    // The field joins the list already attached to the cloned rule, so it appears
                    // in that rule directly.
                    validationFields.add(validationField);
                   
                }
            } catch (DataException e) {
                // A DataException drops this field only, and the error is logged.
                LOGGER.error("000001",
                        "create validationField entity occurs data Exception",
                        e);
            }
        }

        // Results are carried by the mutated profile and its cloned rule, so nothing is returned.
        return;
    }

 
    /**
     * process field parameters
     * @param domainId
     *            domainId
     * @param validationField
     *            validationField
     * @param fieldNode
     *            fieldNode
     */
    private static void processValidationFieldParameters(String domainId,
            DynamicEntity validationField,
            Node fieldNode) {

        // Every child node is visited, including text nodes between elements, and each is filtered
        // by name and value below.
        NodeList nodes = fieldNode.getChildNodes();
        List<DynamicEntity> params = new ArrayList<DynamicEntity>();
        // The parameter list is attached first and is kept even when it ends up empty.
        validationField.put("fieldParameters", params);
        for (int i = 0; i < nodes.getLength(); i++) {

            Node node = nodes.item(i);
            String nodeName = node.getNodeName();

            // Names listed in ATTRIBUTE_NAMES are skipped, while any other child name, lineNo
            // included, becomes a parameter key.
            if (ATTRIBUTE_NAMES.contains(nodeName)) {
                continue;
            }

            // The value is read by element name. For example, a child <minLength>5</minLength>
            // yields paramKey "minLength" and paramValue "5".
            String nodeValue = XmlUtil.getChildElementValue(
                    (Element) fieldNode, nodeName);
            // Blank values produce no parameter entity.
            if (StringUtils.isBlank(nodeValue)) {
                continue;
            }

            try {
                DynamicEntity validationFieldParam = DynamicEntityModel
                        .createDynamicEntity("ValidationFieldParam");
                validationFieldParam.put("id", UUIDGenerator.getUUID());
                validationFieldParam.put("domainId", domainId);
                // The field already holds its UUID id here, so each parameter points back to it.
                validationFieldParam.put("validationFieldId",
                        validationField.getId());
                validationFieldParam.put("paramKey", nodeName);
                validationFieldParam.put("paramValue", nodeValue);
                params.add(validationFieldParam);
            } catch (DataException e) {
                // A DataException drops this parameter only, and the remaining children are still
                // processed.
                LOGGER.error("000001",
                        "create validationFieldParam entity occurs data "
                                + "Exception", e);
            }
        }
    }

    /**
     * check whether the entity exists or not.
     * 
     * @param entityName
     *            entity name
     * @param entityVer
     *            entity version
     * @return true if exist
     * @throws DataException
     *             DataException
     */
    private static boolean isEntityExists(String entityName, Integer entityVer)
            throws DataException {
        // The entity exists only when a definition with exactly this name and version is found.
        return EntityDefManager.getEntityDefinition(entityName, entityVer)
                != null;
    }

    /**
     * check whether the fields exist.
     * @param entityName
     *            entityName
     * @param fieldId
     *            fieldId
     * @return true if exists
     * @throws DataException
     *             DataException
     */
    private static boolean isFieldExists(String entityName, String fieldId)
            throws DataException {

        // The latest version is used, so a field present only in older versions counts as missing.
        Integer entityVer = EntityDefManager.getLatestEntityVersion(entityName);
        // The field exists only when that latest definition returns a non-null field definition
        // for this id.
        return EntityDefManager.getFieldDefinition(entityName, entityVer,
                fieldId) != null;
    }


    /**
     * find the condition by name within the domain.
     * @param conditionName
     *            name
     * @param domainId
     *            domainId
     * @return the matching condition entity.
     * @throws DataException
     *             DataException
     */
    private static DynamicEntity getConditionByName(String conditionName,
            String domainId) throws DataException {

        // A condition must match both its name and the domain, so a name that exists in another
        // domain is not found here.
        Criterion criterion = new Criterion("Condition");
        criterion.addRestriction(Restriction.eq("name", conditionName));
        criterion.addRestriction(Restriction.eq("domainId", domainId));
        // The caller treats a null result as "condition not found".
        return DynamicEntityModel.findUniqueBy(criterion, false);
    }

    /**
     * validate if class is instanceof Validator.
     * @param className
     *            className
     * @return true if instance of Validator
     */
    private static boolean isClassNameValid(final String className) {

        try {
            // Class.forName loads and initialises the class. A class that loads but does not
            // implement Validator returns false without logging.
            if (Validator.class.isAssignableFrom(Class.forName(className))) {
                return true;
            }
            return false;
        } catch (ClassNotFoundException e) {
            // An unknown class is logged and reported as invalid, so the caller skips the rule
            // row.
            LOGGER.error("isClassNameValid", "the class name [" + className
                    + "] is invalid", e);
            return false;
        }
    }
    

    
    /**
     * get relative field path.
     * @param fieldPath input field path
     * @param entityName entity name.
     * @return relative field path.
     * @throws DataException
     *             DataException
     */
    private static String getRelativeFieldPath(String fieldPath,
            String entityName) throws DataException {

        // For a main entity the definition's field path is already relative to it and is returned
        // unchanged.
        if (EntityDefManager.isMainEntity(entityName)) {
            return fieldPath;
        } else {
            // The path stays null if no candidate prefix matches, and that null becomes the stored
            // fieldPath.
            String relativePath = null;
            List<String> fieldPaths = EntityDefManager
                    .getFieldPathByEntityName(entityName);
            // Candidate prefixes are tried in the order returned, and the first one leaving a
            // non-empty remainder wins. For example, fieldPath "a.b.c" with prefixes ["x", "a.b"]
            // gives "" for "x", then ".c" for "a.b".
            for (String separator : fieldPaths) {
                relativePath = StringUtils.substringAfter(fieldPath, separator);
                if (StringUtils.isNotEmpty(relativePath)) {
                    // The remainder is prefixed with "entity", so the example above yields
                    // "entity.c".
                    relativePath = PREFIX_FIELD_PATH + relativePath;
                    break;
                }
            }
            return relativePath;
        }
    }

}
