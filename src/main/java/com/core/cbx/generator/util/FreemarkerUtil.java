package com.core.cbx.generator.util;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.FileTemplateLoader;
import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Renders freemarker templates loaded from the template folder or the classpath.
 */
public final class FreemarkerUtil {

	private static final Log log = LogFactory.getLog(FreemarkerUtil.class);
	private static Configuration cfg = new Configuration();
	/**
	 * Shared static writer, replaced on each call, so concurrent calls can interfere.
	 */
	private static StringWriter writer;

	
	private static final String TEMPLATE_FOLDER = "template";
	private final static String TEMPLATE_CLASSPATH = "/" + TEMPLATE_FOLDER;
	static {
		//initialize the "Configuration" object
		List<TemplateLoader> loaders = new ArrayList<TemplateLoader>();
		try {
			loaders.add(new FileTemplateLoader(new File(TEMPLATE_FOLDER)));
		} catch (IOException e) {
			// no template folder on disk; the classpath loader is used alone
		}
		loaders.add(new ClassTemplateLoader(FreemarkerUtil.class, TEMPLATE_CLASSPATH));
		TemplateLoader[] tls = loaders.toArray(new TemplateLoader[loaders.size()]);
		
		log.debug("Template loaders: " + Arrays.toString(tls));
		MultiTemplateLoader loader = new MultiTemplateLoader(tls);
		cfg.setTemplateLoader(loader);

		cfg.setObjectWrapper(new DefaultObjectWrapper());
	}

	private FreemarkerUtil() {
		super();
	}

	/**
	 * Processes the given template with the model and returns the output.
	 * 
	 * @param template
	 * @param model
	 * @return String
	 * @throws IOException
	 * @throws TemplateException
	 */
	public static String processTemplateIntoString(String template, Object model) throws IOException, TemplateException {
		// The template name is resolved through the loaders in order, so a disk file shadows a
		// classpath file of the same name.
		Template temp = cfg.getTemplate(template);
		String output = "";

		writer = new StringWriter();
		temp.process(model, writer);
		if ((writer.getBuffer()) != null) {
			output = writer.getBuffer().toString();
		}
		writer.close();
		return output;
	}
	
	
}
