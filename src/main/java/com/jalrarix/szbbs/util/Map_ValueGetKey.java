/*
 * Finds a key by its value in a map from String to Integer, using a linear scan.
 */
package com.jalrarix.szbbs.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 根据 value 反查 key
 */
public class Map_ValueGetKey {

	private HashMap<String, Integer> map;

	public Map_ValueGetKey(HashMap<String, Integer> map) {
		this.map = map;
	}

	/**
	 * Returns the first matching key in HashMap iteration order, so with duplicate values the key
	 * chosen is unspecified. No match returns null, and a value that is not an Integer, such as a
	 * Long, never matches.
	 */
	public Object getKey(Object value) {
		for (Map.Entry<String, Integer> entry : map.entrySet()) {
			if (entry.getValue().equals(value)) {
				return entry.getKey();
			}
		}
		return null;
	}
}
