/*
 * Merges labels gathered by a LabelCollector into per-module tab-separated resource files under
 * the configured target path. For each module, update loads the existing file into a map keyed
 * id:locale, adds or replaces entries for every configured locale, and then rewrites the whole
 * file sorted by ID and locale. Non-blank English values from the collector replace the stored
 * ones. Other locales only get an empty placeholder when the key is missing, so translations
 * already in the file survive. The rows use the five-column title that LabelSqlGenerator reads.
 */
package com.core.cbx.generator.util;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.generator.Configuration;
import com.core.cbx.generator.GeneratorConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;

public final class LabelUpdater {

    /** 默认locale. **/

    public static final String DEFAULT_LOCALE = "en_US";
    /**
     * Resolved against the target path; %1$s is the module name, or system for a blank module.
     */
    private static final String LABEL_RESOURCES_FILE_PATH = "src/main/resources/labels/%1$s.txt";

    private static final CNTLogger log = LogFactory.getLogger(LabelUpdater.class);

    private LabelUpdater() {
    }

    public static void update(MsgCollector messageCollector, LabelCollector labelCollector) throws IOException {
        // Falls back to en_US alone when the linguals setting is blank. Otherwise the entries are
        // taken exactly as split on commas, without trimming.
        String[] locales = { DEFAULT_LOCALE };
        String linguals = Configuration.getConfiguration().get("linguals");
        if (StringUtils.isNotBlank(linguals)) {
            locales = linguals.split(",");
        }

        for (Map.Entry<String, Map<String, String>> moduleEntry : labelCollector.getModuleLabels().entrySet()) {
            String module = moduleEntry.getKey();
            // Loaded once per module so every locale pass edits the same map before the single
            // write below.
            Map<String, String[]> labels = loadExistLabels(messageCollector,module);
            for (String locale : locales) {
                for (Map.Entry<String, String> entry : moduleEntry.getValue().entrySet()) {
                    String key = entry.getKey();
                    String value = escapeValue(entry.getValue());
                    log.debug("Check label key " + key + ":" + value + " in locale " + locale);
                    // For en_US, a non-blank collected value overwrites the stored row. For any
                    // other locale, or for a blank value, a row is added only when the key is
                    // absent, and then with an empty label. For example, key save with value Save
                    // under locales en_US,zh_CN yields save:en_US set to Save, and save:zh_CN
                    // empty unless already present.
                    if (StringUtils.isNotBlank(value) && DEFAULT_LOCALE.equals(locale)) {
                        String[] data = { key, "label", module, locale, value };
                        labels.put(key + ":" + locale, data);
                        log.debug("Set default label " + key + ":" + value + " in locale " + locale);
                    } else if (!labels.containsKey(key + ":" + locale)) {
                        // 设置默认非英文的label key为空
                        String[] data = { key, "label", module, locale, "" };
                        labels.put(key + ":" + locale, data);
                    }
                }
            }

            writeLabels(labels,module);
        }
    }

    /**
     * Builds a readable label from a camel-case key: the first letter is title-cased and a space
     * goes before each ASCII capital. The padding spaces let the whole-word replacements reach the
     * first and last word. For example, itemNo becomes Item No. and emailOrTel becomes Email /
     * Tel.
     */
    private static String genDefaultLabel(String key) {
        StringBuffer sb = new StringBuffer();
        if (StringUtils.isNotBlank(key)) {
            sb.append(" ");
            for (int i = 0; i < key.length(); i++) {
                char c = key.charAt(i);

                if (i == 0) {
                    sb.append(Character.toTitleCase(c));
                } else {
                    if (CharUtils.isAsciiAlphaUpper(c)) {
                        sb.append(" ");
                    }
                    sb.append(c);
                }
            }
            sb.append(" ");
        }

        String dl = sb.toString();
        dl = dl.replace(" No ", " No. ").replace(" Or ", " / ")
                .replace(" Tel ", " Tel. ");
        return StringUtils.trim(dl);
    }

