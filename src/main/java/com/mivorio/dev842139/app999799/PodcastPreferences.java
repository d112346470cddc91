/*
 * Reads the player type stored under "player_type" in the default shared preferences, by enum
 * name.
 */
package com.mivorio.dev842139.app999799;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings.
 */
public class PodcastPreferences {
   
   static PlayerType getPlayerType(Context context) {
      // Falls back to STREAM when unset; valueOf throws IllegalArgumentException if the stored
      // string names no PlayerType constant.
      return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("player_type", PlayerType.STREAM.name()));
   }
}
