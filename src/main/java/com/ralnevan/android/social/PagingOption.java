package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which page of a list to fetch: the first index (from 1) and how many.
 */
public class PagingOption {
	public int start;
	public int count;

	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("start", start);
		json.put("count", count);
		return json;
	}
}
