/*
 * Checks the week tabs on the real activity: five weekday titles, today's tab selected on start,
 * and a chosen tab kept across recreate. It also checks the day-to-index mapping in MenuDayKt
 * directly, including the Kotlin default-argument bridge.
 */
package com.mitevia.cafemenu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The week tabs. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    @Before public void setUp() throws ReflectiveOperationException {
        // Drops the app singletons so this test's fresh application is not served state from an
        // earlier test.
        TestSupport.resetSingletons();
    }

    @Test public void showsWeekdayTabsSelectsTodayAndKeepsTheTabOnRecreate() {
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = controller.get().findViewById(R.id.day_select_tablayout);
        String[] titles = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], tabs.getTabAt(i).getText().toString());

        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar.MONDAY is 2, so Wednesday (4) gives index 2, while Saturday (7) or Sunday (1)
        // fall back to tab 0.
        int expected = today >= Calendar.MONDAY && today <= Calendar.FRIDAY ? today - Calendar.MONDAY : 0;
        assertEquals(expected, tabs.getSelectedTabPosition());

        int other = expected == 4 ? 3 : 4; // neither today nor the fallback 0
        tabs.getTabAt(other).select();
        // recreate destroys and rebuilds the activity, so the tab can only survive through saved
        // state; idling lets the restore finish before the check.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        tabs = controller.get().findViewById(R.id.day_select_tablayout);
        assertEquals(other, tabs.getSelectedTabPosition());
    }

    @Test public void weekdayToIndexMapsTuesdayToFridayAndFallsBackToMonday() {
        assertEquals(0, MenuDayKt.weekdayToIndex(Calendar.MONDAY));
        assertEquals(1, MenuDayKt.weekdayToIndex(Calendar.TUESDAY));
        assertEquals(2, MenuDayKt.weekdayToIndex(Calendar.WEDNESDAY));
        assertEquals(3, MenuDayKt.weekdayToIndex(Calendar.THURSDAY));
        assertEquals(4, MenuDayKt.weekdayToIndex(Calendar.FRIDAY));
        assertEquals(0, MenuDayKt.weekdayToIndex(Calendar.SATURDAY));
        assertEquals(0, MenuDayKt.weekdayToIndex(Calendar.SUNDAY));
        // A value outside Calendar's day range also maps to Monday's index 0.
        assertEquals(0, MenuDayKt.weekdayToIndex(42));
        // without mask bit 0 the given day is used, not today's
        assertEquals(3, MenuDayKt.weekdayToIndex$default(Calendar.THURSDAY, 0, null));
    }
}
