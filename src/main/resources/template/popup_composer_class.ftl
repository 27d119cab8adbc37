package com.core.${domainId}.ui.popup;

/**
 * Composer of a popup window.
 * Generated on ${createDate?datetime}.
 */
public class ${className} {
}
