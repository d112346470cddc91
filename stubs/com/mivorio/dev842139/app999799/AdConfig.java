// Stand-in for the ad service's settings (not rebuilt here): the placements the screens name.
package com.mivorio.dev842139.app999799;

public class AdConfig {
   
   public enum Placement {
      CONTENT
   }
}
