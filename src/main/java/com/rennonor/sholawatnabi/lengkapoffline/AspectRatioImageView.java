/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, optionally first capping the
 * space at a fraction of a chosen ancestor's size. The constructor reads a bit mask that picks
 * which side is derived, the ancestor id and the two fractions. onMeasure then subtracts padding,
 * shrinks the space to the ancestor cap, and hands exact specs built from the drawable to
 * ImageView's own measuring. With no drawable, no mask bits or no intrinsic size, the incoming
 * specs are used as given.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Bit 1 of the adjust mask; alone, the width spec is kept and the height is computed from it.
	 */
	private final boolean adjustWidth;
	/**
	 * Bit 2 of the adjust mask; alone, the height spec is kept and the width is computed from it;
	 * with bit 1 both sides scale together.
	 */
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs, LibraryResources.Styleable.AspectRatioImageView, defStyle, 0);
		// Example: adjust 3 sets both flags, 1 only adjustWidth, 2 only adjustHeight, 0 neither.
		adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1.0, and while both stay 1.0 no ancestor is searched even if
		// parentId is set.
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attributes.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		// Content size inside the padding; a spec smaller than the padding gives a negative value.
		double width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		// Zero means no cap, since only positive limits are applied below.
		double widthLimit = 0;
		double heightLimit = 0;
		
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			ViewParent parent = this.getParent();

			while (parent != null)
			{
				// Walks up to the first ancestor with the matching id; the cast expects each
				// parent to be a View.
				View parentView = (View) parent;
				
				if (parentView.getId() == parentId)
				{
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null)
					{
						double parentWidth;
						double parentHeight;
						
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's measured width from its
						// last pass is used. Example: 400 px, widthRatio 0.5 and padding 20 give
						// widthLimit 180.
						if (lp.width > 0)
							parentWidth = lp.width;
						else
							parentWidth = parentView.getMeasuredWidth();
						widthLimit = (parentWidth * widthRatio) - paddingWidth;
						
						if (lp.height > 0)
							parentHeight = lp.height;
						else
							parentHeight = parentView.getMeasuredHeight();
						heightLimit = (parentHeight * heightRatio) - paddingHeight;
						
						if (widthLimit > 0 && width > widthLimit)
							width = widthLimit;
						
						if (heightLimit > 0 && height > heightLimit)
							height = heightLimit;
					}
					
					// Stops at the first match even without layout params, in which case no cap
					// applies.
					break;
				}
				
				parent = parentView.getParent();
			}
		}
		
		Drawable d = getDrawable();
        if (d != null)
        {
	        if (adjustWidth && adjustHeight)
	        {
		        double intrinsic_width = d.getIntrinsicWidth();
		        double intrinsic_height = d.getIntrinsicHeight();
		        // Drawables without an intrinsic size report -1, which falls back to the plain
		        // measure.
		        if (intrinsic_width > 0 && intrinsic_height > 0)
		        {
			        double multiplier_width = width / intrinsic_width;
			        double multiplier_height = height / intrinsic_height;
			        // The smaller scale makes the image fit both sides; abs keeps a negative
			        // content size from giving a negative scale. Example: space 300x200 and
			        // intrinsic 100x50 give scales 3 and 4, so 3 and a 300x150 box.
			        double multiplier = Math.min(Math.abs(multiplier_width), Math.abs(multiplier_height));		
			        // Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
			        // back so the spec covers the whole view.
			        super.onMeasure(MeasureSpec.makeMeasureSpec((int)((intrinsic_width * multiplier) + 0.5) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((intrinsic_height * multiplier) + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
		        }
		        else
			        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	        else if (adjustWidth)
	        {
		        double intrinsic_width = d.getIntrinsicWidth();
		        if (intrinsic_width > 0)
		        {
		        	double intrinsic_height = d.getIntrinsicHeight();
		        	// Example: width 300 and intrinsic 100x50 give height 150 plus padding; the
		        	// width spec passes through unchanged, so the ancestor cap only affects the
		        	// derived height.
		        	double multiplier = width * intrinsic_height / intrinsic_width;
		        	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(multiplier + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
		        }
		        else
			        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	        else if (adjustHeight)
	        {
		        double intrinsic_height = d.getIntrinsicHeight();
		        if (intrinsic_height > 0)
		        {
		        	double intrinsic_width = d.getIntrinsicWidth();
		        	// Mirror of the width case: height 200 and intrinsic 100x50 give width 400
		        	// plus padding.
		        	double multiplier = height * intrinsic_width / intrinsic_height;
		        	super.onMeasure(MeasureSpec.makeMeasureSpec((int)(multiplier + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);		        	
		        }
		        else
			        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    }
		    else
			    // keep both dimensions as set in XML
			    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
	        // keep both dimensions as set in XML
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
