/* Stand-in for the platform library: text helpers. */
package com.core.cbx.common.util;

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
     * Breaks each line longer than max after a separator: the last one within max characters, or
     * else the first one past it. A line with no separator stays whole.
     */
    public static String wrapLine(String text, String separator, int max) {
        StringBuilder result = new StringBuilder();
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            while (line.length() > max) {
                int cut = line.lastIndexOf(separator, max - separator.length());
                if (cut <= 0) {
                    cut = line.indexOf(separator, max);
                }
                if (cut < 0 || cut + separator.length() >= line.length()) {
                    break;
                }
                result.append(line, 0, cut + separator.length()).append('\n');
                line = line.substring(cut + separator.length());
            }
            result.append(line);
            if (i < lines.length - 1) {
                result.append('\n');
            }
        }
        return result.toString();
    }
}
