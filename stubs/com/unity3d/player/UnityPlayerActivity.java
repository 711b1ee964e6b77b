/** Stand-in for the Unity engine (host): the game activity base class the project's UnityPlayerActivity extends. */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;

/**
 * Plain Activity. Only onNewIntent differs from Activity: the new intent is kept with setIntent,
 * so a subclass reads it through getIntent() after calling super.
 */
public class UnityPlayerActivity extends Activity {

    /**
     * Unlike Unity's activity, which also hands the intent to its UnityPlayer, nothing here
     * creates a player or a game view.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
