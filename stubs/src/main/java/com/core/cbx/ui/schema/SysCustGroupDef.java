/* Stand-in for the platform library: the group of system custom fields. */
package com.core.cbx.ui.schema;

public class SysCustGroupDef extends AbstractGroupDef {
}
