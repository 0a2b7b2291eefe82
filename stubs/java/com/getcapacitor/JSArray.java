/* Stand-in for Capacitor's JSArray (@capacitor/android): a JSON array handed to the web side. */
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
