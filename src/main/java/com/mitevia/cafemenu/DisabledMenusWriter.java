package com.mitevia.cafemenu;

import android.content.SharedPreferences;

import d.r;
import d.x.c.k;
import d.x.c.l;

import java.util.Set;

/**
 * Puts the disabled set under disabled_menus on the given editor. The caller applies it.
 */
final class DisabledMenusWriter extends l implements d.x.b.l {
    public final void putDisabledMenus(SharedPreferences.Editor sp) {
        k.b(sp, "sp");
        sp.putStringSet("disabled_menus", this.menus);
    }

    // invoke
    public Object b(Object p1) {
        SharedPreferences.Editor editor = (SharedPreferences.Editor) p1;
        putDisabledMenus(editor);
        return r.a;
    }

    DisabledMenusWriter(Set set) {
        super(1);
        this.menus = set;
    }

    final Set menus;
}
