/*
 * Renders Java source for a popup composer class by handing a PopupComposerClassModel to a
 * Freemarker template through FreemarkerUtil and returning the text. The builder holds no per-call
 * state, so one lazily created instance is shared by every caller of getInstance.
 */
package com.core.cbx.generator.builder;

import com.core.cbx.generator.util.FreemarkerUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PopupComposerClassBuilder {
    private static final Log LOGGER = LogFactory.getLog(PopupComposerClassBuilder.class);
    private static final String POPUP_COMPOSER_CLASS_TEMPLATE = "popup_composer_class.ftl";
    
    private PopupComposerClassBuilder() {
    }
    
    /**
     * The nested holder defers creating the instance until getInstance first touches it, relying
     * on the JVM's one-time, thread-safe class initialisation.
     */
    private static class SingletonHolder {
        static PopupComposerClassBuilder instance = new PopupComposerClassBuilder();
    }

    public static PopupComposerClassBuilder getInstance() {
        return SingletonHolder.instance;
    }
    
    /**
     * Uses popup_composer_class.ftl; any template or model error
     * surfaces as the thrown Exception.
     */
    public String build(PopupComposerClassModel popupComposerClassModel) throws Exception {
        return FreemarkerUtil.processTemplateIntoString(
                POPUP_COMPOSER_CLASS_TEMPLATE, popupComposerClassModel);
    }
}
