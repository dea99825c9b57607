package com.mitevia.cafemenu;

import android.content.SharedPreferences;

import d.r;
import d.x.c.k;
import d.x.c.l;

import java.util.Date;

/**
 * Puts the construction date into last_updated on the given editor. The caller applies it.
 */
final class LastUpdatedWriter extends l implements d.x.b.l {
    public final void putLastUpdated(SharedPreferences.Editor sp) {
        k.b(sp, "sp");
        Date it = this.date;
        // A null date is stored as 0, which getLastUpdated treats as never updated.
        sp.putLong("last_updated", it != null ? it.getTime() : 0);
    }

    // invoke
    public Object b(Object p1) {
        SharedPreferences.Editor editor = (SharedPreferences.Editor) p1;
        putLastUpdated(editor);
        return r.a;
    }

    LastUpdatedWriter(Date date) {
        super(1);
        this.date = date;
    }

    final Date date;
}
