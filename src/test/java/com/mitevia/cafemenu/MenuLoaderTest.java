/*
 * Tests refresh end to end against a MockWebServer that stands in for all three cafe sites,
 * reached through the JVM proxy. The fixed pages carry the parsing edge cases for each source. One
 * set of tests taps Refresh on Monday's page and checks the stored cache, the footer and the shown
 * rows. The other calls MenuLoader.loadMenu with only one source enabled and compares the whole
 * resulting menu.
 */
package com.mitevia.cafemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Refresh from the three cafe pages, served from this machine. */
@RunWith(RobolectricTestRunner.class)
public class MenuLoaderTest {
    /**
     * Expected result: only the Monday and FRIDAY columns count, since Saturday is skipped and
     * header case and spaces do not matter. In Grill, prefixes such as "VEGETARIAN:" and the
     * "*Gluten Free*" tag are removed. "350 CAL" and the nameless item are dropped, and the three
     * Veggie Burgers merge, keeping the longest description. Pizza holds only TBD and Closed, so
     * it disappears.
     */
    private static final String CLOUD_DINE = "<div class='foodMenuDayColumn'><h1> Monday </h1>"
            + "<span class='stationUL'> Grill </span><ul>"
            + "<li><div class='noNutritionalLink'>VEGETARIAN: Veggie Burger</div><span class='menuRightDiv_li_p'>Bean patty</span></li>"
            + "<li><div class='noNutritionalLink'>Veggie Burger</div><span class='menuRightDiv_li_p'>Bean patty, fries</span></li>"
            + "<li><div class='noNutritionalLink'>Veggie Burger</div></li>"
            + "<li><div class='noNutritionalLink'>FISH OF THE DAY: Cod</div></li>"
            + "<li><div class='noNutritionalLink'>Salad *Gluten Free*</div></li>"
            + "<li><div class='noNutritionalLink'>350 CAL</div></li>"
            + "<li><span class='menuRightDiv_li_p'>no name</span></li></ul>"
            + "<span class='stationUL'>Pizza</span><ul>"
            + "<li><div class='noNutritionalLink'>TBD</div></li><li><div class='noNutritionalLink'>Closed</div></li></ul></div>"
            + "<div class='foodMenuDayColumn'><h1>Saturday</h1><span class='stationUL'>Grill</span>"
            + "<ul><li><div class='noNutritionalLink'>Brunch</div></li></ul></div>"
            + "<div class='foodMenuDayColumn'><h1>FRIDAY</h1><span class='stationUL'>Deli</span>"
            + "<ul><li><div class='noNutritionalLink'>Wrap</div></li></ul></div>";
    /**
     * Only a product-name inside product-details counts, so "Not a product" is left out.
     */
    private static final String TACO_BELL = "<div class='product-details'><div class='product-name'>Crunchwrap</div></div>"
            + "<div class='product-details'><div class='product-name'>Chalupa</div></div>"
            + "<div class='product-name'>Not a product</div>";
    /**
     * The last number of a td id is the weekday plus one: td-1-1 gives 0 (Monday) and td-1-3 gives
     * 2 (Wednesday). The id td-1-2-old is ignored, and so is the second row, which has no station
     * name.
     */
    private static final String STADIUM = "<div class='main'><div class='row'><span class='stationname'>Deli</span>"
            + "<div class='cell_menu_item' id='td-1-1'><span class='weelydesc'>Club</span><span class='weelydesc'>BLT</span></div>"
            + "<div class='cell_menu_item' id='td-1-3'><span class='weelydesc'>Reuben</span></div>"
            + "<div class='cell_menu_item' id='td-1-2-old'><span class='weelydesc'>Ignored</span></div></div>"
            + "<div class='row'><div class='cell_menu_item' id='td-2-1'><span class='weelydesc'>No station</span></div></div></div>";

    private MenuSettings settings;

