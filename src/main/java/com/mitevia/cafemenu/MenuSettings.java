/*
 * Single shared store for the menu data, the last-updated time and the set of disabled menus, all
 * kept in the private "settings" SharedPreferences. Menu data is parsed from JSON once and then
 * served from an in-memory cache; setMenuData replaces the cache and also writes the data through.
 * Each setter builds a writer lambda, invokes it on a fresh editor and calls apply(). When nothing
 * is stored, the getters return an empty map, null or an empty set.
 */
package com.mitevia.cafemenu;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public final class MenuSettings {
    /**
     * Volatile so the unlocked first read in getInstance sees a fully built object.
     */
    private static volatile MenuSettings instance;
    public static final Companion Companion = new Companion(null);
    static final class MenuDataWrapper {
        private final Map<Integer, Map<String, Map<String, String>>> menuData;
        public MenuDataWrapper(final Map<Integer, ? extends Map<String, ? extends Map<String, String>>> data) {
            Intrinsics.checkNotNullParameter(data, "data");
            // Stores the caller's map reference with an unchecked cast; no copy is made.
            this.menuData = (Map<Integer, Map<String, Map<String, String>>>)(Map)data;
        }
        public final Map<Integer, Map<String, Map<String, String>>> getMenuData() {
            return this.menuData;
        }
    }
    public static final class Companion {
        private Companion() {}
        public Companion(final DefaultConstructorMarker constructorMarker) {
            this();
        }

        public final MenuSettings getInstance(final Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // Double-checked: the first read skips the lock, and the second read under the lock
            // makes sure racing threads create only one instance. Only the first caller's context
            // is kept; contexts passed on later calls are ignored.
            MenuSettings instance = MenuSettings.currentInstance();
            if (instance == null) {
                synchronized (this) {
                    instance = MenuSettings.currentInstance();
                    if (instance == null) {
                        instance = new MenuSettings(context, null);
                        setInstance(instance);
                    }
                }
            }
            return instance;
        }
    }

    public static MenuSettings getInstance(final Context context) {
        return Companion.getInstance(context);
    }

    private MenuSettings(final Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public MenuSettings(final Context context, final DefaultConstructorMarker constructorMarker) {
        this(context);
    }

    private final Context context;
    private final SharedPreferences prefs;
    private Map<Integer, ? extends Map<String, ? extends Map<String, String>>> menuDataCache;

    public final Map<Integer, Map<String, Map<String, String>>> getMenuData() {
        // Once the cache is set, preferences are not read again, so changes made elsewhere to
        // "menu_data" are not seen. An empty result is cached too, so a missing or unreadable
        // value is parsed only once.
        Map menuData = this.menuDataCache;
        if (menuData != null) {
            return menuData;
        }
        String json = getPrefs(this).getString("menu_data", null);
        MenuDataWrapper wrapper = null;
        if (json != null) {
            try {
                // Gson uses the field's declared generic type, so the outer JSON keys come back as
                // Integer.
                wrapper = new Gson().fromJson(json, MenuDataWrapper.class);
            } catch (JsonSyntaxException e) {
                // unreadable stored data is treated like no data
            }
        }
        // A value such as "{}" parses, but it leaves menuData null, so it is treated as empty too.
        if (wrapper != null && wrapper.getMenuData() != null) {
            menuData = wrapper.getMenuData();
        } else {
            menuData = MapsKt.emptyMap();
        }
        this.menuDataCache = menuData;
        return menuData;
    }

    public final void setMenuData(Map<Integer, ? extends Map<String, ? extends Map<String, String>>> data) {
        Intrinsics.checkNotNullParameter(data, "data");
        // The cache is set first, so getMenuData returns the new data at once, even though apply()
        // finishes the disk write later.
        this.menuDataCache = data;
        MenuDataWriter writer = new MenuDataWriter(data);
        SharedPreferences.Editor editor = getPrefs(this).edit();
        writer.invoke(editor);
        // apply() returns without waiting for the write to reach storage.
        editor.apply();
    }

    public final Date getLastUpdated() {
        long time = getPrefs(this).getLong("last_updated", 0);
        // 0 stands for "never updated", so a Date at exactly epoch 0 also reads back as null.
        return time == 0 ? null : new Date(time);
    }

    public final void setLastUpdated(Date date) {
        LastUpdatedWriter writer = new LastUpdatedWriter(date);
        SharedPreferences.Editor editor = getPrefs(this).edit();
        writer.invoke(editor);
        editor.apply();
    }

    public final Set<String> getDisabledMenus() {
        Set<String> menus = getPrefs(this).getStringSet("disabled_menus", null);
        // A missing key gives an empty set rather than null.
        return menus != null ? menus : SetsKt.emptySet();
    }

    public final void setDisabledMenus(Set<String> menus) {
        Intrinsics.checkNotNullParameter(menus, "menus");
        DisabledMenusWriter writer = new DisabledMenusWriter(menus);
        SharedPreferences.Editor editor = getPrefs(this).edit();
        writer.invoke(editor);
        editor.apply();
    }

    /**
     * The instance methods reach the preferences through this static accessor.
     */
    public static final SharedPreferences getPrefs(MenuSettings settings) {
        return settings.prefs;
    }

    public static final void setInstance(MenuSettings settings) {
        // Replaces the singleton without taking the Companion lock.
        instance = settings;
    }

    public static final MenuSettings currentInstance() {
        return instance;
    }
}
