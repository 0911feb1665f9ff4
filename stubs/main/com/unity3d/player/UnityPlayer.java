// Stand-in for the Unity engine's UnityPlayer: only the member the plug-in reads. Unity's own
// classes supply the real one, so this class is kept out of the packaged jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
