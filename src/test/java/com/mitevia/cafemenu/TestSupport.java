/*
 * Helpers the Robolectric tests share, all running on the test thread. resetSingletons must run
 * before each test, so app singletons do not leak between test applications. serve and stop come
 * in pairs: serve replaces the JVM-wide ProxySelector so the app's requests reach the mock server,
 * and stop restores the captured default. idleUntil drains the paused main looper while background
 * fetches finish.
 */
package com.mitevia.cafemenu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;

/** Shared by the tests: fresh app singletons, the start, a paused main looper run until done, cafe pages. */
final class TestSupport {
    /**
     * Captured when the class loads, before any serve call, so stop can restore the selector that
     * was in place at first.
     */
    private static final ProxySelector DEFAULT_PROXY = ProxySelector.getDefault();

    private TestSupport() {}

    /** Each test has a new application, so the app's singletons are dropped. */
    static void resetSingletons() throws ReflectiveOperationException {
        MenuSettings.setInstance(null);
        // MenuLoader keeps its singleton in a private static field named instance, so it is
        // cleared by reflection.
        Field loader = MenuLoader.class.getDeclaredField("instance");
        loader.setAccessible(true);
        loader.set(null, null);
    }

    /** Starts the app as Android does and shows Monday's page. */
    static MenuActivity startOnMonday() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.menu_pager)).setCurrentItem(0);
        // Runs the pending main-looper work so the page fragments are attached before a caller
        // looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static View mondayPage(MenuActivity activity) {
        // This is the tag a FragmentPagerAdapter gives the fragment at position 0; it throws if
        // that page is not attached.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.menu_pager + ":0").requireView();
    }

    /** Runs the main looper while the IO work goes on, for at most 10 s. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms make about 10 s; a timeout returns silently, so callers must check
        // the condition themselves afterwards.
        for (int i = 0; i < 1000; i++) {
            // Idles before the check, so a condition already met after posted callbacks returns
            // without any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
    }

    /**
     * Serves each page by the first part of its host name (clouddine, tacobell, stadiumcafe) and
     * points the JVM's proxy setting at it; a page of null drops the connection.
     */
    static MockWebServer serve(Map<String, String> pages) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // The Host header keeps the real site name through the proxy, so for example
                // "clouddine.x.y" is split into "clouddine" as the key.
                String page = pages.get(request.getHeader("Host").split("\\.")[0]);
                // DISCONNECT_AFTER_REQUEST closes the socket without a response, so the app sees
                // that fetch fail.
                return page == null
                        ? new MockResponse().setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        : new MockResponse().setBody(page);
            }
        });
        server.start();
        Proxy proxy = server.toProxyAddress();
        // Every URI goes to the mock server, whatever its host.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            // Failures are left to the caller's own error handling; nothing is retried.
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
        return server;
    }

    static void stop(MockWebServer server) throws IOException {
        // The default selector is restored first, so later tests never reach a stopped server.
        ProxySelector.setDefault(DEFAULT_PROXY);
        server.shutdown();
    }
}
