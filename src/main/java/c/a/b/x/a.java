package c.a.b.x;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a<T> {
    final Type b;
    final Class<? super T> a_3;
    final int c_4;
    /**
     * T is read from the generic superclass, so this constructor is only usable from a subclass
     * that names a concrete type argument.
     */
    protected a() {
        this.b = b(getClass());
        this.a_3 = (Class<? super T>)$Gson$Types.getRawType(b);
        // The hash is computed once, since the stored type is final.
        this.c_4 = b.hashCode();
    }
    a(final Type type) {
        $Gson$Preconditions.checkNotNull(type);
        this.b = $Gson$Types.canonicalize(type);
        this.a_3 = (Class<? super T>)$Gson$Types.getRawType(this.b);
        this.c_4 = this.b.hashCode();
    }
    /**
     * A subclass declared without a type argument has a plain Class superclass, and is rejected
     * here.
     */
    static Type b(final Class<?> type) {
        final Type superclass = type.getGenericSuperclass();
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        final ParameterizedType parameterized = (ParameterizedType)superclass;
        // Only the first type argument is used.
        return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }

    public final Class<? super T> a() {
        return this.a_3;
    }
    public final Type b() {
        return this.b;
    }
    @Override public final int hashCode() {
        return this.c_4;
    }
    /**
     * Equality depends only on the stored type.
     */
    @Override public final boolean equals(final Object o) {
        return o instanceof a && $Gson$Types.equals(this.b, ((a<?>)o).b);
    }
    @Override public final String toString() {
        return $Gson$Types.typeToString(this.b);
    }

    public static a<?> a(final Type type) {
        return new a<Object>(type);
    }
    public static <T> a<T> a(final Class<T> clazz) {
        return new a<T>(clazz);
    }
}
