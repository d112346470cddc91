// Stand-in for the ad service (not rebuilt here): it loads no ads and leaves the ad layout empty.
package com.mivorio.dev842139.app999799;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {
   
   static void load(Activity activity, LinearLayout adLayout) {
   }
   
   static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.Placement placement,
                      boolean showNow) {
   }
   
   static void resume() {
   }
}