    @Before public void setUp() throws ReflectiveOperationException {
        TestSupport.resetSingletons();
        settings = MenuSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Keys are the host prefixes that TestSupport.serve dispatches on; a null page makes that site
     * drop the connection.
     */
    private static Map<String, String> pages(String cloudDine, String tacoBell, String stadium) {
        Map<String, String> pages = new HashMap<>();
        pages.put("clouddine", cloudDine);
        pages.put("tacobell", tacoBell);
        pages.put("stadiumcafe", stadium);
        return pages;
    }

    /** Taps Refresh on Monday's page while the pages are served, and returns that page. */
    private static View refreshMonday(Map<String, String> pages) throws Exception {
        MockWebServer server = TestSupport.serve(pages);
        try {
            MenuActivity activity = TestSupport.startOnMonday();
            View page = TestSupport.mondayPage(activity);
            SwipeRefreshLayout spinner = page.findViewById(R.id.menu_swiperefreshlayout);
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            // While the load runs, the spinner is on and the reload button is disabled, which
            // stops a second load from being started from the button.
            assertTrue(spinner.isRefreshing());
            assertFalse(page.findViewById(R.id.reload_button).isEnabled());
            TestSupport.idleUntil(() -> !spinner.isRefreshing());
            assertFalse(spinner.isRefreshing());
            assertTrue(page.findViewById(R.id.reload_button).isEnabled());
            return page;
        } finally {
            // Restores the JVM proxy and stops the server even when an assertion above fails.
            TestSupport.stop(server);
        }
    }

    /**
     * Collects the texts of the rows currently laid out, not of every adapter position; header
     * rows have no text1 and use the header text instead.
     */
    private static Set<String> shownTexts(View page) {
        RecyclerView list = page.findViewById(R.id.menu_recyclerview);
        Set<String> texts = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.text1);
            // Header rows have no text1, so their header text is read instead.
            if (text == null) text = row.findViewById(R.id.list_item_header_text);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    @Test public void refreshMergesTheSourcesDaysStoresAndShowsThem() throws Exception {
        View page = refreshMonday(pages(CLOUD_DINE, TACO_BELL, STADIUM));
        Map<String, Map<String, String>> monday = settings.getMenuData().get(0);
        // Each source adds its own section to Monday; Taco Bell's title has no "name: " prefix,
        // unlike the other two.
        assertEquals(Set.of("Cloud Dine: Grill", "Taco Bell Specials", "Stadium Cafe: Deli"), monday.keySet());
        assertNotNull(settings.getLastUpdated());
        assertEquals("Last updated: " + settings.getLastUpdated(),
                ((TextView) page.findViewById(R.id.menu_footer_text)).getText().toString());
        // containsAll, because only rows that fit on the screen are laid out.
        assertTrue(shownTexts(page).containsAll(Set.of("Cloud Dine: Grill", "Veggie Burger", "Taco Bell Specials")));
    }

    /**
     * Only one of three sources fails, yet the cache is kept whole and lastUpdated stays null from
     * the reset, so one failed fetch fails the whole refresh.
     */
    @Test public void failedFetchStopsTheSpinnerAndKeepsTheCachedMenu() throws Exception {
        Map<Integer, Map<String, Map<String, String>>> cached = Map.of(0, Map.of("Cached", Map.of("Old soup", "")));
        settings.setMenuData(cached);
        View page = refreshMonday(pages(CLOUD_DINE, TACO_BELL, null));
        assertEquals(cached, settings.getMenuData());
        assertNull(settings.getLastUpdated());
        assertEquals(Set.of("Cached", "Old soup"), shownTexts(page));
    }

    /** Loads with only the named source enabled. */
    private Map<Integer, Map<String, Map<String, String>>> loadOnly(String source, Map<String, String> pages)
            throws Exception {
        // Disables every source except the named one.
        Set<String> disabled = new HashSet<>(Set.of("Cloud Dine", "Taco Bell", "Stadium Cafe"));
        disabled.remove(source);
        settings.setDisabledMenus(disabled);
        MockWebServer server = TestSupport.serve(pages);
        try {
            // An array slot so the lambdas can store a result; if the error callback fires, the
            // cast below fails the test with a ClassCastException.
            Object[] result = new Object[1];
            MenuLoader.Companion.getInstance(RuntimeEnvironment.getApplication()).loadMenu(
                    e -> { result[0] = e; return Unit.INSTANCE; },
                    menu -> { result[0] = menu; return Unit.INSTANCE; });
            TestSupport.idleUntil(() -> result[0] != null);
            // Exactly one request shows that the disabled sources were never fetched.
            assertEquals(1, server.getRequestCount());
            @SuppressWarnings("unchecked")
            Map<Integer, Map<String, Map<String, String>>> menu = (Map<Integer, Map<String, Map<String, String>>>) result[0];
            return menu;
        } finally {
            TestSupport.stop(server);
        }
    }

    @Test public void cloudDineSkipsWeekendsAndNoiseKeepsLongestDescriptionsAndDropsEmptySections() throws Exception {
        // The expected menu follows from the notes on CLOUD_DINE: Veggie Burger keeps "Bean patty,
        // fries", the longest of its descriptions.
        Map<Integer, Map<String, Map<String, String>>> menu = loadOnly("Cloud Dine", pages(CLOUD_DINE, null, null));
        assertEquals(Map.of(
                0, Map.of("Cloud Dine: Grill", Map.of("Veggie Burger", "Bean patty, fries", "Cod", "", "Salad", "")),
                4, Map.of("Cloud Dine: Deli", Map.of("Wrap", ""))), menu);
    }

    @Test public void tacoBellSpecialsAreOnEveryWeekday() throws Exception {
        // Taco Bell's page has no days, so the same section is expected on all five weekdays.
        Map<String, Map<String, String>> specials = Map.of("Taco Bell Specials", Map.of("Crunchwrap", "", "Chalupa", ""));
        assertEquals(Map.of(0, specials, 1, specials, 2, specials, 3, specials, 4, specials),
                loadOnly("Taco Bell", pages(null, TACO_BELL, null)));
    }

    @Test public void stadiumCellIdsNameTheWeekdayAndOtherIdsAreIgnored() throws Exception {
        assertEquals(Map.of(
                0, Map.of("Stadium Cafe: Deli", Map.of("Club", "", "BLT", "")),
                2, Map.of("Stadium Cafe: Deli", Map.of("Reuben", ""))),
                loadOnly("Stadium Cafe", pages(null, null, STADIUM)));
    }
}
