/*
 * Stand-in for Capacitor's PluginCall (@capacitor/android): the data of one call from the web side,
 * and its answer (resolve or reject), which the host waits for with await.
 */
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public class PluginCall {
  private final JSObject data;
  private final CountDownLatch answered = new CountDownLatch(1);
  private volatile JSObject result;
  private volatile String error;

  public PluginCall(JSObject data) {
    this.data = data == null ? new JSObject() : data;
  }

  public JSObject getData() {
    return data;
  }

  public String getString(String key) {
    return getString(key, null);
  }

  public String getString(String key, String def) {
    Object v = data.opt(key);
    return v instanceof String ? (String) v : def;
  }

  public Boolean getBoolean(String key, Boolean def) {
    Object v = data.opt(key);
    return v instanceof Boolean ? (Boolean) v : def;
  }

  public Integer getInt(String key, Integer def) {
    Object v = data.opt(key);
    return v instanceof Integer ? (Integer) v : def;
  }

  public JSObject getObject(String key, JSObject def) {
    Object v = data.opt(key);
    if (!(v instanceof JSONObject)) return def;
    try {
      return new JSObject(v.toString());
    } catch (Exception e) {
      return def;
    }
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject value) {
    result = value;
    answered.countDown();
  }

  public void reject(String message) {
    error = message;
    answered.countDown();
  }

  /** Host side: waits up to ms for the answer; true once the call resolved or rejected. */
  public boolean await(long ms) throws InterruptedException {
    return answered.await(ms, TimeUnit.MILLISECONDS);
  }

  /** Host side: the resolved data, or null. */
  public JSObject result() {
    return result;
  }

  /** Host side: the reject code, or null. */
  public String error() {
    return error;
  }
}
