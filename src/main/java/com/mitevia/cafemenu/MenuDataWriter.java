package com.mitevia.cafemenu;

import android.content.SharedPreferences;

import c.a.b.e_2;

import d.r;
import d.x.c.k;
import d.x.c.l;

import java.util.Map;

/**
 * Writes the map as JSON under menu_data. The caller applies the editor.
 */
final class MenuDataWriter extends l implements d.x.b.l {
    public final void putMenuData(SharedPreferences.Editor sp) {
        k.b(sp, "sp");
        // The map is wrapped the same way getMenuData parses it, so stored and read shapes match.
        sp.putString("menu_data", new e_2().a(new MenuSettings.MenuDataWrapper(this.data)));
    }

    // invoke
    public Object b(Object p1) {
        SharedPreferences.Editor editor = (SharedPreferences.Editor) p1;
        putMenuData(editor);
        return r.a;
    }

    MenuDataWriter(Map data) {
        super(1);
        this.data = data;
    }

    final Map data;
}
