/*
 * Converts objects to and from org.json trees by reflecting over the declared fields of a class
 * and of each superclass below Object. toJsonObject and the private fromJson(JSONObject, Class)
 * gather fields with getFields, then pass each one to a per-field worker. That worker skips static
 * and Unexpose fields, applies the Expose rename, and dispatches on the declared type: primitives,
 * String, SparseIntArray, List/ArrayList, or any other class, which is handled recursively as a
 * nested object. The public entry points log failures and return an empty string or null instead
 * of throwing.
 */
package com.selmetix.qfsdk.utils;

import android.util.Log;
import android.util.SparseIntArray;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    private static final String TAG = JsonUtils.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Any exception, including a null argument failing inside toJsonObject, is logged and yields
     * an empty string.
     */
    public static String toJson(Object object) {
        try {
            return toJsonObject(object).toString();
        } catch (Exception e) {
            Log.e(TAG, "Serialized json failed!", e);
        }

        return "";
    }

    /**
     * Throws instead of logging, and a null object fails at getClass. Subclass fields are put
     * before superclass fields, so a superclass field with the same JSON name replaces the
     * subclass value.
     */
    public static JSONObject toJsonObject(Object object) throws Exception {
        ArrayList<Field> fields = new ArrayList<>();
        getFields(object.getClass(), fields);
        JSONObject json = new JSONObject();
        for (Field field : fields) {
            toJson(json, field, object);
        }
        return json;
    }

    /**
     * Writes one field of object into json under its field name or its Expose name.
     */
    private static void toJson(JSONObject json, Field field, Object object) throws Exception {
        int modifier = field.getModifiers();
        if (Modifier.isStatic(modifier)) {
            return;
        }

        Class<?> fieldType = field.getType();
        String fieldName = field.getName();
        Unexpose unexpose = field.getAnnotation(Unexpose.class);
        if (unexpose != null) {
            return;
        }

        Expose expose = field.getAnnotation(Expose.class);
        if (expose != null) {
            String serialized = expose.SerializedName();
            if (!serialized.isEmpty()) {
                fieldName = expose.SerializedName();
            }
        }

        // setAccessible lets private and protected fields be read; without it, field.get throws
        // IllegalAccessException for them.
        field.setAccessible(true);
        try {
            // Null reference fields are left out of the JSON entirely rather than written as JSON
            // null, and a read failure also skips the field silently. Primitive values come back
            // boxed here and are never null.
            if (field.get(object) == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        if (fieldType == int.class) {
            json.put(fieldName, field.getInt(object));
        } else if (fieldType == boolean.class) {
            json.put(fieldName, field.getBoolean(object));
        } else if (fieldType == long.class) {
            json.put(fieldName, field.getLong(object));
        } else if (fieldType == float.class) {
            json.put(fieldName, field.getFloat(object));
        } else if (fieldType == double.class) {
            json.put(fieldName, field.getDouble(object));
        } else if (fieldType == String.class) {
            json.put(fieldName, (String)field.get(object));
        } else if (fieldType == SparseIntArray.class) {
            SparseIntArray sparseIntArray = (SparseIntArray)field.get(object);
            if (sparseIntArray != null) {
                JSONObject jsonSparseIntArray = new JSONObject();
                int size = sparseIntArray.size();
                for (int i = 0; i < size; i++) {
                    int key = sparseIntArray.keyAt(i);
                    int value = sparseIntArray.valueAt(i);
                    jsonSparseIntArray.put(String.valueOf(key), value);
                }
                json.put(fieldName, jsonSparseIntArray);
            }
        } else if (fieldType == List.class || fieldType == ArrayList.class) {
            List<?> listObject = (List<?>)field.get(object);

            if (listObject != null) {
                int size = listObject.size();
                JSONArray array = new JSONArray();
                for (int i = 0; i < size; i++) {
                    Object arrayEntryObject = listObject.get(i);
                    // Boxed primitives and strings go into the array as plain JSON values.
                    if (arrayEntryObject instanceof Integer ||
                            arrayEntryObject instanceof Long ||
                            arrayEntryObject instanceof Boolean ||
                            arrayEntryObject instanceof Float ||
                            arrayEntryObject instanceof Double ||
                            arrayEntryObject instanceof String) {
                        array.put(listObject.get(i));
                    } else {
                        // Any other element is serialized as an object. A null
                        // element throws, which aborts the whole toJson call.
                        array.put(toJsonObject(listObject.get(i)));
                    }
                }
                json.put(fieldName, array);
            }
        } else {
            json.put(fieldName, toJsonObject(field.get(object)));
        }
    }

    /**
     * Lines are joined without separators, so line breaks between JSON tokens are dropped. Closing
     * the Scanner also closes the stream.
     */
    public static <T> T fromJson(InputStream in, Class<T> cls) {
        StringBuilder response = new StringBuilder();
        Scanner scanner = new Scanner(in);
        while (scanner.hasNextLine()) {
            response.append(scanner.nextLine());
        }
        scanner.close();
        return fromJson(response.toString(), cls);
    }

    /**
     * Invalid JSON text is logged and returns null, as does any failure while building the object.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            return fromJson(new JSONObject(json), cls);
        } catch (Exception e) {
            Log.e(TAG, "Deserialized json failed!", e);
        }
        return null;
    }

    /**
     * cls needs an accessible no-argument constructor for newInstance. An exception on any field
     * abandons the whole object and returns null. For a nested field, that null is stored in the
     * field instead of failing the parent.
     */
    private static <T> T fromJson(JSONObject json, Class<T> cls) {
        try {
            T object = cls.newInstance();
            ArrayList<Field> fields = new ArrayList<>();
            getFields(cls, fields);
            for (Field field : fields) {
                fromJson(object, field, json);
            }
            return object;
        } catch (Exception e) {
            Log.e(TAG, "Deserialized json failed!", e);
        }
        return null;
    }

    /**
     * Fills one field from json. A key that is absent or explicitly null leaves the field at the
     * value its constructor gave it.
     */
    private static <T> void fromJson(T object, Field field, JSONObject json) throws Exception {
        int modifier = field.getModifiers();
        if (Modifier.isStatic(modifier)) {
            return;
        }

        Class<?> fieldType = field.getType();
        String fieldName = field.getName();
        Unexpose unexpose = field.getAnnotation(Unexpose.class);
        if (unexpose != null) {
            return;
        }

        Expose expose = field.getAnnotation(Expose.class);
        if (expose != null) {
            String serialized = expose.SerializedName();
            if (!serialized.isEmpty()) {
                fieldName = expose.SerializedName();
            }
        }

        if (json.has(fieldName)) {
            field.setAccessible(true);
        } else {
            return;
        }
        if (json.isNull(fieldName)) {
            return;
        }

        // org.json's typed getters throw when a value cannot be converted, and that exception
        // abandons the enclosing object in fromJson(JSONObject, Class).
        if (fieldType == int.class) {
            field.setInt(object, json.getInt(fieldName));
        } else if (fieldType == boolean.class) {
            field.setBoolean(object, json.getBoolean(fieldName));
        } else if (fieldType == long.class) {
            field.setLong(object, json.getLong(fieldName));
        } else if (fieldType == float.class) {
            // JSON numbers are read as double and narrowed to float, so 0.1 becomes the nearest
            // float value.
            field.setFloat(object, (float)json.getDouble(fieldName));
        } else if (fieldType == double.class) {
            field.setDouble(object, json.getDouble(fieldName));
        } else if (fieldType == String.class) {
            String value = json.getString(fieldName);
            // The literal text "null" is mapped back to a Java null, so a real string equal to
            // "null" does not round-trip.
            if ("null".equals(value)) {
                value = null;
            }
            field.set(object, value);
        } else if (fieldType == SparseIntArray.class) {
            JSONObject jsonSparseIntArray = json.getJSONObject(fieldName);
            SparseIntArray sparseIntArray = new SparseIntArray();
            Iterator<String> it = jsonSparseIntArray.keys();
            while (it.hasNext()) {
                String key = it.next();
                sparseIntArray.put(Integer.parseInt(key), jsonSparseIntArray.getInt(key));
            }
            field.set(object, sparseIntArray);
        } else if (fieldType == List.class || fieldType == ArrayList.class) {
            // The field must be declared with a concrete class as its type argument, such as
            // List<String>. A raw List fails the ParameterizedType cast, and a wildcard fails the
            // Class cast.
            ParameterizedType t = (ParameterizedType)field.getGenericType();

            Class<?> type = (Class<?>)t.getActualTypeArguments()[0];
            ArrayList<Object> list = new ArrayList<>();
            JSONArray array = json.getJSONArray(fieldName);
            if (type == Integer.class) {
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getInt(i));
                }
            } else if (type == Boolean.class) {
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getBoolean(i));
                }
            } else if (type == Long.class) {
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getLong(i));
                }
            } else if (type == Float.class) {
                for (int i = 0; i < array.length(); i++) {
                    list.add((float)array.getDouble(i));
                }
            } else if (type == Double.class) {
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getDouble(i));
                }
            } else if (type == String.class) {
                for (int i = 0; i < array.length(); i++) {
                    String value = array.getString(i);
                    if ("null".equals(value)) {
                        value = null;
                    }
                    list.add(value);
                }
            } else {
                // Elements of other types must be JSON objects and are built recursively. An
                // element that fails to build is added as null.
                for (int i = 0; i < array.length(); i++) {
                    list.add(fromJson(array.getJSONObject(i), type));
                }
            }
            field.set(object, list);
        } else {
            // Any other field type is built recursively from the JSON object under its name; a
            // value that is not an object throws here.
            field.set(object, fromJson(json.getJSONObject(fieldName), fieldType));
        }
    }

    /**
     * Collects the declared fields of cls first, then those of each superclass up to Object, at
     * every access level. Filtering happens later in the per-field methods.
     */
    private static void getFields(Class<?> cls, ArrayList<Field> fields) {
        Field[] clsFields = cls.getDeclaredFields();
        for (Field field : clsFields) {
            fields.add(field);
        }

        Class<?> superClazz = cls.getSuperclass();
        if (superClazz != Object.class) {
            getFields(superClazz, fields);
        }
    }

}
