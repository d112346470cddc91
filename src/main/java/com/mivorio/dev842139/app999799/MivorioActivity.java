/*
 * Subclasses supply the layout, the flags and the parent class names through the abstract methods,
 * and this base wires them into the activity lifecycle. onCreate sets the content view and
 * configures the action bar, onPostCreate passes the theme's primary colour to
 * onToolbarSwatchReady, and onOptionsItemSelected turns the Up item into a start of the parent
 * screen. isParentReachable decides both whether Up is shown and whether it is handled here, while
 * ParentChecker.findParent picks the class that is started.
 */
package com.mivorio.dev842139.app999799;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, shows the title in the action bar,
 * hands the toolbar colours to the screen, and takes Up to the parent screen when it can be
 * reached.
 */
public abstract class MivorioActivity extends AppCompatActivity {
   
   /**
    * Tells whether a screen's parent, the first class of its getParentClassNamesArray that is an
    * activity, can be started.
    */
   static class ParentChecker {
      
      /**
       * style is not read; the answer depends only on whether findParent finds a class.
       */
      boolean isReachable(MivorioActivity activity, String style) {
         return findParent(activity) != null;
      }
      
      /**
       * Names are tried in array order. A name is skipped when its class doesn't load, isn't an
       * Activity subclass or is the screen's own class, and null comes back when no name is left.
       */
      static Class<?> findParent(MivorioActivity activity) {
         for (String name : activity.getParentClassNamesArray()) {
            try {
               Class<?> c = Class.forName(name);
               if (Activity.class.isAssignableFrom(c) && c != activity.getClass()) {
                  return c;
               }
            } catch (ClassNotFoundException e) {
               // Not part of this app
            }
         }
         return null;
      }
   }
   
   protected abstract void setContentView();
   
   protected abstract String getActivityTitleForAnalytics();
   
   protected abstract String getActivityTypeForAnalytics();
   
   protected abstract boolean getHandleCustomWindowColor();
   
   public abstract String[] getParentClassNamesArray();
   
   protected abstract boolean isDetailActivity();
   
   protected abstract boolean isParentReachable();
   
   protected abstract boolean isToolbarEnabled();
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView();
      ActionBar actionBar = getSupportActionBar();
      // getSupportActionBar is null when the theme provides no action bar, and then nothing is
      // changed.
      if (actionBar != null) {
         if (isToolbarEnabled()) {
            // The Up arrow shows only when the subclass says its parent can be reached.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
         } else {
            actionBar.hide();
         }
      }
   }
   
   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // The toolbar takes the theme's primary colour; the screen works out its text colour
      onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary), -1);
   }
   
   protected void setToolbarTitle(int resId) {
      setTitle(resId);
   }
   
   /**
    * An overload rather than an override: the inflater and showAll aren't used here, and only the
    * menu is passed to the framework's onCreateOptionsMenu.
    */
   protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAll) {
      return super.onCreateOptionsMenu(menu);
   }
   
   /**
    * Empty hook that a screen overrides to use the toolbar colours.
    */
   protected void onToolbarSwatchReady(int color, int onColor) {
   }
   
   /**
    * Empty hook for subclasses to override.
    */
   public void onDelayedAdLoad() {
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == android.R.id.home && isParentReachable()) {
         Intent intent = new Intent(this, ParentChecker.findParent(this));
         // FLAG_ACTIVITY_CLEAR_TOP closes the screens above an existing instance of the parent
         // rather than stacking another copy on top, and finish() then closes this screen.
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivity(intent);
         finish();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }
}
