/*
 * Drives the audio screen's row context menu to set a track as ringtone or alarm, then checks the
 * result in the system default sounds and in MediaStore. Each test calls launch, which fixes the
 * write-settings app-op, the storage permission and the phone type before the activity is built.
 * choose then picks a menu item by its title string and runs the services the screen started, so
 * their work is done before the asserts. storedFile reads the MediaStore row that a default sound
 * URI points at.
 */
package com.mivorio.dev842139.app999799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Ringtone, notification sound and alarm from the row context menu of the real screen, through
 * the permission flow to SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
   private Application app;
   private Audio557078 activity;
   
   @Before
   public void setUp() {
      app = RuntimeEnvironment.getApplication();
      // Every test sees mounted external storage; storedFile expects the sound's file in a public
      // folder.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // Bound services are provided before launch builds the activity, in the same order
      // StartScreen.launch uses.
      Host.provideBoundServices();
   }
   
   /**
    * All three device conditions are set before buildActivity, so every later check the screen
    * makes sees them. The phone type decides whether the menu offers a ringtone item.
    */
   private void launch(boolean writeSettings, boolean storage, int phoneType) throws Exception {
      // MODE_ERRORED denies the write-settings app-op, which sends the screen to its confirm
      // dialog instead of setting the sound.
      shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
            writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
      if (storage) {
         shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      } else {
         shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      }
      shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(phoneType);
      activity = Robolectric.buildActivity(Audio557078.class).setup().get();
      // Runs the services the screen started during setup, so their work is done before a test
      // reads the playlist.
      Host.runStartedServices();
   }
   
   /**
    * Index of the first playlist item of the given type. The loop has no bound, so every caller
    * relies on the playlist holding such an item.
    */
   private int row(AudioItem.Type type) {
      Playlist playlist = Host.service(AudioService.class).getPlaylist();
      int i = 0;
      while (playlist.getItem(i).type != type) {
         i++;
      }
      return i;
   }
   
   // The context menu the row builds when long pressed
   private ContextMenuBuilder contextMenu(int row) {
      RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
      // findViewHolderForAdapterPosition gives null for a row that is not laid out. Scrolling to
      // the row and idling the main looper lets the RecyclerView bind it first.
      list.scrollToPosition(row);
      shadowOf(Looper.getMainLooper()).idle();
      ContextMenuBuilder menu = new ContextMenuBuilder(activity);
      list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
      return menu;
   }
   
   /**
    * Matches by displayed title rather than item id and returns null when no item has that title.
    * Tests use the null to show that an item is left out.
    */
   private MenuItem find(ContextMenuBuilder menu, int title) {
      for (int i = 0; i < menu.size(); i++) {
         if (activity.getString(title).equals(menu.getItem(i).getTitle().toString())) {
            return menu.getItem(i);
         }
      }
      return null;
   }
   
   private void choose(int row, int title) throws Exception {
      activity.onContextItemSelected(find(contextMenu(row), title));
      // The chosen action may start a service; running started services here makes the ringtone
      // work finish before the asserts.
      Host.runStartedServices();
   }
   
   // The MediaStore row of the sound: flagged for its type, its file in the public folder
   private File storedFile(Uri uri, String flag, String folder) {
      // Projection column 0 is the file path and column 1 the type flag. The URI must resolve to
      // the row of the sound that was set.
      Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA, flag},
            null, null, null);
      assertTrue(row.moveToFirst());
      // The flag column reads 1 when the sound is marked for its type, for example IS_RINGTONE for
      // a ringtone.
      assertEquals(1, row.getInt(1));
      File file = new File(row.getString(0));
      row.close();
      // The parent folder must be the public folder for the type, for example
      // Environment.DIRECTORY_RINGTONES for a ringtone.
      assertEquals(folder, file.getParentFile().getName());
      return file;
   }
   
   @Test
   public void ringtoneOnAnAssetTrackBecomesTheDefaultRingtone() throws Exception {
      launch(true, true, TelephonyManager.PHONE_TYPE_GSM);
      choose(row(AudioItem.Type.ASSET), R.string.audio_context_menu_ringtone);
      
      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
      // A length above 0 shows that the asset's bytes were copied into the file, not only that a
      // row was created.
      assertTrue(storedFile(uri, MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES).length() > 0);
   }
   
   @Test
   public void alarmOnAnAssetTrackBecomesTheDefaultAlarm() throws Exception {
      launch(true, true, TelephonyManager.PHONE_TYPE_GSM);
      choose(row(AudioItem.Type.ASSET), R.string.audio_context_menu_alarm_sound);
      
      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
      assertTrue(storedFile(uri, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS).length() > 0);
      // Setting the alarm leaves the ringtone default untouched, so the sound types stay separate.
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
   }
   
   @Test
   public void liveTrackShowsUnableToSetLiveStream() throws Exception {
      launch(true, true, TelephonyManager.PHONE_TYPE_GSM);
      choose(row(AudioItem.Type.LIVE), R.string.audio_context_menu_ringtone);
      
      // The toast message takes the localized name of the sound type as its format argument.
      assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
            ShadowToast.getTextOfLatestToast());
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
   }
   
   @Test
   public void withoutTelephonyTheMenuHasNoRingtoneItem() throws Exception {
      launch(true, true, TelephonyManager.PHONE_TYPE_NONE);
      // With no telephony only the ringtone item is dropped; the alarm item is still offered.
      ContextMenuBuilder menu = contextMenu(0);
      
      assertNull(find(menu, R.string.audio_context_menu_ringtone));
      assertNotNull(find(menu, R.string.audio_context_menu_alarm_sound));
   }
   
   @Test
   public void withoutWriteSettingsTheConfirmDialogOpens() throws Exception {
      launch(false, true, TelephonyManager.PHONE_TYPE_GSM);
      choose(row(AudioItem.Type.ASSET), R.string.audio_context_menu_ringtone);
      
      // The flow stops at a dialog asking for the write-settings grant, so no default is set yet.
      assertTrue(ShadowDialog.getLatestDialog().isShowing());
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
   }
   
   @Test
   public void deniedStoragePermissionClearsThePendingRequest() throws Exception {
      launch(true, false, TelephonyManager.PHONE_TYPE_GSM);
      choose(row(AudioItem.Type.ASSET), R.string.audio_context_menu_ringtone);
      // Request code 1 is the code the screen asks for storage with; the test answers with the
      // same code below.
      assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
      
      activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_DENIED});
      // A later return from the settings screen finds nothing pending
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // Storage is granted by now, yet the return carries no pending sound, so the default stays
      // null.
      activity.onActivityResult(50, 0, null);
      Host.runStartedServices();
      
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
   }
}
