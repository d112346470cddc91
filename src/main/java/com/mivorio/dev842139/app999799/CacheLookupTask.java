/*
 * Runs as a TrackInfoTask. doInBackground fetches and parses the statistics page and leaves a
 * failure code in error. onPostExecute, on the main thread, then hands the metadata to the
 * listener or reports the uri with that code. uri and error are fields so that the background step
 * can pass them to the result step.
 */
package com.mivorio.dev842139.app999799;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its SHOUTcast /7.html statistics:
 * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * A failure reaches the listener's onError with the stream's uri and a code (-1 the page isn't
 * statistics, -2 the server can't be reached, -3 it answers an error status), then runs failed.
 */
class CacheLookupTask extends TrackInfoTask<String, TrackMetadata> {

   interface ItemLoadListener {
      void onLoaded(TrackMetadata m);
      void onError(String result, int statusCode);
   }

   private final ItemLoadListener listener;
   private final Runnable failed;
   private String uri;
   private int error;

   CacheLookupTask(ItemLoadListener listener, Runnable failed) {
      this.listener = listener;
      this.failed = failed;
   }

   @Override
   protected TrackMetadata doInBackground(String... uris) {
      HttpURLConnection connection = null;
      uri = uris[0];
      // -2 stands until a response arrives, so any IOException from connecting or reading is
      // reported as an unreachable server.
      error = -2;
      try {
         URL stream = new URL(uri);
         URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
         connection = (HttpURLConnection)page.openConnection();
         connection.setConnectTimeout(5000);
         connection.setReadTimeout(5000);
         if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            error = -3;
            return null;
         }
         InputStream in = connection.getInputStream();
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int count;
         // A cancel ends the read early, and what was read so far is still parsed.
         while (!isCancelled() && (count = in.read(buffer)) != -1) {
            body.write(buffer, 0, count);
         }
         in.close();
         // From here on, a null result can only come from parse, so it means the page isn't
         // statistics.
         error = -1;
         return parse(body.toString("UTF-8"));
      } catch (IOException e) {
         return null;
      } finally {
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   @Override
   protected void onPostExecute(TrackMetadata result) {
      if (result != null) {
         listener.onLoaded(result);
      } else {
         listener.onError(uri, error);
         failed.run();
      }
   }

   /** The statistics between the page's body tags, or null when they aren't statistics. */
   static TrackMetadata parse(String html) {
      // Drops everything up to and including the opening body tag and everything from the closing
      // one on, ignoring case and across lines; a page without those tags is used whole.
      String text = html.replaceAll("(?is).*<body[^>]*>|</body>.*", "").trim();
      // The limit of 7 keeps commas inside the song title: "5,1,9,100,7,128,A, B" gives the title
      // "A, B".
      String[] fields = text.split(",", 7);
      if (fields.length < 7) {
         return null;
      }
      TrackMetadata m = new TrackMetadata();
      try {
         m.currentListeners = Integer.parseInt(fields[0].trim());
         m.status = Integer.parseInt(fields[1].trim());
         m.peakListeners = Integer.parseInt(fields[2].trim());
         m.maxListeners = Integer.parseInt(fields[3].trim());
         m.uniqueListeners = Integer.parseInt(fields[4].trim());
         m.bitrate = Integer.parseInt(fields[5].trim());
      } catch (NumberFormatException e) {
         return null;
      }
      m.songTitle = fields[6].trim();
      return m;
   }
}
