package com.mivorio.dev842139.app999799;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a URL item's own media metadata: its title and bitrate.
 */
class ProbeTask extends TrackInfoTask<String> {

   ProbeTask(InfoListener listener) {
      super(listener);
   }

   @Override
   protected TrackMetadata doInBackground(String... uris) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         retriever.setDataSource(uris[0], new HashMap<String, String>());
         return read(retriever);
      } catch (RuntimeException e) {
         return TrackMetadata.none();
      } finally {
         release(retriever);
      }
   }

   /** The title and bitrate (kbps) in the retriever, or none() when it has neither. */
   static TrackMetadata read(MediaMetadataRetriever retriever) {
      String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
      if ((title == null || title.length() == 0) && bitrate == null) {
         return TrackMetadata.none();
      }
      TrackMetadata m = new TrackMetadata();
      if (title != null) {
         m.songTitle = title;
      }
      if (bitrate != null) {
         try {
            m.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
         } catch (NumberFormatException e) {
            // no bitrate
         }
      }
      return m;
   }

   static void release(MediaMetadataRetriever retriever) {
      try {
         retriever.release();
      } catch (IOException e) {
         // nothing to free
      }
   }
}
