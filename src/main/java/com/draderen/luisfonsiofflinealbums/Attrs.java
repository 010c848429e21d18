package com.draderen.luisfonsiofflinealbums;

/**
 * The styleable attributes of the app's own views, as aapt declares them in R.
 */
final class Attrs
{
	private Attrs()
	{
	}

	static final class Styleable
	{
		/** 0 driven (flags: 1 width, 2 height), 1 heightRatio, 2 parentId, 3 widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable()
		{
		}
	}
}
