/*
 * A mutable error value with a code, 0 until set, and a description, empty until set. toJson
 * renders it as a JSON object with "code" and "description", and toString renders a one-line
 * string for logs.
 */
package com.ralnevan.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error reported to the game: a code and a description.
 */
public class Error {
    private int mCode;
    private String mDescription = "";

    public void setCode(int code) {
        mCode = code;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", mCode);
        json.put("description", mDescription);
        return json;
    }

    @Override
    public String toString() {
        return "Error code[" + mCode + "] description[" + mDescription + "]";
    }
}
