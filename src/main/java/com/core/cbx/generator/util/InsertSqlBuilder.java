/*
 * Renders insert_sql.ftl with an InsertSqlModel through FreemarkerUtil and returns the generated
 * SQL text, using one shared instance.
 */
package com.core.cbx.generator.util;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

import freemarker.template.TemplateException;

import java.io.IOException;

public final class InsertSqlBuilder  extends CodeBuilder  
{
	private static final CNTLogger logger = LogFactory.getLogger(InsertSqlBuilder.class);
	private static InsertSqlBuilder insertSqlBuilder = new InsertSqlBuilder();
	public final String templateName = "insert_sql.ftl";
	/**
	 * build takes its model as a parameter and does not read these two fields; they are only held
	 * for the getters and setters.
	 */
	InsertSqlModel insertSqlModel;
	CodeBuilder codeBuilder;
	
	private InsertSqlBuilder()
	{}
	
	public static InsertSqlBuilder getInstance()
	{
		return insertSqlBuilder;
	}
	
	/**
	 * IO and template errors are logged and turned into an empty string, so callers cannot tell a
	 * failed render from empty template output.
	 */
	public String build(InsertSqlModel model) 
	{
		String sql = "";
		try {
			sql = FreemarkerUtil.processTemplateIntoString(templateName, model);
		} catch (IOException e) {
			logger.error("IOException: ", "Exception In InsertSqlBuilder.java ", e);
		} catch (TemplateException e) {
			logger.error("TemplateException: ", "Exception In InsertSqlBuilder.java ", e);
		}
		return sql;
	}

	public InsertSqlModel getInsertSqlModel() {
		return insertSqlModel;
	}

	public void setInsertSqlModel(InsertSqlModel insertSqlModel) {
		this.insertSqlModel = insertSqlModel;
	}

	public CodeBuilder getCodeBuilder() {
		return codeBuilder;
	}
	
	public void setCodeBuilder(CodeBuilder codeBuilder) {
		this.codeBuilder = codeBuilder;
	}



}
