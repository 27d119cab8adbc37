/* Stand-in for the platform library: a grid showing a view. */
package com.core.cbx.ui.schema;

public class ViewGridDef extends AbstractGroupDef {
}
