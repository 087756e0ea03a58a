/*
 * Base of the JSON data models. It supplies a once-only validation hook, a seconds-to-milliseconds
 * time helper, and parseJsonObject, which turns a JSON object into a table keyed by its JSON keys.
 * Subclasses override validateMember to check their own fields and call this version last, so the
 * counter only counts calls that reach it. parseJsonObject picks each value's class from its key
 * name, builds it with the shared Gson instance and validates it before storing.
 */
package com.synetix.joywok.data;

import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.util.Lg;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JMData implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Keys are appended to this prefix to form class names, so only classes in this package can be
	 * built from keys.
	 */
	private static final String packagePrefix = "com.synetix.joywok.data.";
	/**
	 * Being transient, the counter is skipped by Java serialization and by Gson's default
	 * settings, so a deserialized copy starts again at 0.
	 */
	private transient int validateTimes = 0;
	
	// Only the first validation of an instance succeeds.
	public boolean validateMember() {
        return ++validateTimes <= 1;
    }
	
	// Values below 10^10 are treated as seconds and converted to milliseconds.
	public long getTimeMilliSeconds(long time) {
		// 1500000000 becomes 1500000000000, while 1500000000000 is returned as is; 0 stays 0.
		if (time < 10000000000L) {
			return time *1000;
		} else {
			return time;
		}
	}
	
	public static Hashtable<String, Object> parseJsonObject(String jsonString) {
		Hashtable<String, Object> kv = new Hashtable<String, Object>();
		
		JSONObject root = null;
		try {
			// Invalid JSON only prints the trace, and the method returns an empty table.
			root = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (root != null) {
			Iterator<String> keys = root.keys();
			Gson gson = GsonHelper.gsonInstance();
			
			String key;
			while(keys.hasNext()) {
				key = keys.next();
				String value = root.optString(key);
				if (value != null) {
					if (value.startsWith("[")) {
						// A plural key such as "JMUsers" maps to the data class "JMUser".
						if (key.endsWith("s")) {
							Class<?> baseClass = JMData.class;
							String dataClassName = key.substring(0, key.length() - 1);
							try {
								// If no such class exists, this throws and is caught below; the
								// key then falls through to the raw-string fallback.
								Class<?> dataClass = Class.forName(packagePrefix + dataClassName);
								if (baseClass.isAssignableFrom(dataClass)) {
									JSONArray arr1 = new JSONArray(value);
									int len = arr1.length(); 
									
									List<Object> objArr = new ArrayList<Object>();
									JMData data;
									String dataJson;
									for (int i = 0; i < len; ++i) {
										dataJson = arr1.getString(i);
										data = null;
										try {
											data = (JMData)gson.fromJson(dataJson, dataClass);
										} catch (Exception e) {
											StringBuffer sb = new StringBuffer();
											sb.append("json parse erroe/1/").append(e.getMessage()).append("\n");
											sb.append("json parse erroe/1/class/").append(dataClass).append("\n");
											sb.append("json parse erroe/1/json/").append(dataJson);
											Lg.e(sb.toString());
											e.printStackTrace();
										}
										// Array elements are kept even when validation fails; only
										// elements Gson could not build are skipped, so the list
										// can be shorter than the JSON array.
										if (data != null) {
											data.validateMember();
											objArr.add(data);
										}
									}
									
									kv.put(key, objArr);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} 
					} else if (value.startsWith("{")) {
						try {
							Class<?> baseClass = JMData.class;
							String dataClassName = key;
							Class<?> dataClass = Class.forName(packagePrefix + dataClassName);
							
							if (baseClass.isAssignableFrom(dataClass)) {
								JMData data = null;
								try {
									data = (JMData)gson.fromJson(value, dataClass) ;
								} catch (Exception e) {
									StringBuffer sb = new StringBuffer();
									sb.append("json parse erroe/2/").append(e.getMessage()).append("\n");
									sb.append("json parse erroe/2/class/").append(dataClass).append("\n");
									sb.append("json parse erroe/2/json/").append(value);
									Lg.e(sb.toString());
									e.printStackTrace();
								}
								if (data != null) {
									// Unlike array elements, a single object is stored only if it
									// passes validation; otherwise the raw string is stored
									// instead.
									if (data.validateMember()) {
										kv.put(key, data);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
										
					// Covers keys no model claimed, such as plain values, arrays under keys not
					// ending in "s", or objects that failed; their JSON text becomes the value.
					if (!kv.containsKey(key)) {
						kv.put(key, value);
					}
				}						
			}
		}		
		return kv;
	}
}
