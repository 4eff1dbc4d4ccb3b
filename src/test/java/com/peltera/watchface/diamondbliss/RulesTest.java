/*
 * Pins down the app's pure rules: weather condition codes to icon numbers, title-casing of
 * descriptions, Fahrenheit to Celsius rounding, the date strings for each layout and when a timed
 * check is due. Each test compares fixed inputs with expected values. The date test is the
 * exception: it builds its expectations from today's date in the default locale, so it holds on
 * any day.
 */
package com.peltera.watchface.diamondbliss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.peltera.watchface.diamondbliss.utils.DateFormatter;
import com.peltera.watchface.diamondbliss.utils.PelteraData;
import com.peltera.watchface.diamondbliss.utils.Utils;
import com.peltera.watchface.diamondbliss.watchface.ConverterUtil;
import com.peltera.watchface.diamondbliss.weather.OpenWeather.ConvertCondition;
import com.peltera.watchface.diamondbliss.weather.OpenWeather.StringFormater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void conditionCodesMapByRangeAndFallBackToNotAvailable() {
        // Pairs of code and expected icon, picked at the edges of each range. 200 and 232 share 4
        // while 233 falls through to 3200, and 502 to 504 give 12 while 510 gives 3200. 0 and -1
        // lie outside every range.
        int[][] codeToIcon = {
                {200, 4}, {232, 4}, {233, 3200}, {300, 9}, {321, 9}, {500, 11}, {501, 11}, {502, 12}, {504, 12},
                {510, 3200}, {511, 10}, {520, 11}, {521, 11}, {522, 12}, {531, 12}, {600, 14}, {601, 16},
                {602, 41}, {611, 8}, {612, 8}, {613, 3200}, {615, 5}, {620, 5}, {621, 10}, {622, 10}, {701, 15},
                {771, 15}, {781, 2}, {800, 32}, {801, 44}, {804, 44}, {900, 2}, {902, 2}, {903, 25}, {904, 36},
                {905, 24}, {906, 17}, {951, 44}, {952, 20}, {955, 20}, {956, 24}, {957, 24}, {959, 24},
                {960, 37}, {961, 2}, {962, 2}, {963, 3200}, {0, 3200}, {-1, 3200}};
        for (int[] pair : codeToIcon) {
            // The message carries the code, so a failure names the pair that broke.
            assertEquals("code " + pair[0], pair[1], ConvertCondition.ConvertConditionResult(pair[0]));
        }
    }

    @Test
    public void capitalizeTitleCasesEachWord() {
        assertEquals("Light Rain", StringFormater.capitalize("light RAIN"));
        assertEquals("Clear", StringFormater.capitalize("CLEAR"));
        assertEquals("", StringFormater.capitalize(""));
        // Runs of spaces are kept as they stand rather than collapsed.
        assertEquals("Light  Rain", StringFormater.capitalize("light  rain"));
    }

    @Test
    public void fahrenheitToCelsiusRoundsToNearestDegree() {
        assertEquals(10, ConverterUtil.convertFahrenheitToCelsius(50));
        assertEquals(0, ConverterUtil.convertFahrenheitToCelsius(32));
        // 33 °F is 0.56 °C, which rounds up to 1, and 0 °F is -17.78 °C, which rounds to -18; -40
        // reads the same on both scales.
        assertEquals(1, ConverterUtil.convertFahrenheitToCelsius(33));
        assertEquals(-18, ConverterUtil.convertFahrenheitToCelsius(0));
        assertEquals(-40, ConverterUtil.convertFahrenheitToCelsius(-40));
    }

    @Test
    public void dateFormatterGivesDayOrWeekdayMonthDayOnOneOrTwoLines() {
        Date today = new Date();
        String day = new SimpleDateFormat("d", Locale.getDefault()).format(today);
        String weekday = new SimpleDateFormat("EEEE", Locale.getDefault()).format(today);
        String shortWeekday = new SimpleDateFormat("EEE", Locale.getDefault()).format(today);
        String monthDay = new SimpleDateFormat("MMM, d", Locale.getDefault()).format(today);

        assertEquals(day, new DateFormatter(1, 0, true).getDateStringArray()[0]);
        assertArrayEquals(new String[] {weekday + " " + monthDay},
                new DateFormatter(1, 1, false).getDateStringArray());
        assertArrayEquals(new String[] {shortWeekday + " " + monthDay},
                new DateFormatter(1, 5, true).getDateStringArray());
        // With 2 as the first argument, the short weekday and the month-day come back as two
        // entries instead of one string joined by a space.
        assertArrayEquals(new String[] {shortWeekday, monthDay}, new DateFormatter(2, 1, true).getDateStringArray());
    }

    @Test
    public void timeToCheckOnceTheIntervalHasPassed() {
        Context context = RuntimeEnvironment.getApplication();
        PelteraData data = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");
        // Nothing is stored under the key yet, so a check is due; 2,700,000 ms is 45 minutes.
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", 2700000L));
        data.putLong("weatherLastChecked", System.currentTimeMillis() - 2700000L);
        // A stamp a full interval old is due again.
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", 2700000L));
        data.putLong("weatherLastChecked", System.currentTimeMillis() - 2600000L);
        // 2,600,000 ms is 100 seconds short of the interval, so no check is due yet.
        assertFalse(Utils.timeToCheck(data, "weatherLastChecked", 2700000L));
    }
}
