package constant.inheritance;

/**
 * Action ids of the data inheritance profiles.
 * Generated on ${createDate?datetime}.
 */
public final class InheritanceConstants {
<#list inheritanceConstantMap?keys?sort as module>

    // ${module}
<#assign constants = inheritanceConstantMap[module]>
<#list constants?keys?sort as key>
    public static final String ${key} = "${constants[key]?j_string}";
</#list>
</#list>

    private InheritanceConstants() {
    }
}
