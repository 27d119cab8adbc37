/* Stand-in for the platform library: text helpers. */
package com.core.cbx.common.util;

import java.util.ArrayList;
import java.util.List;

public final class CharacterUtil {

    private CharacterUtil() {
    }

    /** "advancedSearchId" gives "advanced_Search_Id". */
    public static String separateWordsByCapitalLetterWithUnderscore(String text) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (i > 0 && Character.isUpperCase(c) && text.charAt(i - 1) != '_') {
                result.append('_');
            }
            result.append(c);
        }
        return result.toString();
    }

    /** Drops the blanks around each comma: "a , b" gives "a,b". */
    public static String trimCommaSpace(String text) {
        return text == null ? null : text.trim().replaceAll("\\s*,\\s*", ",");
    }

    /**
     * Breaks each line longer than max after a separator that stands outside single-quoted SQL
     * literals (where '' is a quote inside the literal, and a literal may span lines): the last one
     * within max characters, or else the first one past it. A line with no such separator stays whole.
     */
    public static String wrapLine(String text, String separator, int max) {
        StringBuilder result = new StringBuilder();
        boolean quoted = false;
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // the positions just after each separator outside quotes
            List<Integer> breaks = new ArrayList<Integer>();
            for (int j = 0; j < line.length(); j++) {
                if (line.charAt(j) == '\'') {
                    quoted = !quoted;
                } else if (!quoted && line.startsWith(separator, j)) {
                    breaks.add(j + separator.length());
                }
            }
            int start = 0;
            while (line.length() - start > max) {
                int cut = -1;
                for (int end : breaks) {
                    if (end > start + separator.length() && (end - start <= max || cut < 0)) {
                        cut = end;
                    }
                    if (end - start > max && cut > 0) {
                        break;
                    }
                }
                if (cut < 0 || cut >= line.length()) {
                    break;
                }
                result.append(line, start, cut).append('\n');
                start = cut;
            }
            result.append(line, start, line.length());
            if (i < lines.length - 1) {
                result.append('\n');
            }
        }
        return result.toString();
    }
}
