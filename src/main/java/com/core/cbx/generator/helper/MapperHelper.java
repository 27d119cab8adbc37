/*
 * Produces source text for an empty mapper interface and the matching MyBatis mapper XML for one
 * module. Both use the same package, which is the lower-cased domain package placed into a fixed
 * pattern, and the same class name. As a result, the XML namespace names the interface exactly.
 */
package com.core.cbx.generator.helper;

import com.core.cbx.common.type.DateTime;

import org.apache.commons.lang.StringUtils;

public class MapperHelper {

    /**
     * The lower-cased domain package replaces %1$s, so "Sales" gives
     * com.core.sales.system.data.mapper.
     */
    private static final String PACKAGE_NAME = "com.core.%1$s.system.data.mapper";

    private final String module;
    private final String domainPackage;

    public MapperHelper(String module, String domainPackage) {
        this.module = module;
        this.domainPackage = domainPackage;
    }

    public String generateMapperClass() {
        // Both the header year and the change-log date come from the current time when the text is
        // generated.
        DateTime dateAndTime = DateTime.now();
        StringBuffer mapperClass = new StringBuffer();
        mapperClass.append("// Copyright (c) 1998-").append(dateAndTime.getYear()).append(" Sample Vendor Inc. All rights reserved.\n")
                .append("// ============================================================================\n")
                .append("// CURRENT VERSION CNT.5.0.1\n")
                .append("// ============================================================================\n")
                .append("// CHANGE LOG\n")
                .append("// CNT.5.0.1 : ").append(dateAndTime.format("YYYY-MM-DD"))
                .append(", GenForm, system generated\n")
                .append("// ============================================================================\n")
                .append("\npackage ").append(genPackageName()).append(";\n\n")
                .append("public interface ").append(genClassName())
                .append(" {\n\n}");
        return mapperClass.toString();
    }

    public String generateMapperXml() {

        StringBuffer mapperXml = new StringBuffer();

        mapperXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\"\n")
                .append("\"http://mybatis.org/dtd/mybatis-3-mapper.dtd\">\n")
                .append("<mapper namespace=\"")
                .append(genPackageName() + "." + genClassName()).append("\">\n")
                .append("\n</mapper>");

        return mapperXml.toString();
    }

    private String genPackageName() {
        return String.format(PACKAGE_NAME, StringUtils.lowerCase(domainPackage));
    }

    private String genClassName() {
        // Only the first letter changes: module "order" gives OrderMapper, and "orderItem" gives
        // OrderItemMapper.
        return StringUtils.capitalize(module + "Mapper");
    }
}
