/*
 * Exercises one day page in the real activity, which reads everything from MenuSettings. It stores
 * a menu, then checks the list rows, the sticky header, the footer and the data versus no-data
 * views. It drives the menu-choice dialog (save, cancel, save without a change), watching the mock
 * server for the reload. The last test checks the credit links.
 */
package com.mitevia.cafemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The day page from the cache, choosing menus and the credits. */
@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {
    /**
     * The settings singleton the page reads, fetched after the reset so it belongs to this test's
     * application.
     */
    private MenuSettings settings;

    @Before public void setUp() throws ReflectiveOperationException {
        TestSupport.resetSingletons();
        settings = MenuSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the text of the TextView with the given id under view; a missing id would end in a
     * NullPointerException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Two sections with two and one items give 5 rows, because each section adds a header row:
     * Grill(0), Burger(1), Fries(2), Soup(3), Tomato(4).
     */
    @Test public void dayPageShowsStoredSectionsItemsAndLastUpdated() {
        Map<String, String> grill = new LinkedHashMap<>();
        grill.put("Burger", "Beef patty");
        grill.put("Fries", "");
        Map<String, Map<String, String>> monday = new LinkedHashMap<>();
        monday.put("Grill", grill);
        monday.put("Soup", Collections.singletonMap("Tomato", ""));
        // Only day 0 gets data, which is the page that startOnMonday shows.
        settings.setMenuData(Collections.singletonMap(0, monday));
        Date updated = new Date(1_700_000_000_000L);
        settings.setLastUpdated(updated);

        View page = TestSupport.mondayPage(TestSupport.startOnMonday());
        RecyclerView list = page.findViewById(R.id.menu_recyclerview);
        assertEquals(5, list.getAdapter().getItemCount());
        View[] rows = new View[5];
        // Assumes all five rows are laid out; a row off screen would have no view holder here.
        for (int i = 0; i < rows.length; i++) rows[i] = list.findViewHolderForAdapterPosition(i).itemView;
        assertEquals("Grill", text(rows[0], R.id.list_item_header_text));
        assertEquals("Burger", text(rows[1], R.id.text1));
        assertEquals("Beef patty", text(rows[1], R.id.text2));
        assertEquals(View.VISIBLE, rows[1].findViewById(R.id.text2).getVisibility());
        assertEquals("Fries", text(rows[2], R.id.text1));
        // An empty description hides the second line rather than showing an empty one.
        assertEquals(View.GONE, rows[2].findViewById(R.id.text2).getVisibility());
        assertEquals("Soup", text(rows[3], R.id.list_item_header_text));
        assertEquals("Tomato", text(rows[4], R.id.text1));

        View sticky = page.findViewById(R.id.menu_recyclerview_header);
        assertEquals(View.VISIBLE, sticky.getVisibility());
        // The pinned header repeats the first section's title while the list is at its top.
        assertEquals("Grill", text(sticky, R.id.list_item_header_text));
        // The footer shows the Date's own toString form after the fixed prefix.
        assertEquals("Last updated: " + updated, text(page, R.id.menu_footer_text));
        assertEquals(View.VISIBLE, page.findViewById(R.id.menu_data).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.menu_no_data).getVisibility());
    }

    /**
     * After the reset nothing is stored, so Monday shows the no-data view with an enabled reload
     * button, and the footer says never.
     */
    @Test public void dayWithNothingShowsNoDataViewWithReloadAndNever() {
        View page = TestSupport.mondayPage(TestSupport.startOnMonday());
        assertEquals(View.GONE, page.findViewById(R.id.menu_data).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.menu_no_data).getVisibility());
        assertTrue(page.findViewById(R.id.reload_button).isEnabled());
        assertEquals("Last updated: never", text(page, R.id.menu_footer_text));
    }

    /**
     * Opens the menu-choice dialog from the options menu and checks that it lists the three cafes.
     */
    private static AlertDialog openMenuSelection(MenuActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_menu_menus);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        assertEquals(3, items.getCount());
        return dialog;
    }

    /**
     * All three pages answer with empty HTML, so a reload can finish and set lastUpdated, which
     * the wait below keys on.
     */
    @Test public void saveWithAChangeStoresDisabledMenusAndReloadsWithoutThem() throws Exception {
        MockWebServer server = TestSupport.serve(Map.of(
                "clouddine", "<html></html>", "tacobell", "<html></html>", "stadiumcafe", "<html></html>"));
        try {
            AlertDialog dialog = openMenuSelection(TestSupport.startOnMonday());
            ListView items = dialog.getListView();
            assertEquals("Taco Bell", items.getItemAtPosition(1).toString());
            for (int i = 0; i < 3; i++) assertTrue(items.isItemChecked(i));
            // Toggles position 1 (Taco Bell) from checked to unchecked; the view argument may be
            // null for a list click.
            items.performItemClick(null, 1, 1);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The reload sets lastUpdated when it finishes, so a non-null value means the requests
            // below are all recorded.
            TestSupport.idleUntil(() -> settings.getLastUpdated() != null);

            assertEquals(Collections.singleton("Taco Bell"), settings.getDisabledMenus());
            Set<String> hosts = new HashSet<>();
            // Takes every recorded request; only the two enabled cafes' hosts may appear, proving
            // the disabled one is not fetched.
            for (int i = server.getRequestCount(); i > 0; i--) hosts.add(server.takeRequest().getHeader("Host"));
            assertEquals(new HashSet<>(Arrays.asList("clouddine.example.com", "stadiumcafe.example.com")), hosts);
        } finally {
            TestSupport.stop(server);
        }
    }

    @Test public void cancelOrSaveWithoutAChangeStoresNothingAndDoesNotReload() {
        MenuActivity activity = TestSupport.startOnMonday();
        View page = TestSupport.mondayPage(activity);
        AlertDialog dialog = openMenuSelection(activity);
        // Unchecks the first cafe and then cancels, which must store nothing.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getDisabledMenus().isEmpty());

        dialog = openMenuSelection(activity);
        // The reopened dialog shows the item checked again, so the cancelled toggle was not kept.
        assertTrue(dialog.getListView().isItemChecked(0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getDisabledMenus().isEmpty());
        // Saving with no change must not start a reload, so the spinner stays off and no server is
        // needed.
        assertFalse(((SwipeRefreshLayout) page.findViewById(R.id.menu_swiperefreshlayout)).isRefreshing());
    }

    /**
     * The credits message carries one URLSpan per cafe page, and needs LinkMovementMethod so the
     * links react to taps.
     */
    @Test public void creditsDialogLinksTheThreeAddresses() {
        shadowOf(TestSupport.startOnMonday()).clickMenuItem(R.id.menu_credits);
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        Set<String> links = new HashSet<>();
        for (URLSpan span : ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class)) {
            links.add(span.getURL());
        }
        assertEquals(new HashSet<>(Arrays.asList("http://clouddine.example.com/menu",
                "http://tacobell.example.com/menu", "http://stadiumcafe.example.com/menu")), links);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
    }
}
