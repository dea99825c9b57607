/*
 * Pins down, through JUnit assertions, the results the tests expect from a and b_2. A token for
 * List<String> built three ways (anonymous subclass, Type, Class) must agree on raw class, full
 * type, text, equality and hash code. A raw subclass must throw, and b_2.a().a must open a private
 * field so it can be read.
 */
package c.a.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import c.a.b.w.o.b_2;
import c.a.b.x.a;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The bundled type token c.a.b.x.a and reflection accessor c.a.b.w.o.b_2. */
public class GsonPiecesTest {
    @Test public void typeTokenGivesRawClassTypeEqualityAndText() {
        a<List<String>> fromSubclass = new a<List<String>>() {};
        assertEquals(List.class, fromSubclass.a());
        ParameterizedType type = (ParameterizedType) fromSubclass.b();
        assertEquals(List.class, type.getRawType());
        assertEquals(String.class, type.getActualTypeArguments()[0]);
        assertEquals("java.util.List<java.lang.String>", fromSubclass.toString());

        // The ParameterizedType read off the subclass token must rebuild an equal token with the
        // same hash, while Map<String, String> must not compare equal.
        a<?> fromType = a.a((Type) type);
        assertEquals(fromSubclass, fromType);
        assertEquals(fromSubclass.hashCode(), fromType.hashCode());
        assertNotEquals(fromSubclass, new a<Map<String, String>>() {});

        // For a plain Class both accessors are expected to return that same Class.
        a<String> fromClass = a.a(String.class);
        assertEquals(String.class, fromClass.a());
        assertEquals(String.class, fromClass.b());
    }

    @SuppressWarnings("rawtypes")
    @Test public void subclassWithoutTypeArgumentIsRefused() {
        // The raw anonymous subclass gives no type argument to capture, so construction itself
        // must throw with exactly this message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new a() {});
        assertEquals("Missing type parameter.", e.getMessage());
    }

    @Test public void accessorMakesAHiddenMemberUsable() throws Exception {
        a<String> token = a.a(String.class);
        // canAccess is false before the accessor runs, so a true result afterwards comes from b_2;
        // the value then read must equal hashCode().
        Field hash = a.class.getDeclaredField("hashCode");
        assertFalse(hash.canAccess(token));
        b_2.a().a(hash);
        assertTrue(hash.canAccess(token));
        assertEquals(token.hashCode(), hash.getInt(token));
    }
}
