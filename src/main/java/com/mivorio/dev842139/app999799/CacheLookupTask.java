package com.mivorio.dev842139.app999799;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its SHOUTcast /7.html statistics:
 * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
class CacheLookupTask extends TrackInfoTask<String> {

   interface ItemLoadListener {
      void onLoaded(TrackMetadata m);
      void onError(String result, int statusCode);
   }

   CacheLookupTask(InfoListener listener) {
      super(listener);
   }

   @Override
   protected TrackMetadata doInBackground(String... uris) {
      HttpURLConnection connection = null;
      try {
         URL stream = new URL(uris[0]);
         URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
         connection = (HttpURLConnection)page.openConnection();
         connection.setConnectTimeout(5000);
         connection.setReadTimeout(5000);
         if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return TrackMetadata.none();
         }
         InputStream in = connection.getInputStream();
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int count;
         while (!isCancelled() && (count = in.read(buffer)) != -1) {
            body.write(buffer, 0, count);
         }
         in.close();
         return parse(body.toString("UTF-8"));
      } catch (IOException e) {
         return TrackMetadata.none();
      } finally {
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   static TrackMetadata parse(String html) {
      String text = html.replaceAll("(?i)</?(html|body)[^>]*>", "").trim();
      String[] fields = text.split(",", 7);
      if (fields.length < 7) {
         return TrackMetadata.none();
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
         return TrackMetadata.none();
      }
      m.songTitle = fields[6].trim();
      return m;
   }
}
