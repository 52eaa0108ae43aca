package com.pribetra.plugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON变换器
 */
public final class JsonConverter {

    // ---------------------------------------------------------------//
    // constructors

	/**
	 * 构造函数
	 */
	private JsonConverter() {
		// Doing nothing
	}

	/**
	 * 如果JSON实例存在，则取出指定的值，否则 返回默认值
	 */
	private static int getIntOrDefault(JSONObject jsObj, String key,
			int defaultValue) {
		int retValue = defaultValue;

		try {
			if (jsObj.has(key)) {
				retValue = jsObj.getInt(key);
			}
		} catch (Exception ignore) {
			// Fallthrough and return default value.
		}

		return retValue;
	}

	/**
	 * 如果JSON实例存在，则取出指定的值，否则 返回默认值
	 */
	private static long getLongOrDefault(JSONObject jsObj, String key,
			long defaultValue) {
		long retValue = defaultValue;

		try {
			if (jsObj.has(key)) {
				retValue = jsObj.getLong(key);
			}
		} catch (Exception ignore) {
			// Fallthrough and return default value.
		}

		return retValue;
	}

	/**
     * Convert JSON value to plain Java value.
     *
     * @param jsonValue the JSON value to be converted.
     * @return the converted value.
     * @throws JSONException
     */
    private static Object convertJsonValue(Object jsonValue) throws JSONException {
        // Null input gives null. Every non-container value is returned unchanged, so the String,
        // Boolean and Integer branches act the same as the final else.
        Object value = null;

            if (jsonValue != null) {
                if (jsonValue instanceof JSONArray) {
                    value = jsonArrayToList((JSONArray)jsonValue);
                } else if (jsonValue instanceof JSONObject) {
                    value = jsonObjectToMap((JSONObject)jsonValue);
                } else if (jsonValue instanceof String) {
                    value = jsonValue;
                } else if (jsonValue instanceof Boolean) {
                    value = jsonValue;
                } else if (jsonValue instanceof Integer) {
                    value = jsonValue;
                } else {
                    value = jsonValue;
                }
            }

        return value;
    }

    /**
     * 如果JSON实例存在，则取出指定的值，否则返回null
     */
    public static String getString(JSONObject jsObj, String key) {
        String retValue = null;

        try {
            if (jsObj.has(key)) {
                retValue = jsObj.getString(key);
            }
        } catch (Exception ignore) {
            // Will return default null later.
        }

        return retValue;
    }

	/**
	 * Convert JSONArray to List.
	 *
	 * @param jsonArray the JSONArray to be converted.
	 * @return the converted list containing Java value.
	 * @throws JSONException
	 */
	private static List jsonArrayToList(JSONArray jsonArray)
			throws JSONException {
		List list = null;

		if (jsonArray != null) {
			list = new ArrayList();

			for (int i = 0; i < jsonArray.length(); ++i) {
				Object jsonValue = jsonArray.get(i);

				// Array elements that are null are dropped, which shifts the indices of later
				// items. JSONObject.NULL is not null, so it passes through as that sentinel.
				if (jsonValue != null) {
					list.add(convertJsonValue(jsonValue));
				}
			}

		}

		return list;
	}

	/**
	 * Convert JSON object literal to Map.
	 *
	 * @param jsonStr the string containing JSON object literal.
	 * @return the converted map containing Java value.
	 * @return 返回 null 如果转换出现异常
	 */
	private static Map jsonStringToMap(String jsonStr) {
		// Returns null for null input or malformed JSON.
		Map map = null;

		if (jsonStr != null) {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);

				map = jsonObjectToMap(jsonObj);
			} catch (JSONException ignore) {
			}
		}

		return map;
	}

	/**
	 * Convert JSONObject to Map.
	 *
	 * @param jsonObject the JSONObject to be converted.
	 * @return the converted map containing Java value.
	 */
	private static Map jsonObjectToMap(JSONObject jsonObject)
			throws JSONException {
		Map map = null;

		if (jsonObject != null) {
			map = new HashMap();

			Iterator keysIt = jsonObject.keys();

			while (keysIt.hasNext()) {
				String key = (String) keysIt.next();

				// Get JSONObject or other plain Java object.
				Object jsonValue = jsonObject.opt(key);

				// Keys with null values are left out of the map. JSONObject.NULL entries are kept
				// as the sentinel.
				if (jsonValue != null) {
					map.put(key, convertJsonValue(jsonValue));
				}
			}

		}

		return map;
	}

	/**
	 * Convert JSON array literal to List.
	 *
	 * @param jsonStr the string containing JSON object literal.
	 * @return the converted list containing Java value.
	 */
	private static List jsonStringToList(String jsonStr) {
		// On a parse failure this returns an empty list, whereas jsonStringToMap returns null.
		List list = new ArrayList();

		try {
			JSONArray jsonArray = new JSONArray(jsonStr);

			list = jsonArrayToList(jsonArray);
		} catch (JSONException ignore) {
		}

		return list;
	}

	/**
	 * 如果JSON实例存在，则取出指定的值，否则 返回true
	 */
	private static boolean getBoolean(JSONObject jsObj, String key) {
		// A missing or non-boolean key yields true.
		boolean retValue = true;

		try {
			if (jsObj.has(key)) {
				retValue = jsObj.getBoolean(key);
			}
		} catch (Exception ignore) {
			// Fallthrough and return default value.
		}

		return retValue;
	}
}
