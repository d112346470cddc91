/*
 * start posts a tick to the main looper; each tick runs the wrapped action and then posts itself
 * again INTERVAL_MILLIS later. The chain goes on until stop removes the pending tick and clears
 * running, after which start can begin a new chain. The flag keeps a repeated start from running
 * two chains at once.
 */
package com.mivorio.dev842139.app999799;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its runnable on the main thread every half second between start() and stop().
 */
public class BlinkTimer {
   private static final int INTERVAL_MILLIS = 500;
   private final Handler handler = new Handler(Looper.getMainLooper());
   private final Runnable tick;
   private boolean running;
   
   public BlinkTimer(final Runnable runnable) {
      tick = new Runnable() {
         @Override
         public void run() {
            runnable.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
         }
      };
   }
   
   public void start() {
      if (!running) {
         running = true;
         handler.post(tick);
      }
   }
   
   public void stop() {
      handler.removeCallbacks(tick);
      running = false;
   }
}
