/*
 * Turns the entity definitions read from a resource DOM into generated outputs: a DDL script, a
 * DML script, one XSD per entity schema, and for each module a constant class, a MyBatis mapper
 * interface and a mapper XML. validate parses the domain package and entity definitions into
 * fields, and process reads those fields, so validate has to run first on the same instance.
 * process also stores the domain id in the shared context map for other generators. Any failure
 * while building or writing outputs is rethrown as a GenerationException.
 */
package com.core.cbx.generator.target;

import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.common.util.IOUtil;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.generator.Configuration;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.GeneratorConstants;
import com.core.cbx.generator.helper.ConstantClassHelper;
import com.core.cbx.generator.helper.EntityHelper;
import com.core.cbx.generator.helper.EntitySchemaHelper;
import com.core.cbx.generator.helper.GenDDLHelper;
import com.core.cbx.generator.helper.GenDMLHelper;
import com.core.cbx.generator.helper.MapperHelper;
import com.core.cbx.generator.util.MsgCollector;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * The parhen Generator for entity and scripts
 * 1. generate DDL
 * 2. generate DML
 * 3. schema for entity
 * 4. constant class
 * 5. mybatis mapper
 * 6. mybatis mapper xml
 */
@SuppressWarnings("squid:S00115")
public class EntityGenerator implements Generator {

	/**
	 * Key under which process stores the domain id in the context map shared with other
	 * generators.
	 */
	public static final String CONTEXT_DOMAIN_ID = "domainId";
	private static final Log LOGGER = LogFactory.getLog(EntityGenerator.class);
	/**
	 * Target root used when the configured target path is blank; it resolves to a CBX_Core folder
	 * beside the working directory.
	 */
	private static final String DEFAULT_ENTITY_FOLDER = ".." + File.separator + "CBX_Core";
	private static final String OUTPUT_DIR_DDL = "output" + File.separator + "scripts" + File.separator
			+ "ddl" + File.separator;
	private static final String OUTPUT_DIR_DML = "output" + File.separator + "scripts" + File.separator
			+ "dml" + File.separator;
	/**
	 * Starts with a separator so that prefixing DEFAULT_OUTPUT_DIR gives
	 * output/src/main/resources/schema/.
	 */
	private static final String OUTPUT_DIR_SCHEMA = "" + File.separator + "src"
			+ File.separator + "main" + File.separator + "resources" + File.separator + "schema"
			+ File.separator;
	/**
	 * Appended to the target root to reach the Java source tree under com/core/.
	 */
	private static final String OUTPUT_DIR_SRC = "" + File.separator + "src"
			+ File.separator + "main" + File.separator + "java" + File.separator
			+ "com" + File.separator + "core" + File.separator;
	private static final String OUTPUT_DIR_MAPPER;
	private static final String DEFAULT_OUTPUT_DIR = "output";
	private static final String DEFAULT_DIR_MAPPER = "mapper";

	static {
		// The configured mapper folder is used under src/main/resources. A value that is empty or
		// contains "$" falls back to "mapper", which gives /src/main/resources/mapper/.
		String systemPath = Configuration.getConfiguration().get(GeneratorConstants.CONFIG_MAPPER_PATH);
		if(StringUtils.isEmpty(systemPath) || StringUtils.contains(systemPath, "$")){
			systemPath = DEFAULT_DIR_MAPPER;
		}
		OUTPUT_DIR_MAPPER = File.separator + "src"
				+ File.separator + "main" + File.separator + "resources" + File.separator + systemPath
				+ File.separator;
	}

	
	private String domainPackage;
	private List<EntityDefinition> entityDefinitions;

