/*
 * Receives C2DM broadcasts and routes them by action. Registration results store the registration
 * ID in private shared preferences. Incoming messages go to the static listener when Ralnevan
 * reports a current activity, and otherwise become a status-bar notification. To build that
 * notification, the intent extras are parsed into a RemoteNotificationPayload, a custom
 * RemoteViews layout or the platform's standard layout is chosen, and a launch intent carrying the
 * message and the extras as JSON is attached. The context and listener are static fields shared by
 * every instance, so getRegistrationId works only after onReceive has run at least once.
 */
package com.ralnevan.android;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.MLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMBaseReceiver extends BroadcastReceiver {
    public static final String STYLE_LARGEICON = "largeIcon";
    public static final String STYLE_NORMAL = "normal";
    public static final int C2DM_BASE_RECEIVER_NOTIFICATION_ID = 1;
    private static final String PREFERENCE = "com.google.android.c2dm";
    private static final String REGISTRATION_ID_KEY = "dm_registration";
    private static final String TAG = "C2DMBaseReceiver";
    /**
     * Holds the context from the most recent onReceive, so getRegistrationId can read preferences
     * without a context argument; it stays null until the first broadcast arrives.
     */
    private static Context _context = null;
    /**
     * Only one listener is kept; a later setListener call replaces the earlier one, and passing
     * null turns in-app delivery off.
     */
    private static RemoteNotification.RemoteNotificationListener _listener = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        MLog.i(TAG, "Received Intent: " + intent.toString());
        _context = context;
        // Any action other than these two is ignored without logging.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            _handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            _handleMessage(context, intent);
        }
    }
    
    public static void setListener(RemoteNotification.RemoteNotificationListener listener) {
        _listener = listener;
    }
    
    /**
     * Returns an empty string, never null, both when no context has been seen and when nothing is
     * stored, so callers should test the length.
     */
    public static String getRegistrationId() {
        String registrationId = "";
        if (_context != null) {
            SharedPreferences prefs = _context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
            registrationId = prefs.getString(REGISTRATION_ID_KEY, "");
            if (registrationId.length() > 0) {
                MLog.v(TAG, "Got stored C2DM registration key.");
            } else {
                MLog.v(TAG, "No stored C2DM registration key to be recovered.");
            }
        } else {
            MLog.v(TAG, "Context == null");
        }
        return registrationId;
    }
    
    /**
     * Writes with commit, which saves to disk before returning, so a following getRegistrationId
     * with the same preferences sees the new value.
     */
    protected static void setRegistrationId(Context context, String registrationId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REGISTRATION_ID_KEY, registrationId);
        editor.commit();
        MLog.v(TAG, "C2DM registration key set");
    }
    
    public static void displayStatusBarNotification(Context context, Intent intent) {
        
        CharSequence contentTitle = "";
        
        try {
        	// getApplicationInfo throws NameNotFoundException for an unknown package; the catch
        	// below then leaves the title as the empty string.
        	if(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0) != null) {
                contentTitle = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0));
            } else {
                contentTitle = "";
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        RemoteNotificationPayload payload = extractPayloadFromIntent(intent);
        
        CharSequence tickerText = payload.getMessage();
        CharSequence contentText = payload.getMessage();
        // getIdentifier returns 0 when the app has no drawable named icon, and in that case no
        // notification is posted at all.
        int icon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
        if (icon > 0) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = new Notification(icon, tickerText, System.currentTimeMillis());
            
            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            
            // launch intent with message parameter
            notificationIntent.putExtra("message", payload.getMessage());

            // launch intent with specified extras
            Map<String, String> extras = payload.getExtras();
            try {
                JSONObject json = new JSONObject();
                // The extras are flattened into one JSON string under the extras key, the same
                // shape that extractPayloadFromIntent reads back.
                for (String key:extras.keySet()) {
                    json.put(key, extras.get(key));
                }
                notificationIntent.putExtra("extras", json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            // Using the truncated current time as the request code gives each notification its own
            // PendingIntent. FLAG_UPDATE_CURRENT would otherwise overwrite the extras of an
            // earlier pending intent that matches.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);            
            // Clearing defaults means no default sound, vibration or lights; the payload's sound
            // value is not applied here.
            n.defaults = 0;

            // Each lookup yields 0 when the resource is missing, and the condition below depends
            // on that to fall back to the standard layout.
            int notificationImage = context.getResources().getIdentifier("notification_image", "id", context.getPackageName());
            int notificationTitleResId = context.getResources().getIdentifier("notification_title", "id", context.getPackageName());
            int notificationTextResId = context.getResources().getIdentifier("notification_text", "id", context.getPackageName());
            int notificationTimeResId = context.getResources().getIdentifier("notification_time", "id", context.getPackageName());
            
            int notificationLayout;
            String currentDateTimeString;
            // largeIcon uses the locale's short date and time; every other style shows only the
            // time, for example "3:07 PM".
            if (STYLE_LARGEICON.equals(payload.getStyle())) {
                notificationLayout = context.getResources().getIdentifier("notification_largeicon", "layout", context.getPackageName());
                currentDateTimeString = DateFormat.getInstance().format(new Date());
            } else {
                notificationLayout = context.getResources().getIdentifier("notification_normal", "layout", context.getPackageName());
                SimpleDateFormat sdfDateTime = new SimpleDateFormat("h:mm a");
                currentDateTimeString = sdfDateTime.format(new Date(System.currentTimeMillis()));
            }
            
            // The custom layout is used only on API 9 or later, when all five resources exist, and
            // when there is either a non-empty iconUrl or the largeIcon style. For example, normal
            // style with an empty iconUrl goes to setLatestEventInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && notificationLayout > 0 && notificationImage > 0 && notificationTitleResId > 0 && notificationTextResId > 0 && notificationTimeResId > 0 && ((payload.getIconUrl() != null && payload.getIconUrl().length() > 0) || STYLE_LARGEICON.equals(payload.getStyle()))) {
                RemoteViews contentView = new RemoteViews(context.getPackageName(), notificationLayout);
                if (payload.getIconUrl() != null && payload.getIconUrl().length() != 0) {
                    // The image is downloaded synchronously here; a null result falls back to the
                    // app icon.
                    Bitmap bm = _fetchImage(payload.getIconUrl());
                    if (bm != null) {
                        contentView.setImageViewBitmap(notificationImage, bm);
                    } else {
                        MLog.e(TAG, "Invalid icon URL: " + payload.getIconUrl());
                        contentView.setImageViewResource(notificationImage, icon);
                    }
                } else {
                    contentView.setImageViewResource(notificationImage, icon);
                }
                contentView.setTextViewText(notificationTitleResId, contentTitle);
                contentView.setTextViewText(notificationTextResId, contentText);
                contentView.setTextViewText(notificationTimeResId, currentDateTimeString);
                n.contentView = contentView;
            } else {
                n.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
            }
            // Auto-cancel removes the notification once the user taps it.
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            n.contentIntent = pendingIntent;
            
            // The collapse key is the tag and the ID is the constant 1, so a message with the same
            // collapse key replaces the earlier notification, while different keys stack. Messages
            // without a key share the empty tag and replace each other.
            notificationManager.notify(payload.getCollapseKey(), C2DM_BASE_RECEIVER_NOTIFICATION_ID, n);
        }
    }
    
    /**
     * Substitutes the default only when the key is absent or maps to null; an empty string is kept
     * as it is.
     */
    private static String _getStringFromBundle(Bundle bundle, String key, String defaultValue) {
        String out = bundle.getString(key);
        if (out == null) {
            out = defaultValue;
        }
        return out;        
    }
    
    /**
     * Missing fields default to the empty string, except style, which defaults to normal.
     */
    public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        String message = _getStringFromBundle(bundle, "message", "");
        String style = _getStringFromBundle(bundle, "style", STYLE_NORMAL);
        String sound = _getStringFromBundle(bundle, "sound", "");
        String collapseKey = _getStringFromBundle(bundle, "collapseKey", "");
        String iconUrl = _getStringFromBundle(bundle, "iconUrl", "");
        Map<String, String> extras = new HashMap<String, String>();
        
        RemoteNotificationPayload payload = new RemoteNotificationPayload(message);
        payload.setStyle(style);
        payload.setCollapseKey(collapseKey);
        payload.setIconUrl(iconUrl);
        payload.setSound(sound);

        try {
            
            // de-serialize the extras
            JSONObject extrasJson = new JSONObject(_getStringFromBundle(bundle, "extras", "{}"));
            Iterator<String> keys = extrasJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns non-string values into text, so {"id":5} is stored as "5" and
                // nested objects are stored as their JSON text.
                String val = extrasJson.optString(key);
                if (val != null) {
                    extras.put(key, val);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        
        payload.setExtras(extras);
        return payload;
    }
    
    
    /**
     * The dialog is attached to Ralnevan's current activity rather than the given context, which
     * is only checked for null.
     */
    private void _showAlert(Context context, String message) {
        if (context != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(Ralnevan.getCurrentActivity()).create();  
            alertDialog.setTitle(TAG);  
            alertDialog.setMessage(message);  
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {  
                @Override
                public void onClick(DialogInterface dialog, int wich) {  
                }  
            });  
            alertDialog.show();
        }
    }
    
    /**
     * The checks run in order: error, then unregistered, then registration_id. An unregistration
     * logs but leaves the stored ID in place.
     */
    private void _handleRegistration(Context context, Intent intent) {
        String registration = intent.getStringExtra("registration_id");
        if (intent.getStringExtra("error") != null) {
            // Registration failed.
            MLog.e(TAG, "Error on registration:" + intent.getStringExtra("error"));
        } else if (intent.getStringExtra("unregistered") != null) {
            // unregistration done
            MLog.v(TAG, "Unregistered.");
        } else if (registration != null) {
            setRegistrationId(context, registration);
            MLog.d(TAG, "Registration ID set.");
        }        
    }
    
    private void _handleMessage(Context context, Intent intent) {
        // A null current activity is taken to mean the app is not in the foreground. Otherwise the
        // message goes only to the listener, with no status-bar notification, and it is dropped if
        // no listener is set.
        if (Ralnevan.getCurrentActivity() == null) {
            displayStatusBarNotification(context, intent);
        } else {
            _notificationOccurred(context, intent);
        }
    }
    
    private void _notificationOccurred(Context context, Intent intent) {
        // in-app notification
        _notifyListenersOfReceive(context, intent);
    }
    
    /**
     * Returns null for a malformed URL, a connection or read failure, or data that BitmapFactory
     * cannot decode. The inner catch adds a specific log message for malformed URLs, and the outer
     * catch handles every other failure.
     */
    private static Bitmap _fetchImage(String urlStr) {
        Bitmap bm = null;
        try { 
            try {
                URL imageURL = new URL(urlStr); 
                HttpURLConnection conn = (HttpURLConnection)imageURL.openConnection(); 
                conn.setDoInput(true); 
                conn.connect();
                 
                InputStream is = conn.getInputStream(); 
                bm = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
            } catch (MalformedURLException me) {
                MLog.e(TAG, "Image URL is malformed: " + urlStr);
                me.printStackTrace();
            } 
        } catch (Exception ex) { 
            MLog.e(TAG, "Image not found at URL: " + urlStr);
            ex.printStackTrace();
        }
        return bm;
    }
    
    private static void _notifyListenersOfReceive(Context context, Intent intent) {
        // Does nothing when no listener has been registered.
        if (_listener != null) {
            _listener.handleReceive(context, intent);
        }
    }
}
