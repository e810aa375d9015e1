/*
 * Checks that AspectRatioImageView sizes itself from its drawable's proportions according to how
 * each view in the test layout is set up, and that it stays inside the box an ancestor sets.
 */
package com.melmeza.anuelaa;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** Measures the view with a 200x100 drawable in a 300x300 exact space; returns {width, height}. */
	private static int[] measure(View root, int id) {
		AspectRatioImageView view = root.findViewById(id);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		view.measure(spec, spec);
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void sizeFollowsTheDrawableByTheFlagsAndTheAncestorLimit() {
		View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.aspect_ratio_test, null);
		// The whole layout is measured first, within 1000x1000, before single views are measured
		// again.
		root.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));

		// Width-based: the exact 300 width holds and the height follows at 100/200 of it, 150.
		int[] width = measure(root, R.id.width_based);
		assertEquals(300, width[0]);
		assertEquals(150, width[1]);

		// Height-based: the 300 height holds and the width becomes 300 × 200/100 = 600, beyond the
		// measure spec.
		int[] height = measure(root, R.id.height_based);
		assertEquals(600, height[0]);
		assertEquals(300, height[1]);

		// With both set, the result matches the width-based case.
		int[] both = measure(root, R.id.both_based);
		assertEquals(300, both[0]);
		assertEquals(150, both[1]);

		// The box is 400x200 and the ratios halve it: the image fits 200x100.
		int[] limited = measure(root, R.id.limited);
		assertEquals(200, limited[0]);
		assertEquals(100, limited[1]);
	}
}
