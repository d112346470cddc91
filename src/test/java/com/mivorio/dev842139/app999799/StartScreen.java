/*
 * Finds an activity among the package's launcher entries by its simple class name, builds it
 * through Robolectric's full setup and prints its visible view tree as text. launch is shared with
 * ScreenStartTest. It provides bound services before building and runs started services
 * afterwards, so the screen's services have done their work by the time it is returned. print
 * walks the views depth first and prints a WebView's last URL, each non-empty text and every
 * RecyclerView row.
 */
package com.mivorio.dev842139.app999799;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (run.sh): starts the launcher screen named by -Dscreen under Robolectric and
 * prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
   
   @Test
   public void start() throws Exception {
      // Falls back to the audio screen when no -Dscreen property is given.
      String screen = System.getProperty("screen", "Audio557078");
      Activity activity = launch(screen);
      System.out.println("== " + screen + ": " + activity.getTitle());
      print(activity.getWindow().getDecorView());
   }
   
   // Starts the manifest's launcher activity of that name through its whole lifecycle
   static Activity launch(String screen) throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(app.getPackageName());
      for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
         // The leading dot makes a whole simple name match, so Audio557078 cannot match a class
         // whose name merely ends in those letters. The first match wins.
         if (info.activityInfo.name.endsWith("." + screen)) {
            Host.provideBoundServices();
            Class<? extends Activity> c = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // The launcher intent is aimed at the class, so the screen starts with the same action
            // and category as from the home screen.
            Activity activity = Robolectric.buildActivity(c, launcher.setClassName(app, c.getName()))
                  .setup().get();
            Host.runStartedServices();
            return activity;
         }
      }
      // Reached when no launcher activity of the package ends in that name.
      throw new IllegalArgumentException("No launcher screen " + screen);
   }
   
   @SuppressWarnings("unchecked")
   private static void print(View view) {
      // Hidden or gone views are skipped together with their whole subtree.
      if (view.getVisibility() != View.VISIBLE) {
         return;
      }
      if (view instanceof WebView) {
         System.out.println("page: " + shadowOf((WebView)view).getLastLoadedUrl());
      } else if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
         // Only text views with text print; empty ones print nothing.
         System.out.println(((TextView)view).getText());
      } else if (view instanceof RecyclerView) {
         // Every row, also those below the screen's edge
         RecyclerView.Adapter adapter = ((RecyclerView)view).getAdapter();
         for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Rows are created and bound straight from the adapter instead of read from attached
            // children, so rows that were never laid out print too. A null adapter prints no rows.
            RecyclerView.ViewHolder holder = adapter.createViewHolder((ViewGroup)view, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            print(holder.itemView);
         }
      } else if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
            print(((ViewGroup)view).getChildAt(i));
         }
      }
   }
}
