/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, adjusting width, height or
 * both as chosen by a flags attribute read once in the constructor. onMeasure takes the space
 * offered by the parent specs minus padding, may shrink it to a ratio of a matching ancestor, then
 * hands exact specs to ImageView.onMeasure; without a drawable, a usable intrinsic size or any
 * flag it measures as a plain ImageView.
 */
package com.pelvitix.mariliamendoncaffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

// An ImageView that keeps the aspect ratio of its drawable; its size may be limited by a reference ancestor view set in xml
public class AspectRatioImageView extends ImageView 
{
	/**
	 * Bit 0x01 of flags; when set alone, onMeasure keeps the offered width and computes the height
	 * from it.
	 */
	private final boolean adjustWidth;
	/**
	 * Bit 0x02 of flags; when set alone, onMeasure keeps the offered height and computes the width
	 * from it.
	 */
	private final boolean adjustHeight;
	private final int referenceViewId;
	/**
	 * Multipliers on the reference ancestor's width and height before padding is subtracted; 0.5
	 * caps this view at half the ancestor.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// A flags value of 3 sets both bits and selects the fit-inside-both-bounds case in
		// onMeasure.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 0x01) == 0x01;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 0x02) == 0x02; 
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    	
    	int horizontalPadding = getPaddingLeft() + getPaddingRight();
    	int verticalPadding = getPaddingTop() + getPaddingBottom();
    	
    	double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    	double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    	
    	// A reference view bounds the view whatever its ratios; with both at 1, by its own size.
    	if(referenceViewId != View.NO_ID)
    	{
    		ViewParent parentView = getParent();
    		View refView = null;
    		// the top of the hierarchy is not a View, so the walk stops there
    		while((refView = parentView instanceof View ? (View) parentView : null) != null)
    		{
    			if(refView.getId() == referenceViewId)
    			{
    				ViewGroup.LayoutParams refViewLp = refView.getLayoutParams();
    				if(refViewLp != null)
    				{
    					double scaledWidth = -1;
    					double scaledHeight = -1;
    					
    					// A positive layout width is a fixed pixel size; MATCH_PARENT and
    					// WRAP_CONTENT are negative, so the ancestor's measured width, possibly
    					// from an earlier pass, is used. Example: width 400, ratio 0.5, padding 20
    					// gives 180.
    					if(refViewLp.width > 0)
    						scaledWidth = refViewLp.width * widthRatio - horizontalPadding;
    					else
    						scaledWidth = refView.getMeasuredWidth() * widthRatio - horizontalPadding;
    					
    					if(refViewLp.height > 0)
    						scaledHeight = refViewLp.height * heightRatio - verticalPadding;
    					else
    						scaledHeight = refView.getMeasuredHeight() * heightRatio - verticalPadding;
    					
    					// The reference only tightens the bounds: a non-positive result, such as
    					// from an ancestor not yet measured, is ignored.
    					if(scaledWidth > 0 && maxWidth > scaledWidth)
    						maxWidth = scaledWidth;
    					if(scaledHeight > 0 && maxHeight > scaledHeight)
    						maxHeight = scaledHeight;
    				}
    				// Only the nearest ancestor with the id counts, even when its layout params
    				// are null.
    				break;
    			}
    			else
    			{
    				parentView = refView.getParent();
    			}
    		}
    	}
    	
        Drawable d = getDrawable();

        if(d != null)
        {
        	// Fits inside both bounds by the smaller scale: a 200x100 drawable in 300x300 gives
        	// scaleX 1.5, scaleY 3, scale 1.5, so 300x150 plus padding; adding 0.5 before the int
        	// cast rounds to nearest.
        	if(adjustWidth && adjustHeight)
        	{
	            double w = d.getIntrinsicWidth();
	            double h = d.getIntrinsicHeight();
	            
	            // Drawables without an intrinsic size report -1, so no ratio exists and default
	            // measuring applies.
	            if(w <= 0 || h <= 0)
	            {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
	            
	            double scaleX = Math.abs(maxWidth / w);
        		double scaleY = Math.abs(maxHeight / h);
	            double scale = Math.min(scaleX, scaleY);
	            
	            widthSize = (int) (w * scale + 0.5) + horizontalPadding;
	            heightSize = (int) (h * scale + 0.5) + verticalPadding;
	            
	            widthMode = MeasureSpec.EXACTLY;
	            heightMode = MeasureSpec.EXACTLY;
        	}
        	else if(adjustWidth)
        	{
	            double w = d.getIntrinsicWidth();
	            double h = d.getIntrinsicHeight();
	            
	            if(w <= 0)
	            {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
	            
	            // Example: a 200x100 drawable with maxWidth 300 gives height 150 plus vertical
	            // padding; the width spec passes on unchanged.
	            heightSize = (int) (h * maxWidth / w + 0.5) + verticalPadding;
	            heightMode = MeasureSpec.EXACTLY;
        	}
        	else if(adjustHeight)
        	{
        		double w = d.getIntrinsicWidth();
	            double h = d.getIntrinsicHeight();
	            
	            if(h <= 0)
	            {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
	            
	            // Example: a 200x100 drawable with maxHeight 50 gives width 100 plus horizontal
	            // padding; the height spec passes on unchanged.
	            widthSize = (int) (w * maxHeight / h + 0.5) + horizontalPadding;
	            widthMode = MeasureSpec.EXACTLY;
        	}
        	else
        	{
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		return;
        	}
        }
        else
        {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	return;
        }
        
        // EXACTLY specs make ImageView take the computed sizes as they are.
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                MeasureSpec.makeMeasureSpec(heightSize, heightMode));
	 }
}
