package com.nine.nson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for Nson (a JSON-to-field mapper that no registry serves): fromJson copies each JSON
 * key into the object's field of the same name (its own and inherited, not static or transient),
 * converting to the field's type, nested objects and lists included; keys without a field and
 * fields without a key are left alone. toJsonString writes the fields back as JSON text.
 * A value that does not fit its field throws IllegalArgumentException.
 */
public class Nson {

    public static void fromJson(Object target, JSONObject json) {
        if (target == null || json == null) {
            return;
        }
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (skip(field) || !json.has(field.getName()) || json.isNull(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    field.set(target, convert(json.get(field.getName()), field.getType(), field.getGenericType()));
                } catch (JSONException | IllegalAccessException e) {
                    throw new IllegalArgumentException(field.getName(), e);
                }
            }
        }
    }

    public static String toJsonString(Object source) {
        return String.valueOf(toJson(source));
    }

    private static boolean skip(Field field) {
        int mod = field.getModifiers();
        return Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic();
    }

    private static Object convert(Object value, Class<?> type, Type generic) throws JSONException {
        if (type == String.class) {
            return value instanceof String ? value : String.valueOf(value);
        }
        if (type == int.class || type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        }
        if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
        }
        if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
        }
        if (type == float.class || type == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString().trim());
        }
        if (type == short.class || type == Short.class) {
            return value instanceof Number ? ((Number) value).shortValue() : Short.parseShort(value.toString().trim());
        }
        if (type == byte.class || type == Byte.class) {
            return value instanceof Number ? ((Number) value).byteValue() : Byte.parseByte(value.toString().trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            return Boolean.parseBoolean(value.toString().trim());
        }
        if (type == JSONObject.class || type == JSONArray.class || type == Object.class) {
            return value;
        }
        if (type.isArray() && value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object result = Array.newInstance(type.getComponentType(), array.length());
            for (int i = 0; i < array.length(); i++) {
                Array.set(result, i, convert(array.get(i), type.getComponentType(), type.getComponentType()));
            }
            return result;
        }
        if (List.class.isAssignableFrom(type) && value instanceof JSONArray) {
            Class<?> element = Object.class;
            if (generic instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    element = (Class<?>) arg;
                }
            }
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.isNull(i) ? null : convert(array.get(i), element, element));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            try {
                java.lang.reflect.Constructor<?> ctor = type.getDeclaredConstructor();
                ctor.setAccessible(true);
                Object nested = ctor.newInstance();
                fromJson(nested, (JSONObject) value);
                return nested;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(type.getName(), e);
            }
        }
        throw new IllegalArgumentException(value + " does not fit " + type.getName());
    }

    private static Object toJson(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJson(Array.get(value, i)));
            }
            return array;
        }
        JSONObject json = new JSONObject();
        for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (skip(field) || json.has(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    json.put(field.getName(), toJson(field.get(value)));
                } catch (JSONException | IllegalAccessException e) {
                    throw new IllegalArgumentException(field.getName(), e);
                }
            }
        }
        return json;
    }
}
