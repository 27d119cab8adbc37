/* Stand-in for the platform library: base of the components a tab, a layout or a popup window holds. */
package com.core.cbx.ui.schema;

public abstract class AbstractGroupDef extends GenericDef implements GroupDef {
}
