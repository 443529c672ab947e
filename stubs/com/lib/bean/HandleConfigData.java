// Stand-in for the vendor SDK's JSON configuration helper (the SDK itself can't be had here).
package com.lib.bean;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

/**
 * Reads a device's JSON configuration into a bean and builds JSON to send. A reply holds the bean
 * under its name: {"Name": "X", "X": {...}}, or {"X": {...}} where X is the bean's class name. Bean
 * fields are public and named as the JSON keys (case ignored); nested objects are beans too.
 */
public class HandleConfigData<T> {
    private T obj;

    public static String getSendData(String name, String sessionId, Object json) {
        try {
            return new JSONObject().put("Name", name).put("SessionID", sessionId)
                    .put(name, json == null ? new JSONObject() : new JSONObject(json.toString())).toString();
        } catch (Exception e) {
            return "";
        }
    }

    public boolean getDataObj(String json, Class<T> cls) {
        try {
            JSONObject root = new JSONObject(json);
            String name = root.optString("Name", cls.getSimpleName());
            JSONObject data = root.optJSONObject(name);
            obj = read(data == null ? root : data, cls);
            return true;
        } catch (Exception e) {
            obj = null;
            return false;
        }
    }

    public T getObj() {
        return obj;
    }

    private static <B> B read(JSONObject json, Class<B> cls) throws Exception {
        B bean = cls.getDeclaredConstructor().newInstance();
        for (Field field : cls.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equalsIgnoreCase(field.getName())) continue;
                Class<?> type = field.getType();
                if (type == int.class) field.setInt(bean, json.getInt(key));
                else if (type == long.class) field.setLong(bean, json.getLong(key));
                else if (type == boolean.class) field.setBoolean(bean, json.getBoolean(key));
                else if (type == double.class) field.setDouble(bean, json.getDouble(key));
                else if (type == String.class) field.set(bean, json.getString(key));
                else if (json.optJSONObject(key) != null) field.set(bean, read(json.getJSONObject(key), type));
            }
        }
        return bean;
    }
}
