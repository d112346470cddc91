/*
 * Reads the tags embedded in one asset through its file descriptor. ProbeTask.read turns the
 * retriever into a TrackInfo, and onPostExecute hands the result, or null on failure, to the
 * listener given at construction.
 */
package com.mivorio.dev842139.app999799;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads an asset item's own tags through its file descriptor, like ProbeTask.
 */
class AssetProbeTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
   private final MetadataListener listener;

   AssetProbeTask(MetadataListener listener) {
      this.listener = listener;
   }

   @Override
   protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
      AssetFileDescriptor fd = fds[0];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // The offset and length are needed because an asset's descriptor points into the whole
         // package file, not at the asset alone.
         retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
         return ProbeTask.read(retriever);
      } catch (RuntimeException e) {
         // Any RuntimeException from setDataSource or reading gives null, which the listener
         // receives as no info.
         return null;
      } finally {
         // The retriever is released and the descriptor closed on every path, so the caller must
         // not use the descriptor after passing it in.
         ProbeTask.release(retriever);
         try {
            fd.close();
         } catch (IOException e) {
            // closed
         }
      }
   }

   @Override
   protected void onPostExecute(TrackInfo info) {
      listener.onInfo(info);
   }
}
