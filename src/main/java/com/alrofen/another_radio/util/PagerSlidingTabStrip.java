/*
 * setViewPager builds one TextView per page title inside a LinearLayout, which is the scroll
 * view's only child, and registers the strip as the pager's page listener. onPageSelected marks
 * the selected tab and scrolls to centre it. onPageScrolled records the page and the swipe
 * fraction, and onDraw turns these into a full-width underline plus an indicator that slides
 * between two tabs. The text size and text colour list are read only while tabs are built, so
 * their setters must come before setViewPager; the two heights and the paint colour are read at
 * draw time.
 */
package com.alrofen.another_radio.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A horizontally scrolling row of the pager's page titles. A tap on a title selects its page;
 * the current title is selected, and a bar under it follows the pager as it swipes.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
	private LinearLayout tabs;
	private ViewPager pager;
	private Paint paint = new Paint();
	private int underlineHeight;
	private int indicatorHeight;
	private int textColorStateListResId;
	private int textSize;
	/**
	 * These hold the index of the tab the indicator starts from and how far, from 0 to 1, it has
	 * moved towards the next tab. Both page callbacks write them and onDraw reads them.
	 */
	private int scrollPosition;
	private float scrollOffset;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// A ViewGroup skips onDraw by default; without this line the underline and the indicator
		// would never be painted.
		setWillNotDraw(false);
		tabs = new LinearLayout(context);
		// A HorizontalScrollView holds a single child, so every tab lives in this row, which is as
		// wide as its titles and scrolls when they overflow.
		addView(tabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setUnderlineHeight(int height) {
		underlineHeight = height;
	}

	public void setIndicatorColorResource(int resId) {
		// The same paint colours both the underline and the indicator.
		paint.setColor(getResources().getColor(resId));
	}

	public void setIndicatorHeight(int height) {
		indicatorHeight = height;
	}

	public void setTextColorStateListResource(int resId) {
		textColorStateListResId = resId;
	}

	public void setTextSize(int px) {
		textSize = px;
	}

	public void setViewPager(ViewPager viewPager) {
		pager = viewPager;
		pager.addOnPageChangeListener(this);
		// Old tabs are removed first, so the row always has exactly one tab per adapter page.
		tabs.removeAllViews();
		// This is 12 dp of side padding converted to pixels; on a screen with density 2.0 it is 24
		// px.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			// The value is copied into a final local because the click listener must capture one
			// that does not change with i.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, 0, padding, 0);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// textColorStateListResId must already be set here, because getColorStateList needs an
			// existing resource id.
			tab.setTextColor(getResources().getColorStateList(textColorStateListResId));
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabs.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		// The pager's current page gets its selection and scroll right away rather than waiting
		// for a page change.
		onPageSelected(pager.getCurrentItem());
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		scrollPosition = position;
		scrollOffset = positionOffset;
		// Only a redraw is requested; the indicator's position is worked out in onDraw.
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < tabs.getChildCount(); i++) {
			tabs.getChildAt(i).setSelected(i == position);
		}
		scrollPosition = position;
		// Resetting the offset keeps the indicator from resting between two tabs after a tap jumps
		// to another page.
		scrollOffset = 0;
		View tab = tabs.getChildAt(position);
		if (tab != null) {
			// Centres the tab. With a 400 px wide strip and a 100 px tab at left 600, the target
			// is 600 - (400 - 100) / 2 = 450. HorizontalScrollView clamps targets that fall past
			// its ends.
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View tab = tabs.getChildAt(scrollPosition);
		// With no tab at this index, as before setViewPager or with an empty adapter, nothing is
		// drawn, not even the underline.
		if (tab == null) {
			return;
		}
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = tabs.getChildAt(scrollPosition + 1);
		// Both edges move towards the next tab. Left 0, next left 200 and offset 0.25 give a left
		// edge of 50. On the last tab next is null, so the indicator stays where it is.
		if (next != null && scrollOffset > 0) {
			left += (next.getLeft() - left) * scrollOffset;
			right += (next.getRight() - right) * scrollOffset;
		}
		int height = getHeight();
		// Both rectangles sit on the bottom edge. The underline spans the whole tab row, which can
		// be wider than the view; the indicator covers only the current span.
		canvas.drawRect(0, height - underlineHeight, tabs.getWidth(), height, paint);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);
	}
}
