/*
 * Measures AspectRatioImageView with a blank ShapeDrawable whose intrinsic size sets the aspect
 * ratio, and checks the size chosen for each driven setting, for a limit taken from a parent's
 * width and for a parentId that no ancestor has.
 */
package com.draderen.luisfonsiofflinealbums;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How AspectRatioImageView sizes itself to keep its drawable's aspect ratio within its limits. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private static AspectRatioImageView view(String driven, String parentId, String widthRatio, int drawableWidth, int drawableHeight)
	{
		Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.driven, driven);
		if(parentId != null)
		{
			// parentId and widthRatio are added only together, so a null parentId builds a view
			// with no parent limit.
			attributes.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(drawableWidth);
		drawable.setIntrinsicHeight(drawableHeight);
		view.setImageDrawable(drawable);
		return view;
	}

	private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec)
	{
		view.measure(widthSpec, heightSpec);
		// Returns the measured size as "widthxheight", such as "300x150".
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void keepsTheDrawablesAspectRatioWithinItsLimits()
	{
		int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
		// A 100x50 drawable is 2:1; with both sides driven and at most 300 each, the width takes
		// all 300 and the height is 300 / 2 = 150.
		assertEquals("300x150", measure(view("width|height", null, null, 100, 50), atMost300, atMost300));
		// Only the width drives here: the exact 400 width gives 400 / 2 = 200 for the height,
		// which fits under the at-most 300.
		assertEquals("400x200", measure(view("width", null, null, 200, 100), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), atMost300));
		assertEquals("200x100", measure(view("height", null, null, 200, 100), atMost300, MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY)));

		// Limited to half the width of the header that holds it.
		AspectRatioImageView limited = view("width|height", "@id/header", "0.5", 100, 50);
		FrameLayout header = new FrameLayout(RuntimeEnvironment.getApplication());
		header.setId(R.id.header);
		header.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		header.addView(limited);
		// Half of the header's 400 is 200, so the width stops at 200 though the spec allows 300,
		// and the height follows at 100.
		assertEquals("200x100", measure(limited, atMost300, atMost300));

		// No ancestor has the id: the walk ends at the window's root and the spec alone limits it.
		AspectRatioImageView unmatched = view("width|height", "@id/header", "0.5", 100, 50);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
		assertEquals("300x150", measure(unmatched, atMost300, atMost300));
	}
}
