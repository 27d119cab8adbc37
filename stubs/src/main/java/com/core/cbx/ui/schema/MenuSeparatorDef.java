/* Stand-in for the platform library: a separator between menu items. */
package com.core.cbx.ui.schema;

public class MenuSeparatorDef extends MenuDef {
}
