/*
 * Reads the app label's resource id from the application info; getString turns any such resource
 * id into text.
 */
package com.mivorio.dev842139.app999799;

import android.content.Context;

/**
 * The app's name, as a resource and as text.
 */
public class AppName {
   
   static int getResourceId(Context context) {
      return context.getApplicationInfo().labelRes;
   }
   
   static String getString(Context context, int resId) {
      return context.getString(resId);
   }
}
