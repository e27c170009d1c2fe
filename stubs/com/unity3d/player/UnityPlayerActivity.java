/*
 * Stand-in for Unity's activity: Unity is a whole engine and is not rebuilt, so this is an empty
 * Activity that HeartBreaker_Activity can extend.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
