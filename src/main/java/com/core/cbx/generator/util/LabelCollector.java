/*
 * Builds label keys by joining "lbl" and the given parts with dots. Every key it returns is
 * recorded, with a null default text, in the current module's map. switchModule chooses which map
 * receives new keys, and setDefaultLabel can only fill keys already recorded there. The "system"
 * map is current from construction until switchModule is called.
 */
package com.core.cbx.generator.util;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LabelCollector {
	public static final String LABEL_PREFIX = "lbl";
	public static final String LABEL_SEPARATOR = ".";
	public static final String LABEL_HEADER = "header";
	public static final String LABEL_FOOTER = "footer";
	public static final String LABEL_TOOLBAR = "toolbar";
	public static final String LABEL_NAVIMODULE = "navi.module";
	public static final String LABEL_NAVIENTRY = "navi.entry";
	public static final String LABEL_DASHBOARD_MODULE = "dashboard.module";
	public static final String LABEL_DASHBOARD_ENTRY = "dashboard.entry";

	private static final CNTLogger log = LogFactory.getLogger(LabelCollector.class);

	
	/**
	 * Key maps per module name; labels always refers to one of the maps stored here.
	 */
	private final Map<String, Map<String, String>> moduleLabels = new HashMap<String, Map<String, String>>();
	private Map<String, String> labels = new HashMap<String, String>();
	private String moduleId;
	
	public LabelCollector() {
		moduleLabels.put("system", labels);
	}
	
	public String naviModule(String naviModule) {
		return label(LABEL_NAVIMODULE, naviModule);
	}

	public String dashboardModule(String naviModule) {
		return label(LABEL_DASHBOARD_MODULE, naviModule);
	}
	public String dashboardEntry(String naviEntryId) {
		return label(LABEL_DASHBOARD_ENTRY, naviEntryId);
	}
	
	public String naviEntry(String naviEntry) {
		return label(LABEL_NAVIENTRY, naviEntry);		
	}
	
	/**
	 * Sets the prefix for later headerField and footerField keys without switching maps:
	 * module("po") returns "lbl.po", then headerField("qty") returns "lbl.po.header.qty".
	 */
	public String module(String moduleId) {
		this.moduleId = moduleId;
		return label(moduleId);
	}
	public String headerField(String fieldId){
		return label(moduleId, LABEL_HEADER, fieldId);
	}
	
	public String footerField(String fieldId){
		return label(moduleId, LABEL_FOOTER, fieldId);
	}
	
	public String toolbarBtn(String btnId) {
		return label(LABEL_TOOLBAR, btnId);
	}
	
	/**
	 * Like module, this makes later header and footer keys use the window id as prefix.
	 */
	public String popupWin(String winId) {
		moduleId = winId;
		return label(winId);
	}

	/**
	 * Blank parts are skipped, so label(null, "header", "x") gives "lbl.header.x". Recording an
	 * existing key again resets its default text to null.
	 */
	public String label(String... keys) {
		StringBuilder sb = new StringBuilder();
		sb.append(LABEL_PREFIX);
		for (String key : keys) {
			if (StringUtils.isNotBlank(key)) {
				sb.append(LABEL_SEPARATOR);
				sb.append(key);
			}
		}
		String lbl = sb.toString();
		labels.put(lbl, null);
		return lbl;
	}
	
	/**
	 * Returns null and records nothing when either part is blank; otherwise "lbl.po" and "qty"
	 * give "lbl.po.qty".
	 */
	public String labelFromParent(String parentLabel, String currentId) {
		if (StringUtils.isBlank(currentId) || StringUtils.isBlank(parentLabel)) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		String lbl = sb.append(parentLabel).append(LABEL_SEPARATOR).append(currentId).toString();
		labels.put(lbl, null);
		return lbl;
	}
	
	public void setDefaultLabel(String key, String value) {
		log.debug("++++++++++++++++++++ setDefaultLabel " + key + " : " + value);
		// Keys not already recorded for the current module are ignored, so defaults cannot add new
		// labels.
		if (labels.containsKey(key)) {
			log.debug("++++++++++++++++++++ update default label " + key + " : " + value);
			labels.put(key, value);
		}
	}
	/**
	 * Returns the current module's live map, which later label calls keep changing.
	 */
	public Map<String, String> getLabels() {
		return labels;
	}
	
	/**
	 * A blank name selects the "system" map. An unknown name gets a new empty map, stored so later
	 * switches return to it.
	 */
	public void switchModule(String module) {
		if (StringUtils.isBlank(module)) {
			labels = moduleLabels.get("system");
		} else if (!moduleLabels.containsKey(module)) {
			labels = new HashMap<String, String>();
			moduleLabels.put(module, labels);
		} else {
			labels = moduleLabels.get(module);
		}
	}
	
	public Map<String, Map<String, String>> getModuleLabels() {
		return moduleLabels;
	}
}
