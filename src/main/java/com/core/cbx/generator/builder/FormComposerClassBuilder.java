/*
 * Renders Java source for a form composer class by passing a FormComposerClassModel to the
 * form_composer_class.ftl Freemarker template through FreemarkerUtil and returning the text. One
 * shared instance is obtained through getInstance.
 */
package com.core.cbx.generator.builder;

import com.core.cbx.generator.util.FreemarkerUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FormComposerClassBuilder {
    private static final Log LOGGER = LogFactory.getLog(FormComposerClassBuilder.class);
    private static final String FORM_COMPOSER_CLASS_TEMPLATE = "form_composer_class.ftl";
    
    private FormComposerClassBuilder() {
    }
    
    /**
     * The holder class is loaded only on the first getInstance call, so JVM class initialisation
     * creates the single instance lazily and exactly once.
     */
    private static class SingletonHolder {
        static FormComposerClassBuilder instance = new FormComposerClassBuilder();
    }

    public static FormComposerClassBuilder getInstance() {
        return SingletonHolder.instance;
    }
    
    public String build(FormComposerClassModel formComposerClassModel) throws Exception {
        return FreemarkerUtil.processTemplateIntoString(
                FORM_COMPOSER_CLASS_TEMPLATE, formComposerClassModel);
    }
}
