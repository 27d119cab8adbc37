/* Stand-in for the platform library: a dynamic column of a matrix grid. */
package com.core.cbx.ui.schema;

public class DynamicColumnDef extends ColumnDef {
}
