/* Stand-in for the platform library: an empty place holder group. */
package com.core.cbx.ui.schema;

public class EmptyGroupDef extends AbstractGroupDef {
}
