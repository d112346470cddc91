package com.mivorio.dev842139.app999799;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} with draw-able, XML declared aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean widthDriven;
	private final boolean heightDriven;
	private final double widthRatio;
	private final double heightRatio;
	private final int referenceViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,defStyle,0);
		// Bit 1 of aspectDriven makes the width drive the height, and bit 2 makes the height drive
		// the width. With both bits set, the image is fitted inside the space it is allowed.
		widthDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectDriven,0) & 1) == 1;
		heightDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectDriven,0) & 2) == 2;
		// View.NO_ID means there is no reference view, and the ratio limit below is skipped.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int ph = getPaddingLeft() + getPaddingRight();
    	int pv = getPaddingTop() + getPaddingBottom();
    	// This is the space left for the image itself, with padding taken off each axis.
    	double maxImageWidth = MeasureSpec.getSize(widthMeasureSpec) - ph;
    	double maxImageHeight = MeasureSpec.getSize(heightMeasureSpec) - pv;
    	// With both ratios at 1, the reference view is not looked up at all.
    	if ( referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
    		// limit the size to a ratio of referenceView
			for ( ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
				View refView = (View) p;
				int id = refView.getId();
				if ( id == referenceViewId ) {
					ViewGroup.LayoutParams lp = refView.getLayoutParams();
					if ( lp != null ) {
						// An explicit layout size is used in preference to the measured size.
						// Example: a reference 400 px wide with width ratio 0.5 and 20 px of
						// padding gives a 180 px limit.
						double mw2 = (lp.width > 0 ? lp.width : refView.getMeasuredWidth()) * widthRatio - ph;
						double mh2 = (lp.height > 0 ? lp.height : refView.getMeasuredHeight()) * heightRatio - pv;
						// The limit only ever shrinks the available space; a result of zero or
						// less is ignored.
						if ( ( mw2 > 0 ) && maxImageWidth > mw2)
							maxImageWidth = mw2;
						if ( ( mh2 > 0 ) && maxImageHeight > mh2)
							maxImageHeight = mh2;
					}
					// Only the nearest ancestor with the matching id is used.
					break;
				}
			}
        }
    	Drawable d = getDrawable();
    	if ( d != null ) {
	        if ( widthDriven && heightDriven) {
	        	// width and height driven - fit image to maximum allowed space
	        	double ow = d.getIntrinsicWidth();
	        	double oh = d.getIntrinsicHeight();
	        	// A drawable with no intrinsic size reports -1, so it falls back to default
	        	// measuring.
	        	if ( ow > 0 && oh > 0 ) {
		        	// This keeps the aspect ratio. Example: a 300x200 box and a 100x100 image give
		        	// scale min(3, 2) = 2, so the view is 200x200 plus padding. Adding 0.5 rounds
		        	// to the nearest pixel.
		        	double scale = Math.min(Math.abs(maxImageWidth/ow), Math.abs(maxImageHeight/oh));
		        	super.onMeasure(MeasureSpec.makeMeasureSpec((int) (ow * scale + 0.5) + ph, MeasureSpec.EXACTLY),
		        					MeasureSpec.makeMeasureSpec((int) (oh * scale + 0.5) + pv, MeasureSpec.EXACTLY));	        		
	        	} else
	        		// fall back to default
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	return;
	        } else if ( widthDriven ) {
	        	// width driven - calculate optimal image height
	        	double ow = d.getIntrinsicWidth();
	        	if ( ow > 0 ) {
		        	// Example: 300 px of width and a 200x100 drawable give a height of 150 px.
		        	int h2 = (int) (maxImageWidth * d.getIntrinsicHeight() / ow + 0.5);
		        	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h2 + pv, MeasureSpec.EXACTLY));
	        	} else
	        		// fall back to default
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	return;
	        } else if ( heightDriven ) {
	        	// height driven - calculate optimal image width
	        	double oh = d.getIntrinsicHeight();
	        	if ( oh > 0 ) {
		        	int w2 = (int) (maxImageHeight * d.getIntrinsicWidth() / oh + 0.5);
		        	super.onMeasure(MeasureSpec.makeMeasureSpec(w2 + ph, MeasureSpec.EXACTLY), heightMeasureSpec);
	        	} else
	        		// fall back to default
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	return;
	        }
        	// default - just call superclass implementation
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	} else
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
