package com.alrofen.another_radio.util;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades pages by their distance from the centre and hides pages more than one page away.
 */
public class FadePageTransformer implements ViewPager.PageTransformer {
	private static float minAlpha = 0.2f;
	@Override
	public void transformPage(View page, float position) {
		if (position < -1) { // [-Infinity, -1)
			page.setAlpha(0);
		} else if (position <= 1) { // [-1,1]
			// Alpha scales linearly to at least minAlpha: at position 0.5, scaleFactor is 0.5 and
			// alpha is 0.2 + 0.5 * 0.8 = 0.6; at ±1 it is 0.2.
			float scaleFactor = 1 - Math.abs(position);
			if (position == 0) { // center page
				page.setAlpha(1);
			} else if (position > 0) { // right page, (0,1]
				// Fade the page out.
				page.setAlpha(minAlpha + scaleFactor * (1 - minAlpha));
			} else if (position < 0) { // left page, [-1,0)
				// Fade the page out.
				page.setAlpha(minAlpha + scaleFactor * (1 - minAlpha));
			}
		} else { // (1,+Infinity]
			page.setAlpha(0);
		}
	}
}
