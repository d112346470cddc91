package com.mivorio.dev842139.app999799;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads an asset item's own media metadata (title, bitrate) through its file descriptor.
 */
class AssetProbeTask extends TrackInfoTask<AssetFileDescriptor> {

   AssetProbeTask(InfoListener listener) {
      super(listener);
   }

   @Override
   protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
      AssetFileDescriptor fd = fds[0];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
         return ProbeTask.read(retriever);
      } catch (RuntimeException e) {
         return TrackMetadata.none();
      } finally {
         ProbeTask.release(retriever);
         try {
            fd.close();
         } catch (IOException e) {
            // closed
         }
      }
   }
}
