package com.core.${domainPackage}<#if !isRootDomain>.${moduleLowercase}</#if>.data.constants;

/**
 * Entity names, field ids and statuses of module ${moduleId}.
 * Generated on ${createDate?datetime}.
 */
public final class ${module} {
<#list pdtEntityNames?keys as key>
    public static final String ${key} = "${pdtEntityNames[key]?j_string}";
</#list>
<#list cusEntityNames?keys?sort as key>
    public static final String ${key} = "${cusEntityNames[key]?j_string}";
</#list>

<#list fields?keys as key>
    public static final String ${fields[key]} = "${key?j_string}";
</#list>
<#macro statuses name map>
<#if map?has_content>

    /** ${name} values. */
    public static final class ${name} {
<#list map?keys?sort as key>
        public static final String ${key} = "${map[key]?j_string}";
</#list>

        private ${name}() {
        }
    }
</#if>
</#macro>
<@statuses "WorkflowStatus" wfStatusMap/>
<@statuses "DocumentStatus" docStatusMap/>
<@statuses "EditingStatus" editingStatusMap/>

    private ${module}() {
    }
}
