// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity, the activity that a Unity game
// hands to the plug-in. Unity supplies the real class at run time; this one only lets the plug-in
// compile and run under Robolectric, and maven-jar-plugin leaves it out of the jar.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's class, which creates a UnityPlayer view in onCreate.
 */
public class UnityPlayerActivity extends Activity
{
}
