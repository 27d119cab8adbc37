/*
 * Builds one XML Schema (XSD) text per module from a list of entity definitions and returns them
 * keyed by module name and version. The constructor groups the definitions by module and records
 * every known entity name, plus Image and Attachment. generateEntitySchema then reuses one shared
 * DOM document for all modules. For each module it replaces the document root, appends one
 * xs:element per entity through genEntitySchema and its field builders, and serializes the
 * document before moving to the next module. Whether a lookup field becomes a ref to a declared
 * element or a loose xs:anyType element depends on whether its target name is in entityNameList.
 */
package com.core.cbx.generator.helper;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.integration.xml.EntityMarshaler;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps mutable DOM state across calls, so one instance must not generate schemas from several
 * threads at once.
 */
public class EntitySchemaHelper {
	private static final String ELEMENT_TAG_NAME = "xs:element";
	private static final String SCHEMA_TAG_NAME = "xs:schema";
	private static final String COMPLEX_TAG_NAME = "xs:complexType";
	private static final String SEQUENCE_TAG_NAME = "xs:sequence";
	private static final String ALL_TAG_NAME = "xs:all";
	private static final String ATTRIBUTE_TAG_NAME = "xs:attribute";
	private static final String SIMPLE_TYPE_TAG_NAME = "xs:simpleType";
	private static final String RESTRICTION_TAG_NAME = "xs:restriction";
	private static final String MININCLUSIVE_TAG_NAME = "xs:minInclusive";
	private static final String MINOCCURS_TAG_NAME = "minOccurs";
	private static final String BOOLEAN_TYPE = "xs:boolean";
	private static final String STRING_TYPE = "xs:string";
	private static final String DATE_TYPE = "xs:date";
	private static final String DATETIME_TYPE = "xs:dateTime";
	private static final String LONG_TYPE = "xs:long";
	private static final String DECIMAL_TYPE = "xs:decimal";
	private static final String ANY_TYPE = "xs:anyType";
	private static final String ELEMENT_ATTR_NAME = "name";
	private static final String ELEMENT_ATTR_BASE = "base";
	private static final String ELEMENT_ATTR_VALUE = "value";
	private static final String ELEMENT_ATTR_TYPE = "type";
	private static final String ENTITY_VERSION = "entityVersion";
	private static final String SIMPLE_CONTENT_TAG_NAME = "xs:simpleContent";
	private static final String EXTENSION_TAG_NAME = "xs:extension";
	private static final String ATT_MAXOCCURS = "maxOccurs";
	private static final String ATT_REF = "ref";
	private static final String ENTITY_NAME_IMAGE = "Image";
	private static final String ENTITY_NAME_ATTACHMENT = "Attachment";
	private static final String IMPORT_TAG_NAME = "xs:import";
	private static final String ELEMENT_ATTR_NAMESPACE = "namespace";
	private static final String ELEMENT_ATTR_SCHEMA_LOCATION = "schemaLocation";
	private static final String CBX_APPENDIX = "cbx:Appendix";
	private static final String MINOCCURS_ZERO = "0";
	private static final String MAXOCCURS_UNBOUNDED = "unbounded";
	private static final String ATTR_VALUE_FILE_CONTENT = "fileContent";
	/**
	 * Module name to that module's definitions, in input order; a null module is a valid HashMap
	 * key and forms its own group.
	 */
	private final Map<String, List<EntityDefinition>> entityMap;
	/**
	 * The single document every element is created in. Its root is swapped per module, so it only
	 * ever holds the schema being built.
	 */
	private final Document doc;
	/**
	 * Names that get emitted as ref="Name" instead of an anyType element. Duplicates are harmless
	 * because only contains() is used.
	 */
	private final List<String> entityNameList;

