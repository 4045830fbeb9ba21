package com.ralnevan.android.social;

import org.json.JSONArray;

/**
 * A Ralnevan user, as the People APIs answer with it.
 */
public class User {

	public enum Field {
		ID("id"),
		NICKNAME("nickname"),
		THUMBNAIL_URL("thumbnailUrl");

		public String getKey() {
			return mKey;
		}

		private String mKey;

		private Field(String key) {
			mKey = key;
		}
	}

	/**
	 * The keys of the fields; null selects every field.
	 */
	public static JSONArray fieldsToJsonArray(Field[] fields) {
		JSONArray fieldsJson = new JSONArray();
		if (fields == null) {
			fields = Field.values();
		}
		for (Field field : fields) {
			fieldsJson.put(field.getKey());
		}
		return fieldsJson;
	}
}
