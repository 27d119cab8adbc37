package com.core.${domainId}.${module}.form;

/**
 * Composer of the ${module} form.
 * Generated on ${createDate?datetime}.
 */
public class ${className} {

    public static final String MODULE = "${module}";
}