	/**
	 * An empty input list yields an empty entityMap, so generateEntitySchema then returns an empty
	 * map.
	 */
	public EntitySchemaHelper(List<EntityDefinition> entityDefinitions) {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.newDocument();
			entityMap = new HashMap<>();
			entityNameList = new ArrayList<>();
			// Every definition's name is recorded globally, so a lookup to an entity of another
			// module is still emitted as a ref.
			for (EntityDefinition entityDef : entityDefinitions) {
				entityNameList.add(entityDef.getEntityName());
				List<EntityDefinition> entitiesOfModule = entityMap.get(entityDef.getModule());
				if (entityMap.get(entityDef.getModule()) == null) {
					entitiesOfModule = new ArrayList<>();
				}
				entitiesOfModule.add(entityDef);
				entityMap.put(entityDef.getModule(), entitiesOfModule);
			}
			// Image and Attachment are added so lookups to them become refs even when no input
			// definition declares them; generateEntitySchema appends their elements per module.
			entityNameList.add(ENTITY_NAME_IMAGE);
			entityNameList.add(ENTITY_NAME_ATTACHMENT);
		} catch (ParserConfigurationException e) {
			throw new GenerationException("Can't not get instance of Document Builder.", e);
		}
	}

	/**
	 * Returns one entry per module key. Iteration follows HashMap order, so the order of
	 * processing modules is unspecified. Throws DataException from the definition-manager lookups.
	 */
	public Map<String, String> generateEntitySchema() throws DataException {
		Map<String, String> xsdSchema = new HashMap<>();

		for (String module : entityMap.keySet()) {
			// Stays 0 when the module has no definition of type "main", giving a key such as
			// "sales_0".
			int version = 0;
			Element rootElement = genElementAndSetAttrs(SCHEMA_TAG_NAME, "xmlns:xs", XMLConstants.W3C_XML_SCHEMA_NS_URI, "elementFormDefault", "qualified",
					"attributeFormDefault", "unqualified", "xmlns:cbx", "http://www.vendor.example/cbx");
			// a document holds a single root, so drop the schema of the previous module
			if (doc.getDocumentElement() != null) {
				doc.removeChild(doc.getDocumentElement());
			}
			doc.appendChild(rootElement);

			// The cbx namespace declared on the root is brought in from cbx.xsd, which lets the
			// cbx:Appendix refs added to main entities resolve.
			Element importEle = genElementAndSetAttrs(IMPORT_TAG_NAME, ELEMENT_ATTR_NAMESPACE, "http://www.vendor.example/cbx",
					ELEMENT_ATTR_SCHEMA_LOCATION, "cbx.xsd");
			rootElement.appendChild(importEle);

			// Collects only this module's entity names, so Image or Attachment defined by the
			// module itself are not added a second time.
			List<String> moduleEntityNames = new ArrayList<>();
			for (EntityDefinition entityDef : entityMap.get(module)) {
				moduleEntityNames.add(entityDef.getEntityName());
				rootElement.appendChild(genEntitySchema(entityDef, rootElement));
				// If several main definitions exist, the last one in list order sets the version;
				// for example main entities with versions 2 then 5 give "_5".
				if (StringUtils.equals(entityDef.getType(), "main")) {
					version = entityDef.getEntityVersion();
				}
			}

			// Image and Attachment are added to every module's schema that does not define them
			// itself. Lookups to them are emitted as refs because the constructor adds both names
			// to entityNameList. When the latest definition is missing, no element is added, and
			// those refs then point to an undeclared element.
			EntityDefinition image = EntityDefManager.getLatestEntityDefinition(ENTITY_NAME_IMAGE);
			if (image != null && !moduleEntityNames.contains(ENTITY_NAME_IMAGE)) {
				rootElement.appendChild(genEntitySchema(image, rootElement));
			}

			EntityDefinition attachment = EntityDefManager.getLatestEntityDefinition(ENTITY_NAME_ATTACHMENT);
			if (attachment != null && !moduleEntityNames.contains(ENTITY_NAME_ATTACHMENT)) {
				rootElement.appendChild(genEntitySchema(attachment, rootElement));
			}

			// Must run before the next iteration replaces the root, because genDocString
			// serializes whatever root the shared document holds at that moment.
			xsdSchema.put(module + "_" + version, genDocString());
		}
		return xsdSchema;
	}

	/**
	 * Produces <xs:element
	 * name=Entity><xs:complexType><xs:all>fields</xs:all>attributes</xs:complexType>. Each field
	 * takes the first matching branch: collection, selection, entity lookup, codelist, then simple
	 * type.
	 */
	private Element genEntitySchema(EntityDefinition entityDef, Element rootElement) {
		Element entityElement = genElementAndSetAttrs(ELEMENT_TAG_NAME, ELEMENT_ATTR_NAME, entityDef.getEntityName());
		Element complexElement = doc.createElement(COMPLEX_TAG_NAME);
		entityElement.appendChild(complexElement);
		// xs:all lets field elements appear in any order in an instance, but each at most once;
		// repeated values are wrapped in a nested unbounded sequence instead.
		Element seqElement = doc.createElement(ALL_TAG_NAME);
		complexElement.appendChild(seqElement);
		Element ele = null;
		for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
			String fieldId = fieldDef.getFieldId();
			String fieldType = fieldDef.getFieldType();
			// The collection check comes first, so a collection field never reaches the lookup or
			// simple-type branches.
			if (EntityDefModel.isCollectionFieldType(fieldType)) {
				ele = createCollectionElement(fieldDef);
			} else if (EntityDefModel.isSelectionFieldType(fieldType)) {
				ele = genElementAndSetAttrs(ELEMENT_TAG_NAME, ELEMENT_ATTR_NAME, fieldId, ELEMENT_ATTR_TYPE, ANY_TYPE,
						MINOCCURS_TAG_NAME, MINOCCURS_ZERO);
			} else if (EntityDefModel.isEntityType(fieldType)) {

				String lookupEntity = fieldDef.getEntityLookup();
				// HclNode is tested before the empty and known-name checks, so it always gets the
				// text-plus-name-attribute shape.
				if (StringUtils.equals("HclNode", lookupEntity)) {
					ele = createHCLElement(fieldDef);
				} else if (StringUtils.isEmpty(lookupEntity)) {
					ele = genElementAndSetAttrs(ELEMENT_TAG_NAME, ELEMENT_ATTR_NAME, fieldId, ELEMENT_ATTR_TYPE, ANY_TYPE);
				} else if (entityNameList.contains(lookupEntity)) {
					ele = createInternalLookupElement(fieldDef);
				} else {
					ele = createExternalLookupElement(fieldDef);
				}

			} else if (EntityDefModel.isCodelistDataType(fieldDef.getDataType())) {
				ele = genElementAndSetAttrs(ELEMENT_TAG_NAME, ELEMENT_ATTR_NAME, fieldId, ELEMENT_ATTR_TYPE, ANY_TYPE,
						MINOCCURS_TAG_NAME, MINOCCURS_ZERO);
			} else {
				// Plain fields whose id is in EntityMarshaler.IDENTIFIER_FIELDS get no element
				// here.
				if (!EntityMarshaler.IDENTIFIER_FIELDS.contains(fieldDef.getFieldId())) {
					ele = genSimpleField(fieldDef);
				}
			}

			if (ele != null) {
				seqElement.appendChild(ele);
			}
		}

		// Attachment gets an extra optional fileContent element after its declared fields.
		if (StringUtils.equals(entityDef.getEntityName(), ENTITY_NAME_ATTACHMENT)) {
			Element e = genElementAndSetAttrs(ELEMENT_TAG_NAME, ELEMENT_ATTR_NAME, ATTR_VALUE_FILE_CONTENT, ELEMENT_ATTR_TYPE, ANY_TYPE,
					MINOCCURS_TAG_NAME, MINOCCURS_ZERO);
			seqElement.appendChild(e);
		}

		// The ref uses the cbx prefix, so it depends on the xmlns:cbx declaration and the import
		// on the module root.
		if (EntityDefManager.isMainEntity(entityDef.getEntityName())) {
			Element e = genElementAndSetAttrs(ELEMENT_TAG_NAME, ATT_REF, CBX_APPENDIX, MINOCCURS_TAG_NAME, MINOCCURS_ZERO);
			seqElement.appendChild(e);
		}
		// Attributes are added after the xs:all child because XSD requires a complexType's
		// attribute declarations to follow its model group.
		genEntityAttr(complexElement);
		return entityElement;
	}

	/**
	 * Adds entityVersion (required) and optional id, added, deleted, modified and refNo attributes
	 * to every entity type.
	 */
	private void genEntityAttr(Element complexElement) {
		Element entityVersion = genElementAndSetAttrs(ATTRIBUTE_TAG_NAME, ELEMENT_ATTR_NAME, ENTITY_VERSION, "use", "required");
		Element idEle = genElementAndSetAttrs(ATTRIBUTE_TAG_NAME, ELEMENT_ATTR_TYPE, STRING_TYPE, ELEMENT_ATTR_NAME, "id");
		Element added = genElementAndSetAttrs(ATTRIBUTE_TAG_NAME, ELEMENT_ATTR_TYPE, BOOLEAN_TYPE, ELEMENT_ATTR_NAME, "added");
		Element deleted = genElementAndSetAttrs(ATTRIBUTE_TAG_NAME, ELEMENT_ATTR_TYPE, BOOLEAN_TYPE, ELEMENT_ATTR_NAME, "deleted");
		Element modified = genElementAndSetAttrs(ATTRIBUTE_TAG_NAME, ELEMENT_ATTR_TYPE, BOOLEAN_TYPE, ELEMENT_ATTR_NAME, "modified");
		Element refNo = genElementAndSetAttrs(ATTRIBUTE_TAG_NAME, ELEMENT_ATTR_TYPE, STRING_TYPE, ELEMENT_ATTR_NAME, "refNo");
		complexElement.appendChild(entityVersion);
		complexElement.appendChild(idEle);
		complexElement.appendChild(added);
		complexElement.appendChild(deleted);
		complexElement.appendChild(modified);
		complexElement.appendChild(refNo);

		// entityVersion has no type attribute; its inline simple type limits it to xs:int values
		// of 0 or more, so -1 fails validation.
		Element simpleType = doc.createElement(SIMPLE_TYPE_TAG_NAME);
		entityVersion.appendChild(simpleType);
		Element restriction = genElementAndSetAttrs(RESTRICTION_TAG_NAME, ELEMENT_ATTR_BASE, "xs:int");
		simpleType.appendChild(restriction);
		Element minInclusive = genElementAndSetAttrs(MININCLUSIVE_TAG_NAME, ELEMENT_ATTR_VALUE, "0");
		restriction.appendChild(minInclusive);

	}

	/**
	 * Every simple field is optional. Date and timestamp fields use the built-in type directly.
	 * All others get an inline restriction, which may have no facets, as with booleans.
	 */
	private Element genSimpleField(FieldDefinition fieldDef) {
		Element fieldElement = genElementAndSetAttrs(ELEMENT_TAG_NAME, ELEMENT_ATTR_NAME, fieldDef.getFieldId(),
				MINOCCURS_TAG_NAME, MINOCCURS_ZERO);
		String fieldType = getFieldType(fieldDef.getFieldType());
		// Compares the mapped XSD type, so a field type such as "timestamp" reaches here as
		// xs:dateTime.
		if (StringUtils.equals(fieldType, DATE_TYPE) || StringUtils.equals(fieldType, DATETIME_TYPE)) {
			fieldElement.setAttribute(ELEMENT_ATTR_TYPE, fieldType);
		} else {
			Element simpleElement = doc.createElement(SIMPLE_TYPE_TAG_NAME);
			Element resElement = genElementAndSetAttrs(RESTRICTION_TAG_NAME, ELEMENT_ATTR_BASE, fieldType);
			genRestrictions(fieldDef, resElement);
			simpleElement.appendChild(resElement);
			fieldElement.appendChild(simpleElement);
		}
		return fieldElement;
	}

	/**
	 * Arguments after the tag are name/value pairs: index 0 and 1 form the first attribute, 2 and
	 * 3 the next. An odd count throws ArrayIndexOutOfBoundsException on the missing value.
	 */
	private Element genElementAndSetAttrs(String tagName, String... attrKeyValue) {
		Element element = doc.createElement(tagName);
		if (attrKeyValue != null) {
			// Attributes are set in argument order; a repeated name keeps the later value.
			for (int i = 0; i < attrKeyValue.length; i = i + 2) {
				element.setAttribute(attrKeyValue[i], attrKeyValue[i + 1]);
			}
		}
		return element;
	}

	/**
	 * Adds length facets for string-mapped fields and inclusive bounds for long and decimal
	 * fields. Other mapped types get none.
	 */
	private void genRestrictions(FieldDefinition fieldDef, Element restriction) {
		String fieldType = getFieldType(fieldDef.getFieldType());
		if (StringUtils.equals(fieldType, STRING_TYPE)) {

			// Only positive lengths produce facets; for example maxLength 50 gives <xs:maxLength
			// value="50"/>, while 0 adds nothing.
			if (fieldDef.getMaxLength() > 0) {
				Element resElement = genElementAndSetAttrs("xs:maxLength", ELEMENT_ATTR_VALUE,
						String.valueOf(fieldDef.getMaxLength()));
				restriction.appendChild(resElement);
			}
			if (fieldDef.getMinLength() > 0) {
				Element resElement = genElementAndSetAttrs("xs:minLength", ELEMENT_ATTR_VALUE,
						String.valueOf(fieldDef.getMinLength()));
				restriction.appendChild(resElement);
			}
		} else if (StringUtils.equals(fieldType, LONG_TYPE) || StringUtils.equals(fieldType, DECIMAL_TYPE)) {
			// Bounds are written through String.valueOf, so their text follows the value object's
			// toString.
			if (fieldDef.getMaxValue() != null) {
				Element resElement = genElementAndSetAttrs("xs:maxInclusive", ELEMENT_ATTR_VALUE,
						String.valueOf(fieldDef.getMaxValue()));
				restriction.appendChild(resElement);
			}

			if (fieldDef.getMinValue() != null) {
				Element resElement = genElementAndSetAttrs(MININCLUSIVE_TAG_NAME, ELEMENT_ATTR_VALUE,
						String.valueOf(fieldDef.getMinValue()));
				restriction.appendChild(resElement);
			}
		}
	}

	/**
	 * Maps an internal field type to an XSD built-in type by prefix; null or unmatched input falls
	 * through to xs:string.
	 */
	private String getFieldType(String fieldType) {

		// These prefixes match regardless of case, but integer, decimal, timestamp, date and
		// boolean are matched case-sensitively. For example "Integer" maps to xs:string, and
		// "idRef" also maps to xs:string through the "id" prefix.
		if (StringUtils.startsWithIgnoreCase(fieldType, "string")
				|| StringUtils.startsWithIgnoreCase(fieldType, "id")
				|| StringUtils.startsWithIgnoreCase(fieldType, "clob")
				|| StringUtils.startsWithIgnoreCase(fieldType, "blob")
				|| StringUtils.startsWithIgnoreCase(fieldType, "entity-link")) {
			return STRING_TYPE;
		} else if (StringUtils.startsWith(fieldType, "integer")) {
			return LONG_TYPE;
		} else if (StringUtils.startsWith(fieldType, "decimal")) {
			return DECIMAL_TYPE;
		} else if (StringUtils.startsWith(fieldType, "timestamp")) {
			return DATETIME_TYPE;
		} else if (StringUtils.startsWith(fieldType, "date")) {
			return DATE_TYPE;
		} else if (StringUtils.startsWith(fieldType, "boolean")) {
			return BOOLEAN_TYPE;
		} else {
			return STRING_TYPE;
		}

	}

	private void genComplexFieldRef(String fieldId, String entityLookName, Element seqElement, String fieldType,
			boolean mandatory) {
		Element el = genElementAndSetAttrs(ELEMENT_TAG_NAME, ELEMENT_ATTR_NAME, fieldId, MINOCCURS_TAG_NAME,
				MINOCCURS_ZERO);
		Element complexEl = doc.createElement(COMPLEX_TAG_NAME);

		Element seqEl = genElementAndSetAttrs(SEQUENCE_TAG_NAME, MINOCCURS_TAG_NAME, MINOCCURS_ZERO);
		Element refEl;
		if (CollectionUtils.isNotEmpty(entityNameList) && entityNameList.contains(entityLookName)) {
			refEl = genElementAndSetAttrs(ELEMENT_TAG_NAME, ATT_REF, entityLookName);
		} else {
			refEl = genElementAndSetAttrs(ELEMENT_TAG_NAME, ELEMENT_ATTR_NAME, entityLookName);
			refEl.setAttribute(ELEMENT_ATTR_TYPE, ANY_TYPE);
		}
		if (StringUtils.equals(fieldType, "collection")) {
			seqEl.setAttribute(ATT_MAXOCCURS, MAXOCCURS_UNBOUNDED);
		}
		seqElement.appendChild(el);
		el.appendChild(complexEl);
		complexEl.appendChild(seqEl);
		seqEl.appendChild(refEl);
	}

	/**
	 * Serializes the whole shared document without an XML declaration or indentation. Any
	 * transformer failure is raised as GenerationException.
	 */
	private String genDocString() {
		String xmlString = "";
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
			xmlString = sw.toString();
		} catch (TransformerConfigurationException e) {
			throw new GenerationException("Can't not new transformer");
		} catch (TransformerException e) {
			throw new GenerationException("Can't not new transformer");
		}
		return xmlString;
	}

	/**
	 * Gives an HclNode lookup the shape <field name="...">text</field>: string content that
	 * extends xs:string with an optional string attribute called name.
	 */
	private Element createHCLElement(FieldDefinition fieldDef) {
		Element entityElement = genElementAndSetAttrs(ELEMENT_TAG_NAME, ELEMENT_ATTR_NAME, fieldDef.getFieldId(),
				MINOCCURS_TAG_NAME, MINOCCURS_ZERO);
		Element complexElement = doc.createElement(COMPLEX_TAG_NAME);
		entityElement.appendChild(complexElement);

		Element simpleContent = doc.createElement(SIMPLE_CONTENT_TAG_NAME);
		complexElement.appendChild(simpleContent);
		Element extension = genElementAndSetAttrs(EXTENSION_TAG_NAME, ELEMENT_ATTR_BASE, STRING_TYPE);
		simpleContent.appendChild(extension);
		Element attr = genElementAndSetAttrs(ATTRIBUTE_TAG_NAME, ELEMENT_ATTR_NAME, "name",
				ELEMENT_ATTR_TYPE, STRING_TYPE);
		extension.appendChild(attr);

		return entityElement;
	}

	/**
	 * An optional wrapper whose unbounded sequence allows any number of target entities. For
	 * example, items looking up "Item" allows <items><Item/><Item/></items>.
	 */
	private Element createCollectionElement(FieldDefinition fieldDef) {
		Element entityElement = genElementAndSetAttrs(ELEMENT_TAG_NAME, ELEMENT_ATTR_NAME, fieldDef.getFieldId(),
				MINOCCURS_TAG_NAME, MINOCCURS_ZERO);
		Element complexElement = doc.createElement(COMPLEX_TAG_NAME);
		entityElement.appendChild(complexElement);

		Element seq = genElementAndSetAttrs(SEQUENCE_TAG_NAME, MINOCCURS_TAG_NAME, MINOCCURS_ZERO, ATT_MAXOCCURS,
				MAXOCCURS_UNBOUNDED);
		complexElement.appendChild(seq);
		Element element = null;
		String lookupEntity = fieldDef.getEntityLookup();
		// Uses the same known-name test as the lookup branch in genEntitySchema, including the
		// added Image and Attachment names.
		if (entityNameList.contains(lookupEntity)) {
			element = genElementAndSetAttrs(ELEMENT_TAG_NAME, ATT_REF, fieldDef.getEntityLookup());
		} else {
			element = genElementAndSetAttrs(ELEMENT_TAG_NAME, ELEMENT_ATTR_NAME, fieldDef.getEntityLookup(),
					ELEMENT_ATTR_TYPE, ANY_TYPE);
		}
		seq.appendChild(element);
		return entityElement;
	}

	/**
	 * Called only after genEntitySchema has found the target in entityNameList. The wrapper holds
	 * zero or one ref to the target's global element.
	 */
	private Element createInternalLookupElement(FieldDefinition fieldDef) {
		Element entityElement = genElementAndSetAttrs(ELEMENT_TAG_NAME, ELEMENT_ATTR_NAME, fieldDef.getFieldId(),
				MINOCCURS_TAG_NAME, MINOCCURS_ZERO);
		Element complexElement = doc.createElement(COMPLEX_TAG_NAME);
		entityElement.appendChild(complexElement);

		Element seq = genElementAndSetAttrs(SEQUENCE_TAG_NAME, MINOCCURS_TAG_NAME, MINOCCURS_ZERO);
		complexElement.appendChild(seq);
		Element element = genElementAndSetAttrs(ELEMENT_TAG_NAME, ATT_REF, fieldDef.getEntityLookup());
		seq.appendChild(element);
		return entityElement;
	}

	/**
	 * For targets not in entityNameList. The nested element is named after the target and typed
	 * xs:anyType, so its content is not checked.
	 */
	private Element createExternalLookupElement(FieldDefinition fieldDef) {
		Element entityElement = genElementAndSetAttrs(ELEMENT_TAG_NAME, ELEMENT_ATTR_NAME, fieldDef.getFieldId(),
				MINOCCURS_TAG_NAME, MINOCCURS_ZERO);
		Element complexElement = doc.createElement(COMPLEX_TAG_NAME);
		entityElement.appendChild(complexElement);

		Element seq = genElementAndSetAttrs(SEQUENCE_TAG_NAME, MINOCCURS_TAG_NAME, MINOCCURS_ZERO);
		complexElement.appendChild(seq);
		Element element = genElementAndSetAttrs(ELEMENT_TAG_NAME, ELEMENT_ATTR_NAME, fieldDef.getEntityLookup(),
				ELEMENT_ATTR_TYPE, ANY_TYPE);
		seq.appendChild(element);
		return entityElement;
	}

}
