/*
 * Turns a component type name and its DOM node into a definition object, using a new transformer
 * for each call. Transformers call back into createComponentDefinition for their nested
 * components, so a whole form tree is built depth first through this one entry point. After each
 * transform, when the ConstantCollector is collecting popup constants for a current sheet, the new
 * definition's id is registered with the requested type. An unrecognised type produces no
 * transformer and a null result.
 */
package com.core.cbx.generator.target.factory;

import com.core.cbx.generator.util.ConstantCollector;
import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.ui.schema.GenericDef;

import org.w3c.dom.Node;

/**
 * Factory for generating ComponentDef object
 * 
 */
public final class ComponentDefFactory {
	/**
	 * These names are compared with equalsIgnoreCase, so "grid", "Grid" and "GRID" all select the
	 * same transformer.
	 */
	public static final String TYPE_TABGROUP = "TabGroup";
	public static final String TYPE_TAB = "Tab";
	public static final String TYPE_TOOLBAR = "Toolbar";
	public static final String TYPE_SECTION = "Section";
	public static final String TYPE_GRID = "Grid";
	public static final String TYPE_HLAYOUT = "Hlayout";
	public static final String TYPE_POPUP_CUSTOM_WIN = "PopupCustomWin";
	public static final String TYPE_POPUP_CUSTOM = "PopupCustom";
	public static final String TYPE_FIELD = "Field";
	public static final String TYPE_COLUMN = "Column";
	public static final String TYPE_BUTTON = "Button";
	public static final String TYPE_CUSTOM_GROUP = "CustGroup";
	public static final String TYPE_POPUP_TOOLBAR = "PopupToolbar";
	public static final String TYPE_DROPDOWN_STORE = "DropdownStore";
	public static final String TYPE_HEADER = "Header";
	public static final String TYPE_FOOTER = "Footer";
	public static final String TYPE_FORM = "Form";
	public static final String TYPE_MENUBAR = "Menubar";
	public static final String TYPE_MENUITEM = "MenuItem";
	public static final String TYPE_MENUGROUP = "MenuGroup";
	public static final String TYPE_LINKBAR = "Linkbar";
	public static final String TYPE_LINK = "Link";
	public static final String TYPE_VIEW_GRID = "ViewGrid";
	public static final String TYPE_SYS_CUSTOM_FIELDS = "SysCustomFields";
	public static final String TYPE_COMPOSIT_FIELD = "CompositField";
	public static final String TYPE_COMPOSIT_COLUMN = "CompositColumn";
	public static final String TYPE_BUTTONBAR = "Buttonbar";
	public static final String TYPE_MATRIX_GRID = "MatrixGrid";
	public static final String TYPE_DYNAMIC_COLUMN = "DynamicColumn";
	
	// Private constructor prevents instantiation from other classes
	private ComponentDefFactory() {
	}
	
	/**
	 * The holder class is initialised only on the first getInstance call, and JVM class
	 * initialisation gives exactly one instance even when several threads call it at once.
	 */
	static class SingletonHolder{
		static ComponentDefFactory instance = new ComponentDefFactory();
	}
	
	public static ComponentDefFactory getInstance() {
		
		return SingletonHolder.instance;
	}
	
