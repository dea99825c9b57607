/*
 * Covers StickyHeaderController's section list and adapter wiring. A fake Section gives
 * predictable titles, view types and ids, so every flat list position can be checked against its
 * header or item. Headers use type 0 and the title's hashCode as id. Positions past the end give
 * INVALID_TYPE and NO_ID, and an empty section adds no rows. The second test checks that the
 * stable-ids setting still reaches the adapter after setSections.
 */
package com.mitevia.cafemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The section list behind the day page: positions to sections, header rows, ids. */
@RunWith(RobolectricTestRunner.class)
public class StickyHeaderControllerTest {
    /**
     * Ids are viewType × 100 + pos, so Deli (type 2) yields 201 to 203, and the expected ids imply
     * that items are counted from 1 inside their section. No view holder is created, because
     * nothing is bound here.
     */
    private static StickyHeaderController.Section<String> section(String title, int count, int viewType) {
        return new StickyHeaderController.Section<String>() {
            @Override public String getTitle() { return title; }
            @Override public int getCount() { return count; }
            @Override public String getItem(int position) { return title + position; }
            @Override public int getViewType() { return viewType; }
            @Override public long getItemId(int pos) { return viewType * 100L + pos; }
            @Override public StickyHeaderController.BindableViewHolder<String> createViewHolder(
                    LayoutInflater inflater, ViewGroup parent) { return null; }
            @Override protected Class<StickyHeaderController.BindableViewHolder<String>> getViewHolderClass() {
                return null;
            }
        };
    }

    @Test public void positionsMapToHeadersAndItemsAndEmptySectionsAreDropped() {
        StickyHeaderController.DefaultSectionList list = new StickyHeaderController.DefaultSectionList();
        list.addSection(section("Empty", 0, 3));
        // A section with zero items adds no header either, so the list stays empty.
        assertTrue(list.isEmpty());
        list.addSection(section("Grill", 2, 1));
        list.addSection(section("Deli", 3, 2));
        // 1 + 2 for Grill plus 1 + 3 for Deli gives 7 rows.
        assertEquals(7, list.getItemCount());

        int[] types = {0, 1, 1, 0, 2, 2, 2, RecyclerView.INVALID_TYPE};
        // Header ids are the title's hashCode, and position 7, past the end, gives NO_ID alongside
        // INVALID_TYPE.
        long[] ids = {"Grill".hashCode(), 101, 102, "Deli".hashCode(), 201, 202, 203, RecyclerView.NO_ID};
        for (int pos = 0; pos < types.length; pos++) {
            assertEquals("type at " + pos, types[pos], list.getItemViewType(pos));
            assertEquals("id at " + pos, ids[pos], list.getItemId(pos));
        }
    }

    @Test public void stableIdsChangeAfterTheListIsShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        StickyHeaderController controller = new StickyHeaderController(activity, recyclerView,
                LayoutInflater.from(activity).inflate(R.layout.list_item_header, null));
        controller.setHasStableIds(true);
        controller.setSections(new StickyHeaderController.DefaultSectionList());
        // setSections has already installed the adapter, so this later call must still reach it.
        controller.setHasStableIds(false);
        assertFalse(recyclerView.getAdapter().hasStableIds());
    }
}
