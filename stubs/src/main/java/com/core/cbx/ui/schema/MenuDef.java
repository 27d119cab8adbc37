/* Stand-in for the platform library: base of the entries of a menubar or menu group. */
package com.core.cbx.ui.schema;

public abstract class MenuDef extends GenericDef {
}
