// Stand-in for the YouTube player API (YouTubeBaseActivity): the Activity that hosts a
// YouTubePlayerView; the player stand-in needs nothing more from it.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
