/*
 * Resolves single theme attributes through obtainStyledAttributes, recycling each TypedArray after
 * one read because those arrays are pooled. The colour getters differ only in the fallback used
 * when the theme lacks the attribute; getStyledContext gives a context whose theme those getters
 * can then read.
 */
package com.mivorio.dev842139.app999799;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
public class ThemeAttributes {
   
   static int getColor(Context context, int attr) {
      // A missing attribute yields 0.
      return getColor(context, attr, 0);
   }
   
   static int getResourceId(Context context, int attr) {
      TypedArray a = context.obtainStyledAttributes(new int[] {attr});
      // Returns 0 when the attribute is missing or is not a resource reference.
      int resId = a.getResourceId(0, 0);
      a.recycle();
      return resId;
   }
   
   static Context getStyledContext(Context context, int theme) {
      // Layers the theme over the context's own, so attributes read through the wrapper reflect
      // that theme.
      return new ContextThemeWrapper(context, theme);
   }
   
   static int getPrimaryTextColor(Context context) {
      // The fixed fallback applies only when the theme has no textColorPrimary.
      return getColor(context, android.R.attr.textColorPrimary, 0xdfffffff);
   }
   
   static int getSecondaryTextColor(Context context, int defaultColor) {
      return getColor(context, android.R.attr.textColorSecondary, defaultColor);
   }
   
   private static int getColor(Context context, int attr, int defaultColor) {
      TypedArray a = context.obtainStyledAttributes(new int[] {attr});
      int color = a.getColor(0, defaultColor);
      a.recycle();
      return color;
   }
}
