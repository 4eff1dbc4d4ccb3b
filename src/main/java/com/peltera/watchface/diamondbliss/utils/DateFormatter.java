package com.peltera.watchface.diamondbliss.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date as {@code lines} strings. Format 0 is the day of the month; format 1, the default,
 * and any other give weekday, month and day, with the weekday on the first of two lines.
 */
public class DateFormatter {
    private final int lines;
    private final int format;
    private final boolean abbreviated;

    public DateFormatter(int lines, int format, boolean abbreviated) {
        this.lines = lines;
        this.format = format;
        this.abbreviated = abbreviated;
    }

    public String[] getDateStringArray() {
        Date today = new Date();
        // Unset entries stay null. Format 0 fills only the first entry, and with lines above 2 the
        // rest stay empty. With lines of 0 the first write throws.
        String[] dateStrings = new String[lines];
        if (format == 0) {
            dateStrings[0] = new SimpleDateFormat("d", Locale.getDefault()).format(today);
            return dateStrings;
        }
        // EEE gives the short weekday name and EEEE the full one, both in the default locale.
        String weekday = abbreviated ? "EEE" : "EEEE";
        if (lines >= 2) {
            dateStrings[0] = new SimpleDateFormat(weekday, Locale.getDefault()).format(today);
            dateStrings[1] = new SimpleDateFormat("MMM, d", Locale.getDefault()).format(today);
        } else {
            // A single line holds weekday, month and day together.
            dateStrings[0] = new SimpleDateFormat(weekday + " MMM, d", Locale.getDefault()).format(today);
        }
        return dateStrings;
    }
}
