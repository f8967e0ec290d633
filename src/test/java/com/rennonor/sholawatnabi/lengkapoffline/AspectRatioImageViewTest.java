/*
 * Checks under Robolectric how the image view sizes itself from its drawable's 2:1 ratio according
 * to its adjust attribute, and that a parent found by id caps that size. Each case builds the view
 * from XML attributes, gives it a 200x100 drawable and measures it with exact specs.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	// a 200x100 image in a view built from XML attributes
	private static AspectRatioImageView view(String adjust, String widthRatio)
	{
		// The parentId points at R.id.recycler, so the second test's FrameLayout with that id is
		// found; in the first test no such parent exists.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust)
				.addAttribute(R.attr.parentId, "@id/recycler")
				.addAttribute(R.attr.widthRatio, widthRatio)
				.build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		return view;
	}

	private static int[] measure(AspectRatioImageView view, int width, int height)
	{
		// Both specs are EXACTLY, so any measured size other than the one given comes from the
		// view's own adjustment.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void keepsTheImageRatio()
	{
		// With adjust width, a 400 wide spec yields a 200 high view in place of 999; with adjust
		// height, a 50 high spec yields a 100 wide one.
		assertEquals(200, measure(view("width", "1.0"), 400, 999)[1]);
		assertEquals(100, measure(view("height", "1.0"), 999, 50)[0]);
		// With both flags the 400x100 box is shrunk to the largest 2:1 size that fits, 200x100.
		int[] both = measure(view("width|height", "1.0"), 400, 100);
		assertEquals(200, both[0]);
		assertEquals(100, both[1]);
	}

	@Test
	public void isLimitedByTheParentsRatio()
	{
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		parent.setId(R.id.recycler);
		parent.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
		// The expected 150 matches the parent's 300 width times widthRatio 0.5, and 75 keeps the
		// 2:1 image ratio, although the specs offer 400x400.
		AspectRatioImageView view = view("width|height", "0.5");
		parent.addView(view);
		int[] size = measure(view, 400, 400);
		assertEquals(150, size[0]);
		assertEquals(75, size[1]);
	}
}
