/*
 * Shows the podcast settings screen from an XML preference resource, and reads the chosen player
 * back from default shared preferences, the store that screen writes to under PLAYER_TYPE_KEY.
 */
package com.ixlerel.dev21822.app872507;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast settings screen. Its one setting is the player: stream episodes, or download them
 * first and play the saved file.
 */
public class PodcastPreferences extends PreferenceActivity {
    static final String PLAYER_TYPE_KEY = "player_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * STREAM until another player is chosen.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
}
