package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine (not part of this project): the one engine call the plug-in makes.
 * Each message is printed and kept as {game object, method, text}.
 */
public class UnityPlayer {
    public static final List<String[]> messages = new ArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        messages.add(new String[] { gameObject, method, message });
    }
}
