/*
 * Maps a Calendar day-of-week value to a menu tab index from 0 to 4.
 */
package com.mitevia.cafemenu;

import java.util.Calendar;

public final class MenuDayKt {
    /**
     * Tuesday to Friday give 1 to 4; every other value, including Monday, Saturday (7), Sunday and
     * out-of-range numbers, gives 0.
     */
    public static final int weekdayToIndex(int maybeWeekday) {
        switch (maybeWeekday) {
            case Calendar.TUESDAY: return 1;
            case Calendar.WEDNESDAY: return 2;
            case Calendar.THURSDAY: return 3;
            case Calendar.FRIDAY: return 4;
            default: return 0;
        }
    }

    public static int weekdayToIndex$default(int currentDay, int mask, Object obj) {
        // bit 0 of the mask: no day given, use today's day of the week
        if ((mask & 1) != 0) {
            // Calendar.getInstance uses the default time zone and locale, so "today" follows the
            // device settings.
            currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        }
        return weekdayToIndex(currentDay);
    }
}
