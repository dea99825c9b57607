/*
 * Writes the captured date as epoch milliseconds under the "last_updated" key of a
 * SharedPreferences editor. MenuSettings.setLastUpdated invokes it on a fresh editor and then
 * applies it.
 */
package com.mitevia.cafemenu;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Date;

final class LastUpdatedWriter extends Lambda implements Function1 {
    public final void putLastUpdated(SharedPreferences.Editor sp) {
        Intrinsics.checkNotNullParameter(sp, "sp");
        // A null date is stored as 0, which getLastUpdated reads back as null.
        sp.putLong("last_updated", this.date != null ? this.date.getTime() : 0);
    }

    public Object invoke(Object p1) {
        SharedPreferences.Editor editor = (SharedPreferences.Editor) p1;
        putLastUpdated(editor);
        return Unit.INSTANCE;
    }

    LastUpdatedWriter(Date date) {
        super(1);
        this.date = date;
    }

    final Date date;
}