    /**
     * Truncates and rewrites the module file in full, title first. FileWriter uses the platform
     * default encoding, as does the reader in loadExistLabels.
     */
    private static void writeLabels(Map<String, String[]> labels,String module) throws IOException {
        File f = getLabelFile(module);
        String[] title = { "ID(*)", "Type(*)", "Module(*)", "Locale(*)",
                "Label" };
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(f));
            writeLine(writer, title, false);

            List<String[]> values = new ArrayList<String[]>(labels.values());
            // Ordering by ID and then by locale (cells 0 and 3) keeps the output stable between
            // runs, since the HashMap has no order of its own.
            Collections.sort(values, new Comparator<String[]>() {
                @Override
                public int compare(String[] o1, String[] o2) {
                    return o1[0].equals(o2[0]) ? o1[3].compareTo(o2[3])
                            : o1[0].compareTo(o2[0]);
                }
            });

            for (String[] val : values) {
                writeLine(writer, val, true);
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Each row after the title is preceded by a line break, so the file ends without a trailing
     * newline. Null cells become empty text between tabs.
     */
    private static void writeLine(BufferedWriter writer, String[] values,
            boolean newLine) throws IOException {
        if (newLine) {
            writer.newLine();
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            String v = values[i];

            if (i > 0) {
                sb.append("\t");
            }

            if (v == null) {
                sb.append("");
            } else {
                sb.append(v);
            }
        }

        writer.write(sb.toString());
    }

    private static Map<String, String[]> loadExistLabels(
            MsgCollector messageCollector,String module) throws IOException {
        Map<String, String[]> labels = new HashMap<String, String[]>();
        File f = getLabelFile(module);
        BufferedReader br = null;

        if (f.exists()) {
            messageCollector.log("Update label resources file: "
                    + f.getAbsolutePath());
            try {
                br = new BufferedReader(new InputStreamReader(
                        new FileInputStream(f)));
                String strLine;
                // Discards the title line.
                br.readLine();
                while ((strLine = br.readLine()) != null) {
                    if (StringUtils.isNotBlank(strLine)) {
                        // Rows are padded to five cells, and missing trailing columns stay null
                        // until writeLine prints them as empty. A later row with the same ID and
                        // locale replaces an earlier one.
                        String[] newVals = new String[5];
                        String[] vals = strLine.split("\t");
                        for (int i = 0; i < vals.length; i++) {
                            newVals[i] = vals[i];
                        }

                        labels.put(newVals[0] + ":" + newVals[3], newVals);
                    }
                }
            } finally {
                if (br != null) {
                    br.close();
                }
            }
        } else {
            // Creates the folders now so that the FileWriter in writeLabels can create the file
            // later.
            FileUtils.forceMkdir(f.getParentFile());
            messageCollector.log("Create label resources file: "
                    + f.getAbsolutePath());
        }

        return labels;
    }

    private static File getLabelFile(String module) {
        String fileName = StringUtils.isBlank(module) ? "system" : module;

        String targetpath = Configuration.getConfiguration().get(GeneratorConstants.CONFIG_TARGET_PATH);
        return new File(targetpath,
                String.format(LABEL_RESOURCES_FILE_PATH, fileName));
    }

    private static String escapeValue(String value) {
        // Replaces the single ellipsis character with three dots; a null value stays null and is
        // then treated as blank by update.
        return StringUtils.replace(value, "\u2026", "...");
    }

    /**
     * Properties whose keys() enumeration lists the keys in ascending order; the keys are copied
     * into a Vector and sorted on every call.
     */
    public static class SortedProperties extends Properties {

        private static final long serialVersionUID = 1L;

        @Override
        public Enumeration keys() {
            Enumeration keysEnum = super.keys();
            Vector<String> keyList = new Vector<String>();
            while (keysEnum.hasMoreElements()) {
                keyList.add((String) keysEnum.nextElement());
            }
            Collections.sort(keyList);
            return keyList.elements();
        }
    }
}