	@Override
	public void process(Document resources, MsgCollector messageCollector, Map<String, Object> context) {
		String domainId = EntityHelper.getDomainId(resources);
		context.put(CONTEXT_DOMAIN_ID, domainId);
		
		// A single stamp is taken so that the DDL and DML script names of one run carry the same
		// second-resolution suffix.
		String dateStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		try {
			//DDL
			Configuration configuration = Configuration.getConfiguration();
			// If the configured line length is missing or not an integer, NumberUtils.toInt
			// returns the generator default instead of failing.
			final int lineLength = NumberUtils.toInt(configuration.get(GeneratorConstants.TARGET_LINE_LENGTH),
					GeneratorConstants.DEFAULT_SQL_LINE_LENGTH);
			GenDDLHelper gddl = new GenDDLHelper(entityDefinitions, messageCollector, context);
			StringBuffer ddlSql = gddl.generateDdl();
			// The generated SQL is passed through CharacterUtil.wrapLine with "," and the
			// configured length before it is encoded as UTF-8.
			String wrappedSql = CharacterUtil.wrapLine(ddlSql.toString(), ",", lineLength);
			IOUtil.writeBytesToFile(wrappedSql.getBytes("UTF-8"), OUTPUT_DIR_DDL + "DDL_" + dateStr + ".sql");

			//DML
			wrappedSql = CharacterUtil.wrapLine(new GenDMLHelper(entityDefinitions, messageCollector, context)
					.generateDml().toString(), ",", lineLength);
			IOUtil.writeBytesToFile(wrappedSql.getBytes("UTF-8"), OUTPUT_DIR_DML + "DML_" + dateStr + ".sql");

			//Schema
			EntitySchemaHelper schemaHelper = new EntitySchemaHelper(entityDefinitions);
			Map<String, String> schemaMap = schemaHelper.generateEntitySchema();
			// Writes one file per map entry. The key becomes the file name, so the key "order"
			// gives output/src/main/resources/schema/order.xsd.
			for (String entitySchema : schemaMap.keySet()) {
				IOUtil.writeBytesToFile(schemaMap.get(entitySchema).getBytes("UTF-8"), DEFAULT_OUTPUT_DIR + OUTPUT_DIR_SCHEMA + entitySchema + ".xsd", false);
			}
			
			//Constant classes and mybatis mapper
			Map<String, String[]> constantClasses = new ConstantClassHelper(resources, domainPackage, entityDefinitions,
					messageCollector, context).generateConstantClasses();
			// When the configured target path is blank, the default CBX_Core folder is used.
			String targetPath = StringUtils.defaultIfBlank(Configuration.getConfiguration()
					.get(GeneratorConstants.CONFIG_TARGET_PATH), DEFAULT_ENTITY_FOLDER);
			for (String module : constantClasses.keySet()) {
				//datatype
				String[] classSources = constantClasses.get(module);
				// The folder is {target}/src/main/java/com/core/{package for
				// module}/data/constants/.
				String prodFileName = targetPath + OUTPUT_DIR_SRC +
						EntityHelper.getPackage(domainPackage, module) + File.separator + "data" + File.separator + "constants" + File.separator;
				// classSources[0] is taken as the constant class source for the module; the file name is
				// the capitalized module name, e.g. module "vendor" gives Vendor.java.
				IOUtil.writeBytesToFile(classSources[0].getBytes("UTF-8"), prodFileName+StringUtils.capitalize(module)+".java");
				
				MapperHelper mapper = new MapperHelper(module, domainPackage);
				// The mapper class goes under the domain package's system/data/mapper folder, not
				// the module's own package.
				String mapperFileName = targetPath + OUTPUT_DIR_SRC + getMapperPath(module, domainPackage);
				IOUtil.writeBytesToFile(mapper.generateMapperClass().getBytes("UTF-8"), mapperFileName, false);
				// The mapper XML sits in the mapper resource folder worked out in the static
				// block. For example, module "vendor" gives VendorMapper.xml.
				IOUtil.writeBytesToFile(mapper.generateMapperXml().getBytes("UTF-8"), (targetPath + OUTPUT_DIR_MAPPER + StringUtils.capitalize(module) + "Mapper.xml"), false);
				
			}			

		} catch (Exception e) {
			// Checked and unchecked errors from any step end up here, so steps after the failing
			// one produce no files for this run.
			throw new GenerationException("Fail to output file.", e);
		}
	}
	/**
	 * Builds {domainPackage}/system/data/mapper/{Module}Mapper.java relative to the source root.
	 * For example, module "vendor" gives .../VendorMapper.java.
	 */
	private String getMapperPath(String module, String domainPackage){
		return domainPackage + File.separator + "system" + File.separator + "data" + File.separator + "mapper" + File.separator + StringUtils.capitalize(module) + "Mapper.java";
	}

	@Override
	public void validate(Document resources, MsgCollector messageCollector) {
		try {
			// These assignments are the state that process depends on. Errors in parsing or
			// validation are wrapped in a GenerationException.
			this.domainPackage = EntityHelper.getDomainPackageName(resources);
			this.entityDefinitions = EntityHelper.resource2EntityDefinition(resources, messageCollector);
			EntityHelper.validateEntityDefinitions(entityDefinitions, messageCollector);
		} catch (Exception e) {
			throw new GenerationException("Error in validation", e);
		} 
	}

}
