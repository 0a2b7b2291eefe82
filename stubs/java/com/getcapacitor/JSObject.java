/*
 * Stand-in for Capacitor's JSObject (@capacitor/android): a JSON object whose put never throws and
 * returns itself, and whose getString gives null for a missing key.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

  public JSObject() {}

  public JSObject(String json) throws JSONException {
    super(json);
  }

  @Override
  public String getString(String key) {
    Object v = opt(key);
    return v == null || v == JSONObject.NULL ? null : String.valueOf(v);
  }

  @Override
  public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, int value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException ignored) {
    }
    return this;
  }
}
