/*
 * Writes the captured set of menu names under the "disabled_menus" key of a SharedPreferences
 * editor. MenuSettings.setDisabledMenus builds one, invokes it on a fresh editor, then applies
 * that editor.
 */
package com.mitevia.cafemenu;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Set;

final class DisabledMenusWriter extends Lambda implements Function1 {
    public final void putDisabledMenus(SharedPreferences.Editor sp) {
        Intrinsics.checkNotNullParameter(sp, "sp");
        sp.putStringSet("disabled_menus", this.menus);
    }

    /**
     * The argument must be an Editor, or the cast throws ClassCastException; the result is always
     * Unit.
     */
    public Object invoke(Object p1) {
        SharedPreferences.Editor editor = (SharedPreferences.Editor) p1;
        putDisabledMenus(editor);
        return Unit.INSTANCE;
    }

    DisabledMenusWriter(Set set) {
        super(1);
        this.menus = set;
    }

    final Set menus;
}
