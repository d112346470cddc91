/*
 * Turns a link into an Intent. createIntent picks the action from the scheme, openInternalLink
 * starts one of the app's own activities named by the link's host, and openInBrowser gives a URL
 * to whatever app views it. Only openInternalLink checks that a target exists; the other two leave
 * ActivityNotFoundException to the caller.
 */
package com.mivorio.dev842139.app999799;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents of the web screen's links.
 */
final class IntentHelper {
   private IntentHelper() {
   }

   /** sms and smsto links compose a message (ACTION_SENDTO); any other scheme is viewed. */
   static Intent createIntent(Uri uri, String scheme) {
      if ("sms".equals(scheme) || "smsto".equals(scheme)) {
         return new Intent(Intent.ACTION_SENDTO, uri);
      }
      return new Intent(Intent.ACTION_VIEW, uri);
   }

   /**
    * Opens the screen an internal link names: mivorio://Audio557078 starts this package's activity
    * Audio557078. Returns false when the app has no such activity.
    */
   static boolean openInternalLink(Context context, Uri uri) {
      String name = uri.getHost();
      if (name == null || name.length() == 0) {
         return false;
      }
      // The class name comes from this class's Java package, so the named activity must be in that
      // same package.
      Intent intent = new Intent().setClassName(context, IntentHelper.class.getPackage().getName() + "." + name);
      // A class that isn't a declared activity resolves to null and is refused before
      // startActivity is tried.
      if (context.getPackageManager().resolveActivity(intent, 0) == null) {
         return false;
      }
      try {
         context.startActivity(intent);
         return true;
      } catch (ActivityNotFoundException e) {
         return false;
      }
   }

   /** Hands the URL to a browser; throws ActivityNotFoundException when no app takes it. */
   static void openInBrowser(Context context, String url) {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
   }
}
