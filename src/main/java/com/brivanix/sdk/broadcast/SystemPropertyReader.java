/*
 * Reads Android system properties by reflection on android.os.SystemProperties, resolving the
 * class once when this class loads. Each call looks the method up again, and any failure,
 * including the class being unavailable, returns null from get and the caller's default from
 * getBoolean.
 */
package com.brivanix.sdk.broadcast;

import java.lang.reflect.Method;

public class SystemPropertyReader {
    private static final Class<?> systemPropertiesClass = loadSystemPropertiesClass();
    
    private static Class<?> loadSystemPropertiesClass() {
        Class<?> result = null;
        try {
            result = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException ex) { }
        return result;
    }
    
    public static String get(String key) {
        String result = null;
        try {            
            Method getMethod = systemPropertiesClass.getMethod("get", new Class[] {String.class});
            Object value = getMethod.invoke(null, new Object[] { key});
            result = (String) value;
        } catch (Exception ex) { }
        return result;
    }
    
    public static boolean getBoolean(String key, boolean def) {
        boolean result = def;
        try {
            Method getMethod = systemPropertiesClass.getMethod("getBoolean", 
                        new Class[] {String.class, boolean.class});
            Object value = getMethod.invoke(null, new Object[] { key, def});
            // The boxed result from the reflective call is unboxed; on failure def is kept.
            result = ((Boolean) value).booleanValue();
        } catch (Exception ex) { }
        return result;
    }
}
