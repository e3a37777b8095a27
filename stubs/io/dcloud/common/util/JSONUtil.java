/*
 * Stand-in for the web runtime's JSON helper that the printer plug-in calls.
 */
package io.dcloud.common.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	/**
	 * Parses the text; answers null when it is not a JSON object.
	 */
	public static JSONObject createJSONObject(String json) {
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}
}
