package com.ralnevan.android.social.common;

/**
 * The engine's answer to a sent remote notification.
 */
public class RemoteNotificationResponse {
}
