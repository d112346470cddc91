package com.mivorio.dev842139.app999799;

import android.os.AsyncTask;

/**
 * Looks up a track's metadata in the background and hands it to its listener, unless cancelled.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

   interface InfoListener {
      void onInfoReady(TrackMetadata info);
   }

   private final InfoListener listener;

   TrackInfoTask(InfoListener listener) {
      this.listener = listener;
   }

   @Override
   protected void onPostExecute(TrackMetadata result) {
      if (listener != null) {
         listener.onInfoReady(result);
      }
   }
}
