/*
 * Overrides a so that it makes the given member accessible with a plain setAccessible(true) call.
 */
package c.a.b.w.o;

import java.lang.reflect.AccessibleObject;

/**
 * Chosen by b_2 when the running Java major version is 9 or later.
 */
final class c_2 extends b_2 {
    @Override public void a(AccessibleObject ao) {
        ao.setAccessible(true);
    }
}
