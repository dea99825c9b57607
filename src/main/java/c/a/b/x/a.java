/*
 * Captures a full generic Type and keeps its canonical form, its raw class and its hash. The Type
 * comes either from the type argument that an anonymous subclass gives, or from a Type or Class
 * handed to the static factories. Equality and hashing use only the canonical type, so instances
 * built either way for the same type compare equal.
 */
package c.a.b.x;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a<T> {
    final Type type;
    final Class<? super T> rawType;
    final int hashCode;
    protected a() {
        // Only works through a subclass that names a type argument; getClass() here is that
        // subclass.
        this.type = getSuperclassTypeParameter(getClass());
        this.rawType = (Class<? super T>)$Gson$Types.getRawType(type);
        // The hash is computed once, since the type never changes after construction.
        this.hashCode = type.hashCode();
    }
    a(final Type type) {
        $Gson$Preconditions.checkNotNull(type);
        this.type = $Gson$Types.canonicalize(type);
        this.rawType = (Class<? super T>)$Gson$Types.getRawType(this.type);
        this.hashCode = this.type.hashCode();
    }
    /**
     * Reads only the direct superclass, so a raw subclass such as "class X extends a" gets a plain
     * Class here and fails with the RuntimeException.
     */
    static Type getSuperclassTypeParameter(final Class<?> type) {
        final Type superclass = type.getGenericSuperclass();
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        final ParameterizedType parameterized = (ParameterizedType)superclass;
        return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }

    public final Class<? super T> a() {
        return this.rawType;
    }
    public final Type b() {
        return this.type;
    }
    @Override public final int hashCode() {
        return this.hashCode;
    }
    @Override public final boolean equals(final Object o) {
        // Raw type and cached hash are not compared; two type objects that describe the same type
        // count as equal.
        return o instanceof a && $Gson$Types.equals(this.type, ((a<?>)o).type);
    }
    @Override public final String toString() {
        return $Gson$Types.typeToString(this.type);
    }

    public static a<?> a(final Type type) {
        return new a<Object>(type);
    }
    public static <T> a<T> a(final Class<T> clazz) {
        return new a<T>(clazz);
    }
}
