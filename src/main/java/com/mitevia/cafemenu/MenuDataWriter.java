/*
 * Serializes the captured menu map to JSON with Gson and stores it under the "menu_data" key of a
 * SharedPreferences editor. MenuSettings.setMenuData invokes it and then applies the editor.
 */
package com.mitevia.cafemenu;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Map;

final class MenuDataWriter extends Lambda implements Function1 {
    public final void putMenuData(SharedPreferences.Editor sp) {
        Intrinsics.checkNotNullParameter(sp, "sp");
        // Wrapped so the JSON matches what MenuSettings.getMenuData parses back as
        // MenuDataWrapper; a bare map would not have the menuData field.
        sp.putString("menu_data", new Gson().toJson(new MenuSettings.MenuDataWrapper(this.data)));
    }

    public Object invoke(Object p1) {
        SharedPreferences.Editor editor = (SharedPreferences.Editor) p1;
        putMenuData(editor);
        return Unit.INSTANCE;
    }

    MenuDataWriter(Map data) {
        super(1);
        this.data = data;
    }

    final Map data;
}
