package com.rennonor.sholawatnabi.lengkapoffline;

/**
 * Resource ids that the app's library controls read.
 */
public final class LibraryResources
{
	/**
	 * Points at the app's own R array, so attribute order follows the app's declaration.
	 */
	public static final class Styleable
	{
		// adjust (flags: width=1, height=2), heightRatio, parentId, widthRatio
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
