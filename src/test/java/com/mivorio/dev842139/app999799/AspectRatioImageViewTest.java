/*
 * Robolectric tests that measure AspectRatioImageView with a 200x100 ShapeDrawable, 10 px padding
 * on every side, and attribute sets built per case. Each test sets aspectDriven flags, optionally
 * a reference ancestor with width or height ratios, and asserts the measured size against the 2:1
 * image ratio plus 20 px of padding per dimension. The last test checks that a drawable without
 * intrinsic size gets exactly the plain ImageView measure.
 */
package com.mivorio.dev842139.app999799;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/** Job 11: AspectRatioImageView measures its image by the attributes of attrs.xml. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
   /**
    * Applied on every side, so each expected dimension is the image size plus 20.
    */
   private static final int PAD = 10;

   private Activity context;

   @Before
   public void setUp() {
      // A started activity gives the window whose content frame the orphan case attaches to.
      context = Robolectric.buildActivity(Activity.class).setup().get();
   }

   /** A 200x100 image. */
   private static Drawable image() {
      ShapeDrawable d = new ShapeDrawable();
      d.setIntrinsicWidth(200);
      d.setIntrinsicHeight(100);
      return d;
   }

   private AspectRatioImageView view(AttributeSetBuilder attrs, Drawable d) {
      AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
      view.setPadding(PAD, PAD, PAD, PAD);
      view.setImageDrawable(d);
      return view;
   }

   /**
    * The string is parsed as the aspectDriven flag attribute, so "width|height" sets both flags.
    */
   private static AttributeSetBuilder driven(String flags) {
      return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectDriven, flags);
   }

   private static int[] measure(ImageView view, int widthSpec, int heightSpec) {
      view.measure(widthSpec, heightSpec);
      return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
   }

   private static int exactly(int size) {
      return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
   }

   private static int atMost(int size) {
      return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
   }

   private static void assertSize(int width, int height, int[] measured) {
      assertEquals("width", width, measured[0]);
      assertEquals("height", height, measured[1]);
   }

   @Test
   public void widthDrivenTakesTheHeightFromTheImageRatio() {
      // 300 px of image width give 150 px of image height, padding added
      assertSize(320, 170, measure(view(driven("width"), image()), exactly(320), atMost(1000)));
   }

   @Test
   public void heightDrivenTakesTheWidthFromTheImageRatio() {
      // 100 px of image height give 200 px of image width
      assertSize(220, 120, measure(view(driven("height"), image()), atMost(1000), exactly(120)));
   }

   @Test
   public void widthAndHeightDrivenFitTheImageInsideTheSpace() {
      // Width is the limit: 300 px wide, 150 high
      assertSize(320, 170, measure(view(driven("width|height"), image()), atMost(320), atMost(1000)));
      // Height is the limit: 300 px high, 600 wide
      assertSize(620, 320, measure(view(driven("width|height"), image()), atMost(2000), atMost(320)));
   }

   @Test
   public void referenceAncestorRatiosLimitTheSize() {
      // The reference carries android.R.id.content and 400x300 layout params, but it is never
      // measured here, and the view sits under a plain FrameLayout, so the search must pass an
      // ancestor without the id.
      FrameLayout reference = new FrameLayout(context);
      reference.setId(android.R.id.content);
      reference.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
      FrameLayout inner = new FrameLayout(context);
      reference.addView(inner);

      // Half the reference's 400 px, less padding: 180 px wide, so 90 high
      AspectRatioImageView half = view(driven("width|height")
            .addAttribute(R.attr.referenceView, "@android:id/content")
            .addAttribute(R.attr.widthRatio, "0.5"), image());
      inner.addView(half);
      // 0.5 of 400 is 200 in total; without the ratio the 320 limit alone would give 320x170, so
      // the reference is what binds.
      assertSize(200, 110, measure(half, atMost(320), atMost(1000)));

      // 0.4 of the reference's 300 px, less padding: 100 px high, so 200 wide
      AspectRatioImageView low = view(driven("width|height")
            .addAttribute(R.attr.referenceView, "@android:id/content")
            .addAttribute(R.attr.heightRatio, "0.4"), image());
      // The first view is removed, so only the height-ratio view is measured under the reference.
      inner.removeAllViews();
      inner.addView(low);
      // 0.4 of 300 is 120 in total height, 100 after padding; double that is 200 wide, plus 20
      // gives 220.
      assertSize(220, 120, measure(low, atMost(320), atMost(1000)));

      // In a window with no ancestor of that id, the size is not limited
      AspectRatioImageView orphan = view(driven("width|height")
            .addAttribute(R.attr.referenceView, "@android:id/list")
            .addAttribute(R.attr.widthRatio, "0.5"), image());
      // The window's content frame carries android.R.id.content, not list, so no ancestor matches
      // and the result equals the unreferenced 320x170.
      context.setContentView(orphan);
      assertSize(320, 170, measure(orphan, atMost(320), atMost(1000)));
   }

   @Test
   public void imageWithoutIntrinsicSizeFallsBackToTheDefaultMeasure() {
      ImageView plain = new ImageView(context);
      plain.setPadding(PAD, PAD, PAD, PAD);
      plain.setImageDrawable(new ColorDrawable(0xff336699));
      // A ColorDrawable has no intrinsic size, so a plain ImageView with the same padding and
      // specs gives the expected size.
      int[] expected = measure(plain, exactly(320), atMost(1000));

      // Every flag combination must match that baseline exactly, because without an image ratio
      // there is nothing to scale by.
      for (String flags : new String[] {"width", "height", "width|height"}) {
         int[] measured = measure(view(driven(flags), new ColorDrawable(0xff336699)), exactly(320), atMost(1000));
         assertSize(expected[0], expected[1], measured);
      }
   }
}
