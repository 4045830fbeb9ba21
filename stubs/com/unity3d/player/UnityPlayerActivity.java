package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's activity, the game's launcher activity in the manifest.
 */
public class UnityPlayerActivity extends Activity {
}
