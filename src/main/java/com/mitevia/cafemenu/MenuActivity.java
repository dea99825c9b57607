/*
 * Shows five menu pages in a ViewPager, with tabs above them whose titles come from the tab_titles
 * string array. Each page is a MenuFragment built for its position. On a first start it selects
 * the tab for today's weekday through MenuDayKt. After the activity is recreated, it reselects the
 * tab that onSaveInstanceState stored under "selected_tab".
 */
package com.mitevia.cafemenu;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MenuActivity extends androidx.appcompat.app.AppCompatActivity {
    static {
        new MenuActivity.Companion(null);
    }

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        // Kept in a field because onSaveInstanceState reads the selected position from it.
        dateSelectTabLayout = findViewById(R.id.day_select_tablayout);
        final ViewPager viewPager = findViewById(R.id.menu_pager);
        viewPager.setAdapter(new MenuPagerAdapter(this, getSupportFragmentManager()));
        // Runs after the adapter is set, so the tabs are built from the adapter's page titles.
        dateSelectTabLayout.setupWithViewPager(viewPager);
        // Mask 1 tells the default helper to ignore the 0 and use today's day, so Wednesday gives
        // tab 2, and Monday or a weekend day gives tab 0.
        final int tab = savedInstanceState != null
                ? savedInstanceState.getInt("selected_tab") : MenuDayKt.weekdayToIndex$default(0, 1, null);
        TabLayout.Tab tabObject = dateSelectTabLayout.getTabAt(tab);
        // getTabAt can return null, so an out-of-range saved index leaves the default selection in
        // place.
        if (tabObject != null) tabObject.select();
    }

    @Override protected void onSaveInstanceState(final Bundle outState) {
        Intrinsics.checkNotNullParameter(outState, "outState");
        super.onSaveInstanceState(outState);
        outState.putInt("selected_tab", dateSelectTabLayout.getSelectedTabPosition());
    }

    private TabLayout dateSelectTabLayout;

    private static final class MenuPagerAdapter extends FragmentPagerAdapter {
        private final Context context;

        public MenuPagerAdapter(final Context context, final FragmentManager fm) {
            super(fm);
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(fm, "fm");
            this.context = context;
        }

        /**
         * Positions run 0 to 4, the same indexes that MenuDayKt.weekdayToIndex returns.
         */
        @Override public Fragment getItem(final int position) {
            return MenuFragment.Companion.newInstance(position);
        }

        @Override public int getCount() {
            // Fixed at five pages, so tab_titles needs at least five entries, or getPageTitle
            // throws ArrayIndexOutOfBoundsException.
            return 5;
        }

        @Override public CharSequence getPageTitle(final int position) {
            return this.context.getResources().getStringArray(R.array.tab_titles)[position];
        }
    }

    public static final class Companion {
        private Companion() {}
        public Companion(final DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
