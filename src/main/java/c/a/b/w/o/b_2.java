package c.a.b.w.o;

import com.google.gson.internal.JavaVersion;

import java.lang.reflect.AccessibleObject;

public abstract class b_2 {
    // the implementation is picked once, by the running Java major version
    private static final b_2 instance =
            JavaVersion.getMajorJavaVersion() < 9 ? new a() : new c_2();

    /**
     * Every caller shares the single instance chosen when the class loads.
     */
    public abstract void a(AccessibleObject ao);

    public static b_2 a() {
        return instance;
    }
}