	/**
	 * Creates the definition object for the given component type using the
	 * matching transformer. Returns null if the type is not supported.
     * 
	 * @param type
	 * @param node
	 * @param msgCollector
	 * @param labelCollector
	 * @param parentLabelKey
	 * @return
	 */
	public Object createComponentDefinition(String type, Node node, MsgCollector msgCollector, LabelCollector labelCollector, String parentLabelKey) {
		
		// A fresh transformer per call matters because transformers keep their current definition
		// in an instance field, and nested calls re-enter this method. One shared transformer
		// would have its outer definition overwritten partway through.
		AbstractComponentTransform transformer = null;
		Object conf = null;
		
		// No two type names are equal ignoring case, so the order of the branches does not matter.
		// For example, "column" matches only TYPE_COLUMN and yields a ColumnTransform. A null type
		// matches no branch.
		if (TYPE_TABGROUP.equalsIgnoreCase(type)) {
			
			transformer = new TabGroupTransform(msgCollector, labelCollector);
		} else if (TYPE_TOOLBAR.equalsIgnoreCase(type)) {
			
			transformer = new ToolbarTransform(msgCollector, labelCollector);
		} else if (TYPE_TAB.equalsIgnoreCase(type)) {
			
			transformer = new TabTransform(msgCollector, labelCollector);
		} else if (TYPE_SECTION.equalsIgnoreCase(type)) {
		
			transformer = new SectionTransform(msgCollector, labelCollector);
		} else if (TYPE_GRID.equalsIgnoreCase(type)) {
		
			transformer = new GridTransform(msgCollector, labelCollector);
		} else if (TYPE_HLAYOUT.equalsIgnoreCase(type)) {
		
			transformer = new HlayoutTransform(msgCollector, labelCollector);
		} else if(TYPE_POPUP_CUSTOM_WIN.equalsIgnoreCase(type)){
			
			transformer = new PopupCustomWinTransform(msgCollector, labelCollector);
		} else if (TYPE_FIELD.equalsIgnoreCase(type)) {

			transformer = new FieldTransform(msgCollector, labelCollector);
		} else if (TYPE_COLUMN.equalsIgnoreCase(type)) {
			
			transformer = new ColumnTransform(msgCollector, labelCollector);
		} else if (TYPE_CUSTOM_GROUP.equalsIgnoreCase(type)) {
			
			transformer = new CustGroupTransform(msgCollector, labelCollector);
		} else if (TYPE_DROPDOWN_STORE.equalsIgnoreCase(type)) {
			
			transformer = new DropdownStoreTransform(msgCollector, labelCollector);
		} else if (TYPE_HEADER.equalsIgnoreCase(type)) {
			
			transformer = new HeaderTransform(msgCollector, labelCollector);
		} else if (TYPE_FOOTER.equalsIgnoreCase(type)) {
			
			transformer = new FooterTransform(msgCollector, labelCollector);
		} else if (TYPE_FORM.equalsIgnoreCase(type)) {

			transformer = new FormTransform(msgCollector, labelCollector);
		} else if (TYPE_MENUBAR.equalsIgnoreCase(type)) {

			transformer = new MenubarTransform(msgCollector, labelCollector);
		} else if (TYPE_MENUITEM.equalsIgnoreCase(type)) {

			transformer = new MenuItemTransform(msgCollector, labelCollector);
		} else if (TYPE_MENUGROUP.equalsIgnoreCase(type)) {

			transformer = new MenuGroupTransform(msgCollector, labelCollector);
		} else if (TYPE_LINKBAR.equalsIgnoreCase(type)) {

			transformer = new LinkbarTransform(msgCollector, labelCollector);
		} else if (TYPE_LINK.equalsIgnoreCase(type)) {

			transformer = new LinkTransform(msgCollector, labelCollector);
		} else if (TYPE_VIEW_GRID.equalsIgnoreCase(type)) {

			transformer = new ViewGridTransform(msgCollector, labelCollector);
		} else if (TYPE_COMPOSIT_FIELD.equalsIgnoreCase(type)) {
			
			transformer = new CompositFieldTransform(msgCollector, labelCollector);
		} else if (TYPE_BUTTONBAR.equalsIgnoreCase(type)) {
			
			transformer = new ButtonbarTransform(msgCollector, labelCollector);
		} else if (TYPE_COMPOSIT_COLUMN.equalsIgnoreCase(type)) {
			
			transformer = new CompositColumnTransform(msgCollector, labelCollector);
		} else if ("EmptyGroup".equalsIgnoreCase(type)) {
			
			transformer = new EmptyGroupTransform(msgCollector, labelCollector);
		}  else if ("SysCustGroup".equalsIgnoreCase(type)) {
			
			transformer = new SysCustGroupTransform(msgCollector, labelCollector);
		} else if (TYPE_MATRIX_GRID.equalsIgnoreCase(type)) {
			
			transformer = new MatrixGridTransform(msgCollector, labelCollector);
		} else if (TYPE_DYNAMIC_COLUMN.equalsIgnoreCase(type)) {
			
			transformer = new DynamicColumnTransform(msgCollector, labelCollector);
		} 

		// With no transformer, conf stays null and nothing is registered.
		if(transformer != null){
			
			// This call may recurse back into the factory for child components before it returns,
			// so inner definitions are registered before the outer one.
			conf = transformer.transform(node, parentLabelKey);
			
			ConstantCollector constantCollector = ConstantCollector.getInstance();
			// While popup constants are being collected, every definition created is registered by
			// its id and requested type; this needs conf to be a GenericDef. A null result, such as a
			// composite column whose definition is not found, is left out like its callers do.
			if(conf != null && ConstantCollector.ConstantType.POPUP == constantCollector.getCurrentType()
					&& constantCollector.getCurrentSheet() != null){
				
				constantCollector.addPopupConstant(((GenericDef)conf).getId(), type);
			}
		}
		
		// The result is null for an unknown type or when the transformer itself returns null, so
		// callers check it before adding it to a list.
		return conf;
	}
}
