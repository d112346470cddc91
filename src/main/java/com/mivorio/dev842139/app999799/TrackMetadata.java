/*
 * Plain holder of a stream server's counters and current song title. none() always returns the
 * same instance, so callers can test for "no metadata" by identity, and writing to its fields
 * would change what every caller sees.
 */
package com.mivorio.dev842139.app999799;

/**
 * Statistics of a stream server's /7.html page. none() is the shared "no metadata" value.
 */
class TrackMetadata {
   private static final TrackMetadata NONE = new TrackMetadata();

   int status;
   int currentListeners;
   int uniqueListeners;
   int peakListeners;
   int maxListeners;
   int bitrate;
   String songTitle = "";

   static TrackMetadata none() {
      return NONE;
   }

   String getSongTitle() {
      return songTitle;
   }
}
