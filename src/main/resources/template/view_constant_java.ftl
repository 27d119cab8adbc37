package constant.view;

/**
 * Field ids of the search view columns.
 * Generated on ${createDate?datetime}.
 */
public final class SearchViewConstants {
<#list viewConstantMap?keys?sort as view>

    // ${view}
<#assign constants = viewConstantMap[view]>
<#list constants?keys?sort as key>
    public static final String ${key} = "${constants[key]?j_string}";
</#list>
</#list>

    private SearchViewConstants() {
    }
}
