package com.ralnevan.android.social.common;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This class encapsulates the actual payload data in a notification/message.
 *
 *  Used to send notification through RemoteNotification.send(String, RemoteNotificationPayload, OnSendComplete).
 */
public class RemoteNotificationPayload {
	
	/**
	 * Every string field starts as "" rather than null. toJsonObject calls length() on
	 * collapseKey, iconUrl and style, and only catches JSONException, so setters should not be
	 * given null.
	 */
	private String _message = "";
	private String _collapseKey = "";
	private String _style = "";
	private String _sound = "";
	private String _iconUrl = "";
	private Map<String, String> _extras = new Hashtable<String, String>();
	
	/**
	 * default constructor
	 */
	public RemoteNotificationPayload() {
	}
	
	/**
	 * Message constructor.
	 */
	public RemoteNotificationPayload(final String message) {
		_message = message;
	}
	
	/**
	 * JSON payload constructor.
	 * 
	 * @param jsonObject
	 *            - The JSON object to serialize data members from.
	 */
	public RemoteNotificationPayload(final JSONObject jsonObject) {
		fromJsonObject(jsonObject);
	}
	
	/**
	 * Utility method for de-serialize the object from JSON.
	 * 
	 * @param jsonObject
	 *            - The JSON object to serialize data members from.
	 */
	public void fromJsonObject(final JSONObject jsonObject) {
		// One note here is some of the data members are optional (like collapseKey).
		_message = jsonObject.optString("message");
		// optString yields "" for absent keys, so missing optional fields reset to empty and stay
		// non-null. Values parsed earlier are overwritten.
		_collapseKey = jsonObject.optString("collapseKey");
		_style = jsonObject.optString("style");
		_sound = jsonObject.optString("sound");
		_iconUrl = jsonObject.optString("iconUrl");
		
		try {
			// Extras are extra fields to the notification payload.
			JSONObject extras = jsonObject.optJSONObject("extras");
			if (extras != null) {
				// Iterate over the available keys.
				Iterator<String> iter = extras.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = extras.getString(key);
					// Extras are merged into the existing map, not swapped in: matching keys are
					// overwritten, others are kept. If one value fails, the keys already copied
					// remain.
					_extras.put(key, value);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Utility method for serializing the object into JSON.
	 * 
	 * @return A JSON object that represents this message.
	 */
	public JSONObject toJsonObject() {
		JSONObject wrapper = new JSONObject();
		
		try {
			// message is always written, even when empty; the next fields are written only when
			// non-empty.
			wrapper.put("message", _message);
			
			// Only append collapseKey if it has a value.
			if (_collapseKey.length() > 0) {
				wrapper.put("collapseKey", _collapseKey);
			}
			
			if (_iconUrl.length() > 0) {
				wrapper.put("iconUrl", _iconUrl);
			}
		
			if (_style.length() > 0) {
				wrapper.put("style", _style);
			} else if (_style.length() == 0 && _iconUrl.length() > 0) {
				wrapper.put("style", "normal");
			}
			
			if (_sound.length() > 0) {
				wrapper.put("sound", _sound);
			}
			
			// Tag extras to the bottom of the JSON if they exist.
			if (_extras.size() > 0) {
				JSONObject extras = new JSONObject();
				Iterator<String> iter = _extras.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = _extras.get(key);
					extras.put(key, value);
				}
				
				wrapper.put("extras", extras);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return wrapper;
	}
	
	public String getMessage() {
		return _message;
	}
	
	public String getCollapseKey() {
		return _collapseKey;
	}
	
	public String getStyle() {
		return _style;
	}
	
	public String getSound() {
		return _sound;
	}
	
	public void setSound(final String sound) {
		_sound = sound;
	}
	
	public String getIconUrl() {
		return _iconUrl;
	}
	
	public Map<String, String> getExtras() {
		return _extras;
	}
	
	public void setMessage(final String message) {
		_message = message;
	}
	
	public void setCollapseKey(final String collapseKey) {
		_collapseKey = collapseKey;
	}
	
	public void setStyle(final String style) {
		_style = style;
	}
	
	public void setIconUrl(final String iconUrl) {
		_iconUrl = iconUrl;
	}
	
	/**
	 * Stores the caller's map itself, as getExtras returns the live map, so later edits to either
	 * show up in this payload.
	 */
	public void setExtras(final Map<String, String> extras) {
		_extras = extras;
	}
	
	@Override
	public String toString() {
		// Build out the extras string.
		StringBuffer extrasStr = new StringBuffer();
		extrasStr.append("{");
		Iterator<String> iter = _extras.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = _extras.get(key);
			// Output looks like {k1:v1,k2:v2}, with no quoting. Order follows the map's iteration,
			// which a Hashtable does not fix.
			extrasStr.append(key + ":" + value);
			if (iter.hasNext()) {
				extrasStr.append(",");
			}
		}
		extrasStr.append("}");
		
		return "RemoteNotificationPayload " +
				"message[" + _message + "] " +
				"collapseKey[" + _collapseKey + "] " +
				"style[" + _style + "] " +
				"iconUrl[" + _iconUrl + "] " +				
				"extras[" + extrasStr.toString() + "]";
	
	}
}
