/*
 * Runs a MediaMetadataRetriever on a background thread against the first URI passed to execute,
 * then hands the tags, or null on failure, to the listener on the main thread. read and release
 * are static so other code holding a retriever can reuse the same tag extraction and cleanup.
 */
package com.mivorio.dev842139.app999799;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a URL item's own tags (artist, album, year, genre) and hands them to its listener; null
 * when the file can't be read.
 */
class ProbeTask extends TrackInfoTask<String, TrackInfo> {
   private final MetadataListener listener;

   ProbeTask(MetadataListener listener) {
      this.listener = listener;
   }

   @Override
   protected TrackInfo doInBackground(String... uris) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // Only uris[0] is used, with an empty header map; setDataSource throws a RuntimeException
         // such as IllegalArgumentException when the source can't be opened, which becomes a null
         // result.
         retriever.setDataSource(uris[0], new HashMap<String, String>());
         return read(retriever);
      } catch (RuntimeException e) {
         return null;
      } finally {
         // Runs on both the success and failure paths, so the retriever is released once whatever
         // happens.
         release(retriever);
      }
   }

   @Override
   protected void onPostExecute(TrackInfo info) {
      // A null info means the probe failed, so the listener must handle null.
      listener.onInfo(info);
   }

   /** The artist, album, year and genre tags in the retriever. */
   static TrackInfo read(MediaMetadataRetriever retriever) {
      TrackInfo info = new TrackInfo();
      // extractMetadata returns null for a tag the file lacks, so any of these fields may be null.
      info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
      return info;
   }

   static void release(MediaMetadataRetriever retriever) {
      try {
         retriever.release();
      } catch (IOException e) {
         // nothing to free
      }
   }
}
