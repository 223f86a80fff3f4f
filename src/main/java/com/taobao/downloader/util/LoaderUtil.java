package com.taobao.downloader.util;

import java.io.Closeable;
import java.lang.reflect.Method;

public class LoaderUtil {
    /**
     * Calls a static method of a class that may not be in the app; a missing class or method is
     * only logged, and null returned.
     */
    public static Object invokeStaticMethod(String className, String methodName, Object[] args) {
        try {
            Class<?>[] types = new Class<?>[args == null ? 0 : args.length];
            for (int i = 0; i < types.length; i++) {
                // Parameter types come from the arguments' runtime classes. A null argument
                // throws, and a method declared with a supertype or primitive parameter is not
                // found. Both end in null.
                types[i] = args[i].getClass();
            }
            Method method = Class.forName(className).getMethod(methodName, types);
            // The null receiver means only a static method can be called.
            return method.invoke(null, args);
        } catch (Throwable e) {
            DLog.d("LoaderUtil", "invokeStaticMethod", null, "class", className, "error", e);
            return null;
        }
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close failures are swallowed so a finally block never throws from here.
                closeable.close();
            } catch (Throwable ignore) {
            }
        }
    }
}
