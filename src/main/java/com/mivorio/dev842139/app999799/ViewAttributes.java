package com.mivorio.dev842139.app999799;

/**
 * The attribute arrays of the app's own views, in the order their readers index them.
 */
public class ViewAttributes {
   
   public static class Styleable {
      // 0 aspectDriven flags, 1 heightRatio, 2 referenceView, 3 widthRatio
      public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
   }
}
