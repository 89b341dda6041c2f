// Stand-in for the App Inventor runtime (served by no registry): only the members this project calls.
package com.google.appinventor.components.runtime;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A small persistent store: each value is kept JSON-encoded (strings quoted) in the
 * SharedPreferences file named by the namespace, and decoded again when read.
 */
public class TinyDB extends AndroidNonvisibleComponent {
  private final Context context;
  private String namespace = "TinyDB1";
  private SharedPreferences preferences;

  public TinyDB(ComponentContainer container) {
    super(container.$form());
    context = container.$context();
    preferences = context.getSharedPreferences(namespace, Context.MODE_PRIVATE);
  }

  public String Namespace() { return namespace; }

  public void Namespace(String name) {
    namespace = name;
    preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  public void StoreValue(String tag, Object value) {
    try {
      preferences.edit().putString(tag, encode(value)).commit();
    } catch (JSONException e) {
      // A failed JSON encoding raises IllegalArgumentException here, whereas App Inventor's TinyDB
      // raises a YailRuntimeError that the blocks can report.
      throw new IllegalArgumentException("value cannot be stored: " + tag, e);
    }
  }

  public Object GetValue(String tag, Object valueIfTagNotThere) {
    String stored = preferences.getString(tag, null);
    if (stored == null) return valueIfTagNotThere;
    try {
      return decode(new JSONTokener(stored).nextValue());
    } catch (JSONException e) {
      // A stored string that does not parse as JSON comes back unchanged here, whereas App
      // Inventor's TinyDB reports a JSON error instead.
      return stored;
    }
  }

  private static String encode(Object value) throws JSONException {
    if (value == null) return "\"\"";
    if (value instanceof String) return JSONObject.quote((String) value);
    Object wrapped = JSONObject.wrap(value);
    if (wrapped instanceof Number) return JSONObject.numberToString((Number) wrapped);
    return wrapped == null ? JSONObject.quote(String.valueOf(value)) : wrapped.toString();
  }

  private static Object decode(Object json) throws JSONException {
    if (json instanceof JSONArray) {
      java.util.List<Object> list = new java.util.ArrayList<Object>();
      JSONArray array = (JSONArray) json;
      for (int i = 0; i < array.length(); i++) list.add(decode(array.get(i)));
      return list;
    }
    if (json == JSONObject.NULL) return "";
    return json;
  }
}
