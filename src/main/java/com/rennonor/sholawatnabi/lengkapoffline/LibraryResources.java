package com.rennonor.sholawatnabi.lengkapoffline;

/**
 * Resource ids that the app's library controls read, in the index order they read them.
 */
public final class LibraryResources
{
	public static final class Styleable
	{
		// 0 adjust (flags: width=1, height=2), 1 heightRatio, 2 parentId, 3 widthRatio
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
