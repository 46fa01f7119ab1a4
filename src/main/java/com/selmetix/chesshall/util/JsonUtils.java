/*
 * Converts between plain objects and org.json objects by reflection. It gathers each declared
 * field of a class and its superclasses, skips static fields and fields marked @Unexpose, and uses
 * an @Expose SerializedName as the key when one is given. Supported field types are int, boolean,
 * long, float, String, SparseIntArray, List/ArrayList, and nested objects handled recursively. An
 * error on one field is caught and dropped, so the remaining fields are still converted.
 */
package com.selmetix.chesshall.util;

import android.util.Log;
import android.util.SparseIntArray;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
	private static final String TAG = JsonUtils.class.getSimpleName();
	/**
	 * Returns an empty string when conversion fails, for example a null value, whose getClass call
	 * throws.
	 */
	public static String toJson(Object value) {
		String result = "";
		try {
			result = toJsonObject(value).toString();
		} catch (Exception e) {
			Log.e(TAG, "Serialized json failed!", e);
		}
		return result;
	}

	/**
	 * A field that throws during conversion is silently left out of the result.
	 */
	public static JSONObject toJsonObject(Object value) throws Exception {
		ArrayList<Field> fields = new ArrayList<Field>();
		getFields(value.getClass(), fields);
		JSONObject json = new JSONObject();
		
		for (Field field : fields) {
			try {
				toJson(json, field, value);
			} catch (Exception e) {
			}
		}
		return json;
	}
	
	private static void toJson(JSONObject json, Field field, Object value) throws Exception {
		int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers))
            return ;
        Class<?> type = field.getType();
        String name = field.getName();
        Unexpose unexpose = field.getAnnotation(Unexpose.class);
        if(unexpose!=null) return ;
        Expose expose = field.getAnnotation(Expose.class);
        if(expose!=null){
        	String sn = expose.SerializedName();
        	if(!sn.isEmpty())
        		name = expose.SerializedName();
        }
        // Needed so private fields can be read.
        field.setAccessible(true);
        if(type == int.class) {
    		json.put(name, field.getInt(value));
    	}else if(type == boolean.class) {
    		json.put(name, field.getBoolean(value));
    	}else if(type == long.class) {
    		json.put(name, field.getLong(value));
    	}else if(type == float.class) {
    		json.put(name, field.getFloat(value));
    	}else if(type == String.class) {
    		// With a null String, JSONObject.put removes the key, so null strings are left out of
    		// the JSON.
    		json.put(name, (String)field.get(value));
    	}else if(type == SparseIntArray.class) {
    		// Keys become strings, e.g. a SparseIntArray mapping 3 to 7 gives {"3":7}.
    		SparseIntArray array = (SparseIntArray)field.get(value);
    		if(array != null) {
    			JSONObject obj = new JSONObject();
    			final int size = array.size();
    			for(int i = 0; i < size; i++) {
    				obj.put(String.valueOf(array.keyAt(i)), array.valueAt(i));
    			}
    			json.put(name, obj);
    		}
    	}else if(type == List.class || type == ArrayList.class) {
    		List<?> list = (List<?>)field.get(value);
    		if(list != null) {
    			final int size = list.size();
        		JSONArray array = new JSONArray();
        		for(int i = 0; i < size; i++) {
        			Object object = list.get(i);
        			// Elements of these types are stored as they are; any other element is
        			// converted as a nested object. A null element makes toJsonObject throw, so
        			// the whole list field is dropped by the caller's catch.
        			if(object instanceof Integer || object instanceof Long
        					|| object instanceof Boolean || object instanceof Float
        					|| object instanceof String)
        				array.put(list.get(i));
        			else
        				array.put(toJsonObject(list.get(i)));
        		}
        		json.put(name, array);
    		}
    	}
    	else if(type.isPrimitive())
    		json.put(name, field.get(value));
    	else
    		json.put(name, toJsonObject(field.get(value)));
	}

	public static <T> T fromJson(InputStream in, Class<T> c) {
		return fromJson(LocalStorage.read(in), c);
	}
	
	/**
	 * Returns null when the text is not a JSON object or conversion fails.
	 */
	public static <T> T fromJson(String json, Class<T> c) {
		T result = null;
		try {
			result = fromJson(new JSONObject(json), c);
		} catch (Exception e) {
			Log.e(TAG, "Deserialized json failed!", e);
		}
		return result;
	}
	
	/**
	 * Needs a no-argument constructor that newInstance can call, or it returns null. Fields absent
	 * from the JSON keep the values set by the constructor.
	 */
	private static <T> T fromJson(JSONObject json, Class<T> c) {
		T instance = null;
		try {
			instance = c.newInstance();
		} catch (Exception e) {
			Log.e(TAG, "Deserialized json failed!", e);
		}
		if(instance != null) {
			ArrayList<Field> fields = new ArrayList<Field>();
			getFields(c, fields);
			for (Field field : fields) {
				try {
					fromJson(instance, field, json);
				} catch (Exception e) {
				}
			}
		}
		return instance;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> void fromJson(T target, Field field, JSONObject object) throws Exception {
		int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers))
            return ;
        
        Class<?> type = field.getType();
        String name = field.getName();
        Unexpose unexpose = field.getAnnotation(Unexpose.class);
        if(unexpose!=null) return ;
        Expose expose = field.getAnnotation(Expose.class);
        if(expose!=null){
        	String sn = expose.SerializedName();
        	if(!sn.isEmpty())
        		name = expose.SerializedName();
        }
        // A missing key leaves the field untouched.
        if(object.has(name)) {
        	field.setAccessible(true);
        	if(type == int.class) {
        		field.setInt(target, object.getInt(name));
        	}else if(type == boolean.class) {
        		field.setBoolean(target, object.getBoolean(name));
        	}else if(type == long.class) {
        		field.setLong(target, object.getLong(name));
        	}else if(type == float.class) {
        		field.setFloat(target, (float)object.getDouble(name));
        	}else if(type == String.class) {
        		String string = object.getString(name);
        		// getString yields the text "null" for a JSON null, so that text is turned back
        		// into a Java null.
        		if("null".equals(string))
        			string = null;
        		field.set(target, string);
        	}else if(type == SparseIntArray.class) {
        		JSONObject array = object.getJSONObject(name);
        		SparseIntArray map = new SparseIntArray();
        		Iterator<String> keys = array.keys();
        		while(keys.hasNext()) {
        			String key = keys.next();
        			// Keys are parsed back to ints. A non-numeric key throws
        			// NumberFormatException, and the field stays unset.
        			map.put(Integer.parseInt(key), array.getInt(key));
        		}
        		field.set(target, map);
        	}else if(type == List.class || type == ArrayList.class) {
        		// The element type comes from the field's generic signature. A raw List fails this
        		// cast, so the field is skipped.
        		Class<?> actType = (Class<?>)((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0];
        		ArrayList<Object> list = new ArrayList<Object>();
        		JSONArray array = object.getJSONArray(name);
        		
        		if(actType == Integer.class) {
        			for(int i = 0; i < array.length(); i++) {
        				list.add(array.getInt(i));
        			}
        		}else if(actType == Boolean.class) {
        			for(int i = 0; i < array.length(); i++) {
        				list.add(array.getBoolean(i));
        			}
        		}else if(actType == Long.class) {
        			for(int i = 0; i < array.length(); i++) {
        				list.add(array.getLong(i));
        			}
        		}else if(actType == Float.class) {
        			for(int i = 0; i < array.length(); i++) {
        				list.add((float)array.getDouble(i));
        			}
        		}else if(actType == String.class) {
        			for(int i = 0; i < array.length(); i++) {
        				String string = array.getString(i);
        				if("null".equals(string))
        					string = null;
        				list.add(string);
        			}
        		}else {
        			for(int i = 0; i < array.length(); i++) {
        				// Elements of any other type are decoded as nested objects of the element
        				// class.
        				list.add(fromJson(array.getJSONObject(i), actType));
        			}
        		}
        		field.set(target, list);
        	}
        	else {
    			// Reached for every type not matched above; the value must be a JSON object, or
    			// getJSONObject throws and the field keeps its value.
    			field.set(target, fromJson(object.getJSONObject(name), type));
    		}
        }
	}
	
	/**
	 * Adds the class's own fields first, then recurses up the superclass chain, stopping before
	 * Object.
	 */
	private static void getFields(Class<?> c, ArrayList<Field> fields) {
		Field[] declaredFields = c.getDeclaredFields();
		for(Field f : declaredFields)
			fields.add(f);
		Class<?> superclass = c.getSuperclass();
		if(superclass != Object.class)
			getFields(superclass, fields);
	}
}
