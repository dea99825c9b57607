/*
 * Checks that MenuSettings writes through to the "settings" shared preferences: a fresh instance
 * must read back what the last one stored. It covers the menu map (keys included), unreadable
 * stored data, and lastUpdated with its null encoding.
 */
package com.mitevia.cafemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cache that the day page, refresh and the menu choice rest on: what MenuSettings stores is
 * what a new start reads.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuSettingsTest {
    /**
     * The same application context for every getInstance call, so both instances share one
     * preferences file.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws ReflectiveOperationException {
        TestSupport.resetSingletons();
    }

    /** A new process: the instance and its cache are gone, the preferences stay. */
    private MenuSettings restarted() {
        // Clearing the instance makes the next getInstance build a new one, which can only read
        // from the preferences.
        MenuSettings.setInstance(null);
        return MenuSettings.getInstance(context);
    }

    @Test public void menuDataIsReadBackInTheShapeItWasStored() {
        Map<Integer, Map<String, Map<String, String>>> menu = Map.of(
                0, Map.of("Grill", Map.of("Burger", "Beef", "Fries", "")),
                4, Map.of("Deli", Map.of("Wrap", "")));
        MenuSettings.getInstance(context).setMenuData(menu);
        Map<Integer, Map<String, Map<String, String>>> read = restarted().getMenuData();
        assertEquals(menu, read);
        // Keys must come back as Integer so that lookups such as get(0) elsewhere keep working.
        assertEquals(Integer.class, read.keySet().iterator().next().getClass());
    }

    @Test public void unreadableStoredMenuDataIsReadAsNoData() {
        // Writes broken text straight under "menu_data"; commit is synchronous, so the new
        // instance is sure to see it.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("menu_data", "{not json").commit();
        // Reading must give an empty map rather than throw, so the page falls back to its no-data
        // view.
        assertTrue(restarted().getMenuData().isEmpty());
    }

    @Test public void lastUpdatedNullIsStoredAsZeroAndReadBackAsNull() {
        Date date = new Date(1_700_000_000_000L);
        MenuSettings.getInstance(context).setLastUpdated(date);
        assertEquals(date, restarted().getLastUpdated());
        MenuSettings.getInstance(context).setLastUpdated(null);
        // The default of -1 shows the key exists: null is written as 0, and 0 is read back as
        // null.
        assertEquals(0L, context.getSharedPreferences("settings", Context.MODE_PRIVATE).getLong("last_updated", -1));
        assertNull(restarted().getLastUpdated());
    }
}
