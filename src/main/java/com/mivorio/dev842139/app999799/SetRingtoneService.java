/*
 * onHandleIntent reads the item, asset folder and ringtone type from the intent's extras, and
 * passes only non-live items to setSound. setSound chooses the public folder for the type, takes
 * the file name from the item's URI, and opens either an app asset or a URL connection. It writes
 * the audio through the MediaStore on Android Q and later, or to a file that is then registered on
 * older versions, and finally sets the new row as the default sound. Every intent ends in one
 * local broadcast whose action tells success from failure.
 */
package com.mivorio.dev842139.app999799;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type. RINGTONE_SET or ERROR is broadcast.
 */
public class SetRingtoneService extends IntentService {
   
   /**
    * Shared prefix of the extra keys and the result actions; senders and receivers must build
    * their names with the same string.
    */
   private static final String PREFIX = "com.mivorio.dev842139.app999799.SetRingtoneService.";
   
   public SetRingtoneService() {
      super("SetRingtoneService");
   }
   
   @Override
   protected void onHandleIntent(Intent intent) {
      AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
      String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
      // Without this extra the sound becomes the ringtone.
      int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
      // Stays false unless setSound succeeds, so a null item, a live item, a caught exception or
      // an early false all end as ERROR.
      boolean done = false;
      
      if (item != null && !item.type.isLive()) {
         try {
            done = setSound(item, folder, type);
         } catch (IOException | SecurityException | IllegalArgumentException e) {
            // Catching these still lets the ERROR broadcast below go out after a failed open, copy
            // or insert.
            e.printStackTrace();
         }
      }
      
      Intent result = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
      // An intent's categories must all appear in a receiver's filter, so receivers have to
      // declare CATEGORY_DEFAULT to get this broadcast.
      result.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this).sendBroadcast(result);
   }
   
   private boolean setSound(AudioItem item, String folder, int type) throws IOException {
      String directory;
      // Types other than notification and alarm fall through to the Ringtones folder.
      switch (type) {
         case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            break;
         case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            break;
         default:
            directory = Environment.DIRECTORY_RINGTONES;
            break;
      }
      // For an asset path "sounds/bell.mp3" this gives "bell.mp3", which becomes the file name,
      // the display name and the source of the extension.
      String name = Uri.parse(item.uri).getLastPathSegment();
      // A URI with no last segment has nothing to name the file after; this returns before any
      // stream is opened.
      if (name == null || name.isEmpty()) {
         return false;
      }
      
      InputStream in;
      String mimeType = null;
      // Assets are resolved under the folder extra when it is non-empty: folder "tones" and uri
      // "bell.mp3" open "tones/bell.mp3".
      if (item.isAsset()) {
         in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
      } else {
         // Any other item must be a URL that java.net.URL accepts; a MalformedURLException is an
         // IOException and so ends as ERROR.
         URLConnection connection = new URL(item.uri).openConnection();
         in = connection.getInputStream();
         mimeType = connection.getContentType();
      }
      if (mimeType == null || !mimeType.startsWith("audio/")) {
         mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
         if (mimeType == null) {
            mimeType = "audio/*";
         }
      }
      
      ContentValues values = new ContentValues();
      // An empty or missing title falls back to the file name.
      values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
      // At most one of the three flags is true; for a type outside the three constants all are
      // false, even though the file goes to Ringtones.
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      
      ContentResolver resolver = getContentResolver();
      Uri uri;
      try {
         // Android Q and later write through the MediaStore; older versions write to the public
         // directory themselves.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the MediaStore places the file in the public folder
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The row is inserted first and the audio is then written into the stream the resolver
            // opens for its URI.
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
               return false;
            }
            copy(in, resolver.openOutputStream(uri));
         } else {
            // The file is written before the row is inserted so that DATA points at a complete
            // file; an existing file of the same name is overwritten.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
               return false;
            }
         }
      } finally {
         // Closes the input on every path once it is open, including the early returns inside the
         // try.
         in.close();
      }
      
      // Reached only after a row exists, so the default sound points at the inserted entry.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      return true;
   }
   
   /**
    * Takes ownership of out and closes it even when a read or write fails; closing in is left to
    * the caller.
    */
   private static void copy(InputStream in, OutputStream out) throws IOException {
      try {
         byte[] buffer = new byte[8192];
         int n;
         while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
         }
      } finally {
         out.close();
      }
   }
}
