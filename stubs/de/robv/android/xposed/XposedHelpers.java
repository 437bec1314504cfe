// Stand-in for the Xposed framework's API (the host that loads this module): called members only.
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Hooks find the method or constructor from the Class arguments before the last one and hand the
 * last one, the callback, to XposedBridge; unlike Xposed, they return no Unhook.
 */
public final class XposedHelpers {
    private XposedHelpers() {
    }

    /** The last element is the callback, the others the parameter types. */
    public static void findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        Class<?>[] types = parameterTypes(parameterTypesAndCallback);
        try {
            Method method = clazz.getDeclaredMethod(methodName, types);
            XposedBridge.hookMethod(method, callback(parameterTypesAndCallback));
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName + Arrays.toString(types));
        }
    }

    public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName, Object... parameterTypesAndCallback) {
        try {
            findAndHookMethod(Class.forName(className, false, classLoader), methodName, parameterTypesAndCallback);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(className);
        }
    }

    public static void findAndHookConstructor(Class<?> clazz, Object... parameterTypesAndCallback) {
        Class<?>[] types = parameterTypes(parameterTypesAndCallback);
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor(types);
            XposedBridge.hookMethod(constructor, callback(parameterTypesAndCallback));
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#<init>" + Arrays.toString(types));
        }
    }

    /** The first field of exactly this type, in the class or its superclasses, made accessible. */
    public static Field findFirstFieldByExactType(Class<?> clazz, Class<?> type) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new NoSuchFieldError("Field of type " + type.getName() + " in class " + clazz.getName());
    }

    private static Class<?>[] parameterTypes(Object[] parameterTypesAndCallback) {
        Object[] types = Arrays.copyOf(parameterTypesAndCallback, parameterTypesAndCallback.length - 1);
        // A String type name fails here with ArrayStoreException, though Xposed resolves it
        // through the class loader.
        return Arrays.copyOf(types, types.length, Class[].class);
    }

    private static XC_MethodHook callback(Object[] parameterTypesAndCallback) {
        return (XC_MethodHook) parameterTypesAndCallback[parameterTypesAndCallback.length - 1];
    }
}
