/* Stand-in for the platform library: what a tab, a layout or a popup window can hold. */
package com.core.cbx.ui.schema;

public interface GroupDef {
}
