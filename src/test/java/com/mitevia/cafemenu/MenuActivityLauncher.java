/*
 * Drives the real activity in Robolectric and prints the screen. It prints the action bar title,
 * the tabs with the selected one in brackets, then every visible text on the current page in
 * depth-first order. Fetching only happens when a proxy host is set, and the second print waits
 * for the page's spinner to stop.
 */
package com.mitevia.cafemenu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric is its Android here. Opens MenuActivity as Android does for a
 * user and prints what the screen shows. With -Dhttp.proxyHost and -Dhttp.proxyPort it then taps
 * Refresh, so the three cafe pages are fetched through that proxy, and prints the screen again.
 * Run: mvn -q test -Dtest=MenuActivityLauncher (not picked up by the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityLauncher {
    @Test public void start() throws InterruptedException {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Runs the work that setup posted to the paused main looper, so the first print shows the
        // finished page.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity);
        // Without a proxy host, Refresh is skipped and nothing is fetched.
        if (System.getProperty("http.proxyHost") != null) {
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            SwipeRefreshLayout spinner = page(activity).requireView().findViewById(R.id.menu_swiperefreshlayout);
            // idleUntil gives up after about 10 s without failing, so the second print may show
            // the page mid-refresh.
            TestSupport.idleUntil(() -> !spinner.isRefreshing());
            System.out.println("--- after Refresh");
            print(activity);
        }
    }

    /**
     * Returns the first fragment whose menu is visible, and throws when there is none.
     */
    private static Fragment page(MenuActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isMenuVisible()) return fragment;
        }
        throw new IllegalStateException("no visible page");
    }

    private static void print(MenuActivity activity) {
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.day_select_tablayout);
        StringBuilder line = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            // For example "Tabs: [Monday] Tuesday Wednesday Thursday Friday" when Monday is
            // selected.
            line.append(tab.isSelected() ? " [" + tab.getText() + "]" : " " + tab.getText());
        }
        System.out.println(line);
        printTexts(page(activity).requireView());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, so nothing under a GONE container is
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // TextView is tested before ViewGroup, so a TextView is printed as a leaf and its
        // children, if any, are not walked.
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
