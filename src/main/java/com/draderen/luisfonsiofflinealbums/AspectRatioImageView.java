/*
 * Sizes an ImageView so its content keeps the intrinsic aspect ratio of its Drawable. The
 * constructor reads which dimension drives the size, an optional ancestor id and two fractions
 * from the AspectRatioImageView styleable, and onMeasure uses them. onMeasure first caps the
 * available content size at a fraction of that ancestor, then derives the other dimension, or
 * both, from the drawable's intrinsic size. It hands the result to ImageView as EXACTLY specs.
 * With no drawable, no driven bit or no usable intrinsic size, it leaves measuring to ImageView.
 */
package com.draderen.luisfonsiofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that displays itself at the maximum size allowed within its parent's padding that maintains the intrinsic aspect ratio of its Drawable. 
 */

public class AspectRatioImageView extends ImageView
{
	private final boolean widthDriven;
	private final boolean heightDriven;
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
        
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The driven attribute is read as a bit set: value 1 sets widthDriven, 2 sets
        // heightDriven, 3 sets both and 0 sets neither.
        widthDriven = (attributes.getInt(R.styleable.AspectRatioImageView_driven, 0) & 1) == 1;
        heightDriven = (attributes.getInt(R.styleable.AspectRatioImageView_driven, 0) & 2) == 2;
        // NO_ID means no ancestor is named, and onMeasure then skips the fraction limit.
        parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both fractions default to 1, and while both stay 1 onMeasure skips the ancestor limit
        // even when parentId is set.
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        attributes.recycle();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// The padding totals are taken off the spec size and added back after scaling.
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// limit the size to a fraction of the ancestor with the given id
		if(parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1))
		{
			double widthLimit = maxWidth;
			double heightLimit = maxHeight;
			// The walk starts at the direct parent and climbs until an ancestor's id equals
			// parentId.
			View parent = this.getParent() instanceof View ? (View)this.getParent() : null;
			while(parent != null)
			{
				if(parent.getId() == parentId)
				{
					ViewGroup.LayoutParams parentLp = parent.getLayoutParams();
					if(parentLp != null)
					{
						// A positive fixed layout size is used first; otherwise the ancestor's
						// measured size is used, which is whatever its last measure pass stored.
						int parentWidth = parentLp.width > 0 ? parentLp.width : parent.getMeasuredWidth();
						int parentHeight = parentLp.height > 0 ? parentLp.height : parent.getMeasuredHeight();
						
						// Padding comes off so the limit covers content only; e.g. an ancestor 600
						// wide with widthRatio 0.5 and padding 20 gives a limit of 280.
						widthLimit = parentWidth * widthRatio - paddingWidth;
						heightLimit = parentHeight * heightRatio - paddingHeight;

						// The limit can only lower the available size, and a limit of zero or less
						// is ignored.
						if(widthLimit > 0 && maxWidth > widthLimit)
						{
							maxWidth = widthLimit;
						}
						if(heightLimit > 0 && maxHeight > heightLimit)
						{
							maxHeight = heightLimit;
						}
					}
					break;
				}

				// The walk ends at the window's root, whose parent is not a View.
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}

		final Drawable vDrawable = getDrawable();
		if(vDrawable != null)
		{
			if(widthDriven && heightDriven)
			{
				final double drawableWidth = vDrawable.getIntrinsicWidth();
				final double drawableHeight = vDrawable.getIntrinsicHeight();
				// Drawables with no intrinsic size report -1 here, and ImageView's own measuring
				// is used instead.
				if(drawableWidth <= 0 || drawableHeight <= 0)
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// The smaller scale fits the drawable inside both bounds; e.g. 300x400
					// available and a 100x50 drawable give scales 3 and 8, so 3, making 300x150
					// plus padding. Math.abs keeps the scale non-negative when padding exceeds the
					// spec size.
					final double widthScale = Math.abs(maxWidth / drawableWidth);
					final double heightScale = Math.abs(maxHeight / drawableHeight);
					final double scale = Math.min(widthScale, heightScale);
					widthSize = (int)(drawableWidth * scale + 0.5) + paddingWidth;
					heightSize = (int)(drawableHeight * scale + 0.5) + paddingHeight;

					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				}
			}
			else if(widthDriven)
			{
				final double drawableWidth = vDrawable.getIntrinsicWidth();
				if(drawableWidth > 0)
				{
					final double drawableHeight = vDrawable.getIntrinsicHeight();
					// Height follows the width ratio, rounded to nearest; e.g. maxWidth 300 with a
					// 100x50 drawable gives 150 plus vertical padding. The width spec goes to
					// ImageView unchanged.
					heightSize = (int)(maxWidth * drawableHeight / drawableWidth + 0.5) + paddingHeight;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(heightDriven)
			{
				final double drawableHeight = vDrawable.getIntrinsicHeight();
				if(drawableHeight > 0)
				{
					final double drawableWidth = vDrawable.getIntrinsicWidth();
					// Mirrors the width-driven case: e.g. maxHeight 200 with a 100x50 drawable
					// gives width 400 plus horizontal padding.
					widthSize = (int)(maxHeight * drawableWidth / drawableHeight + 0.5) + paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
