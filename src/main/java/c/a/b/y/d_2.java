/*
 * IOException subclass that carries only a message and no cause.
 */
package c.a.b.y;

import java.io.IOException;

public final class d_2 extends IOException {
    public d_2(final String msg) { super(msg); }
}
