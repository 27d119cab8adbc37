/* Stand-in for the platform library: a group of custom fields. */
package com.core.cbx.ui.schema;

public class CustGroupDef extends AbstractGroupDef {
}
