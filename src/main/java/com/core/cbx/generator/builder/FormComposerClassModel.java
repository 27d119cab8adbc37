/*
 * Immutable data for the form composer template, deriving module, class name, creation time and
 * domain id from two constructor arguments.
 */
package com.core.cbx.generator.builder;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class FormComposerClassModel {
    private final String module;
    private final Date createDate;
    private final String className;
    private final String domainId;

    /**
     * module must not be null, since toLowerCase is called on it; a null domainId stays null
     * through StringUtils.lowerCase.
     */
    public FormComposerClassModel(String module, String domainId) {
        this.module = module.toLowerCase();
        // Built from the module as given: "vendor" gives "VendorComposer", while "VENDOR" gives
        // "VENDORComposer" even though getModule returns "vendor".
        this.className = StringUtils.capitalize(module) + "Composer";
        this.createDate = new Date();
        this.domainId = StringUtils.lowerCase(domainId);
    }
    
    public String getClassName() {
        return className;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public String getModule() {
        return module;
    }

	public String getDomainId() {
		return domainId;
	}
    
}
