/*
 * Holds the values for one popup's composer class: its name, the time the model was built and the
 * domain id in lower case, all set once in the constructor and only read afterwards.
 */
package com.core.cbx.generator.builder;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class PopupComposerClassModel {
    private final Date createDate;
    private final String className;
    private final String domainId;

    public PopupComposerClassModel(String popupId, String domainId) {
        // The popup id gives the class name, so "popupCustomer" gives "PopupCustomerComposer".
        this.className = StringUtils.capitalize(popupId) + "Composer";
        this.createDate = new Date();
        // A domain id of "ACME" is kept as "acme".
        this.domainId = StringUtils.lowerCase(domainId);
    }

    public String getClassName() {
        return className;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public String getDomainId() {
        return domainId;
    }
}
