/*
 * Writes a field by reflection; getDeclaredField finds only fields declared on cls itself, not
 * inherited ones, and target is ignored for a static field.
 */
package com.mx.beldelix;

import java.lang.reflect.Field;

public class ReflectionUtils {

    /**
     * Sets a field declared in cls on target, private ones included.
     */
    public static void setFieldValue(Class<?> cls, Object target, String fieldName, Object value)
            throws NoSuchFieldException, IllegalAccessException {
        Field field = cls.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(target, value);
    }
}
