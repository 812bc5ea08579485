// Stands in for the Capacitor bridge: one call from the page, with its data and its answer.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imitates Capacitor's call without a bridge: data comes in through the constructor, with null
 * becoming an empty object, and each resolve or reject goes straight to the given Answer instead
 * of back to the page.
 */
public class PluginCall {
    /** Where the call's answer goes: the page's side of the bridge. */
    public interface Answer {
        void resolved(JSObject data);

        void rejected(String message, String code, Exception error);
    }

    private final JSObject data;
    private final Answer answer;

    public PluginCall(JSObject data, Answer answer) {
        this.data = data == null ? new JSObject() : data;
        this.answer = answer;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String otherwise) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : otherwise;
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    public Boolean getBoolean(String name, Boolean otherwise) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : otherwise;
    }

    public JSArray getArray(String name, JSArray otherwise) {
        Object value = data.opt(name);
        if (!(value instanceof JSONArray)) return otherwise;
        try {
            return new JSArray(value.toString());
        } catch (org.json.JSONException e) {
            return otherwise;
        }
    }

    public JSObject getObject(String name, JSObject otherwise) {
        Object value = data.opt(name);
        if (!(value instanceof JSONObject)) return otherwise;
        try {
            return new JSObject(value.toString());
        } catch (org.json.JSONException e) {
            return otherwise;
        }
    }

    public void resolve() {
        answer.resolved(new JSObject());
    }

    public void resolve(JSObject data) {
        answer.resolved(data);
    }

    public void reject(String message) {
        answer.rejected(message, null, null);
    }

    public void reject(String message, String code) {
        answer.rejected(message, code, null);
    }

    public void reject(String message, Exception error) {
        answer.rejected(message, null, error);
    }
}
