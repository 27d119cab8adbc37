/* Stand-in for the platform library: the XStream set-up that writes and reads UI definitions. */
package com.core.cbx.ui.schema;

import com.thoughtworks.xstream.XStream;

public final class UiDefinitionUtil {

    private UiDefinitionUtil() {
    }

    /**
     * Short element names for the definitions (grids end in "grid", fields in "field", columns in
     * "column"); scalar properties are written as attributes, lists as wrapper elements named after
     * the property.
     */
    public static XStream getXStream() {
        XStream xstream = new XStream();
        xstream.allowTypesByWildcard(new String[] {"com.core.cbx.ui.schema.*"});
        xstream.alias("form", FormDef.class);
        xstream.alias("header", HeaderDef.class);
        xstream.alias("footer", FooterDef.class);
        xstream.alias("toolbar", ToolbarDef.class);
        xstream.alias("tabGroup", TabGroupDef.class);
        xstream.alias("tab", TabDef.class);
        xstream.alias("section", SectionDef.class);
        xstream.alias("grid", GridDef.class);
        xstream.alias("matrixGrid", MatrixGridDef.class);
        xstream.alias("viewGrid", ViewGridDef.class);
        xstream.alias("hlayout", HlayoutDef.class);
        xstream.alias("custGroup", CustGroupDef.class);
        xstream.alias("sysCustGroup", SysCustGroupDef.class);
        xstream.alias("emptyGroup", EmptyGroupDef.class);
        xstream.alias("field", FieldDef.class);
        xstream.alias("compositField", CompositFieldDef.class);
        xstream.alias("column", ColumnDef.class);
        xstream.alias("compositColumn", CompositColumnDef.class);
        xstream.alias("dynamicColumn", DynamicColumnDef.class);
        xstream.alias("buttonbar", ButtonbarDef.class);
        xstream.alias("menubar", MenubarDef.class);
        xstream.alias("menuItem", MenuItemDef.class);
        xstream.alias("menuGroup", MenuGroupDef.class);
        xstream.alias("menuSeparator", MenuSeparatorDef.class);
        xstream.alias("linkbar", LinkbarDef.class);
        xstream.alias("link", LinkDef.class);
        xstream.alias("dropdownStore", DropdownStoreDef.class);
        xstream.alias("popup", PopupCustomWinDef.class);
        xstream.useAttributeFor(String.class);
        xstream.useAttributeFor(Integer.class);
        xstream.useAttributeFor(Boolean.class);
        return xstream;
    }
}
