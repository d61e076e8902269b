package com.belratix.base;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * A dictionary of server data. Values are StormHashMaps, model objects, ArrayLists, Integers,
 * Strings, Booleans or Doubles. The typed getters are lenient: a missing key gives 0, false or
 * null, and numbers and their text forms convert into each other.
 */
public class StormHashMap extends HashMap<String, Object> {
	public StormHashMap() {
		super();
	}

	// The value, or null when it is missing or JSON null.
	private Object value(String key) {
		Object o = get(key);
		return (o == JSONObject.NULL) ? null : o;
	}

	public int getInt(String key) {
		Object o = value(key);
		if (o instanceof Number) return ((Number)o).intValue();
		if (o instanceof Boolean) return ((Boolean)o) ? 1 : 0;
		if (o instanceof String) {
			try {
				return Integer.parseInt(((String)o).trim());
			} catch (NumberFormatException e) {
				try {
					return (int)Double.parseDouble(((String)o).trim());
				} catch (NumberFormatException e2) {
					return 0;
				}
			}
		}
		return 0;
	}

	public float getFloat(String key) {
		Object o = value(key);
		if (o instanceof Number) return ((Number)o).floatValue();
		if (o instanceof String) {
			try {
				return Float.parseFloat(((String)o).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	public boolean getBoolean(String key) {
		Object o = value(key);
		if (o instanceof Boolean) return (Boolean)o;
		if (o instanceof Number) return ((Number)o).doubleValue() != 0;
		if (o instanceof String) return "true".equalsIgnoreCase((String)o) || "1".equals(o);
		return false;
	}

	// The text of the value; null when missing.
	public String getString(String key) {
		Object o = value(key);
		return (o == null) ? null : o.toString();
	}

	// A person's display name: trimmed, and empty rather than null.
	public String getName(String key) {
		String name = getString(key);
		return (name == null) ? "" : name.trim();
	}

	// null when missing or when the value is not a dictionary.
	public StormHashMap getDictionary(String key) {
		Object o = value(key);
		return (o instanceof StormHashMap) ? (StormHashMap)o : null;
	}

	// null when missing or when the value is not a list.
	public ArrayList<?> getArray(String key) {
		Object o = value(key);
		return (o instanceof ArrayList) ? (ArrayList<?>)o : null;
	}
}
