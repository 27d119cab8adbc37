package com.core.cbx.generator.util;

import com.core.cbx.common.util.CharacterUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Singleton class containing constants information of application.
 * 
 */
public final class ConstantCollector {

    private static final String CONSTANT_VIEW_PREFIX = "VIEW";
    private static final String CONSTANT_POPUP_PREFIX = "POPUP";
    private static final String CONSTANT_INHERITANCE_PREFIX = "INHERITANCE";
    private static final String CONSTANT_UNDERSCORE = "_";
    /** Singleton object containing application constants information map */
    private final Map<String, Map<String, String>> allConstants;

    /**
     * Before the first switchSheet this map is not held in allConstants, so constants added then
     * are absent from getAllConstants.
     */
    private Map<String, String> constants;

    private ConstantType currentType = null;

    private String currentSheet;

	/**
	 * Private so the only instance is the one in SingletonHolder, created lazily on first
	 * getInstance call.
	 */
	private ConstantCollector() {
        allConstants = new HashMap<String, Map<String, String>>();
        constants = new HashMap<String, String>();
    }

    /**
     * Singleton holder.
     */
    static class SingletonHolder {

        static ConstantCollector instance = new ConstantCollector();
    }

    /**
     * Getter method of the instance of Constant Collector.
     * 
     * @return Singleton Instance of Constant Collector.
     */
    public static ConstantCollector getInstance() {

        return SingletonHolder.instance;
    }

    /**
     * Getter method of application constants collection map.
     * 
     * @return Application constants map
     */
    public Map<String, String> getCurrentConstants() {

        return this.constants;
    }

    /**
     * Getter method of all sheets constants collection map.

	 * @return All application constants map grouped by sheet name
     */
    public Map<String, Map<String, String>> getAllConstants() {

        return this.allConstants;
    }
    
    /**
     * Method to switch sheet.
     * 
     * @param sheet Sheet to be switched to
     */
    public void switchSheet(String sheet)
    {
        if (!this.allConstants.containsKey(sheet))
        {
            this.constants = new HashMap<String, String>();
            // The same map object is both stored and made current, so later additions appear under
            // this sheet.
            this.allConstants.put(sheet, constants);
        }
        else
        {
            this.constants = this.allConstants.get(sheet);
    	}
    	this.currentSheet = sheet;
    }
    
    /**
     * Setter method of the constant type currently being collected.
     * 
     * @param type Constant Type to be switched to
     */
    public void setCurrentType(ConstantType type) {

        this.currentType = type;
    }
    
    public ConstantType getCurrentType()
    {
        return this.currentType;
    }
    
    public String getCurrentSheet()
    {
        return this.currentSheet;
    }

    /**
     * Add constant for view.
     * 
     * @param constant View constant value
     */
    public void addViewConstant(String viewName, String constant) {

        getCurrentConstants().put(this.viewAttribute(viewName, constant), constant);
    }

    /**
     * Add constant for popup.
     * 
     * @param constant Popup constant value
     */
    public void addPopupConstant(String constant, String type) {
        /*
         * Not to proceed if constant or type is empty.
         */
        if (StringUtils.isBlank(constant) || StringUtils.isBlank(type)) {
            return;
        }
        // Uses the current sheet name in the key; if no sheet has been switched to, currentSheet
        // is null and toUpperCase throws.
        getCurrentConstants().put(this.popupAttribute(this.currentSheet, constant, type), constant);
    }

    /**
     * Add constant for inheritance.
     * 
     * @param constant Inheritance constant value
     */
    public void addInheritanceConstant(String constant, String type) {

        // A repeated key silently replaces the earlier value.
        getCurrentConstants().put(this.inheritanceAttribute(constant, type), constant);
    }

    public void clearAllConstants() {

        // Does not reset the current map, which keeps receiving additions while no longer held in
        // allConstants.
        this.allConstants.clear();
    }

    private String viewAttribute(String viewName, String constant) {

    	return CONSTANT_VIEW_PREFIX + CONSTANT_UNDERSCORE
    			+ CharacterUtil.separateWordsByCapitalLetterWithUnderscore(viewName).toUpperCase() + CONSTANT_UNDERSCORE
    			+ CharacterUtil.separateWordsByCapitalLetterWithUnderscore(constant).toUpperCase();
    }

    private String popupAttribute(String winId, String id, String type) {

    	// Only upper-cases, without splitting words, e.g. type "list", sheet "main", id "item"
    	// give "POPUP_LIST_MAIN_ITEM".
    	return CONSTANT_POPUP_PREFIX + CONSTANT_UNDERSCORE + type.toUpperCase() + CONSTANT_UNDERSCORE
				+ winId.toUpperCase() + CONSTANT_UNDERSCORE + id.toUpperCase();
    }

    private String inheritanceAttribute(String id, String type) {

        return CONSTANT_INHERITANCE_PREFIX + CONSTANT_UNDERSCORE
        		+ CharacterUtil.separateWordsByCapitalLetterWithUnderscore(type).toUpperCase() + CONSTANT_UNDERSCORE
        		+ CharacterUtil.separateWordsByCapitalLetterWithUnderscore(id).toUpperCase();
    }

    /**
     * Enumeration class of application constant types: VIEW, POPUP and INHERITANCE.
     * 
     */
    public enum ConstantType {
        /**
         * Constant type for view.
         */
        VIEW,
        /**
         * Constant type for popup.
         */
        POPUP,
        /**
         * Constant type for inheritance.
         */
        INHERITANCE
    }
}
