/* Stand-in for the platform library: the platform's date-time value. format() tokens: YYYY MM DD hh mm ss fff. */
package com.core.cbx.common.type;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTime {

    /** Date texts a workbook cell gives: POI's date cell text first, then ISO forms. */
    private static final String[] PATTERNS = {"dd-MMM-yyyy", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy"};

    private final Calendar calendar = Calendar.getInstance();

    private DateTime(Date date) {
        calendar.setTime(date);
    }

    public DateTime(String text) {
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setLenient(false);
            try {
                calendar.setTime(format.parse(text.trim()));
                return;
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("Not a date: " + text);
    }

    public static DateTime now() {
        return new DateTime(new Date());
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    /** The wall-clock time of this value read in the given zone, as epoch milliseconds. */
    public long getMilliseconds(TimeZone zone) {
        Calendar inZone = Calendar.getInstance(zone);
        inZone.clear();
        inZone.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        inZone.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND));
        return inZone.getTimeInMillis();
    }

    public String format(String pattern) {
        String javaPattern = pattern.replace("YYYY", "yyyy").replace("DD", "dd").replace("hh", "HH")
                .replace("fff", "SSS");
        return new SimpleDateFormat(javaPattern, Locale.ENGLISH).format(calendar.getTime());
    }

    @Override
    public String toString() {
        return format("YYYY-MM-DD hh:mm:ss");
    }
}
