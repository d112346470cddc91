/*
 * Reads android:layoutMode from the context's theme; the constructor is private because only the
 * static method is meant for use.
 */
package com.mivorio.dev842139.app999799;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ViewGroup;

/**
 * Reads layout settings from the context's theme.
 */
final class ThemeHelper {
   private ThemeHelper() {
   }

   /** The theme's android:layoutMode (ViewGroup.LAYOUT_MODE_*), clip bounds when the theme sets none. */
   static int getLayoutMode(Context context) {
      // The array is recycled in finally so it goes back to the pool even if getInt throws.
      TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.layoutMode });
      try {
         return a.getInt(0, ViewGroup.LAYOUT_MODE_CLIP_BOUNDS);
      } finally {
         a.recycle();
      }
   }
}
