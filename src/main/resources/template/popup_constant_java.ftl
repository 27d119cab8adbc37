package constant.popup;

/**
 * Ids of the popup windows and their components.
 * Generated on ${createDate?datetime}.
 */
public final class PopupConstants {
<#list popupConstantMap?keys?sort as popup>

    // ${popup}
<#assign constants = popupConstantMap[popup]>
<#list constants?keys?sort as key>
    public static final String ${key} = "${constants[key]?j_string}";
</#list>
</#list>

    private PopupConstants() {
    }
}
