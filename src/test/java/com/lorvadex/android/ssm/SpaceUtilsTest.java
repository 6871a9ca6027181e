package com.lorvadex.android.ssm;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpaceUtilsTest {

	@Test
	public void mostFrequentNonGrayColorWins() {
		// 5 white, 3 red, 1 blue: white is gray, so red.
		assertEquals(Color.RED, SpaceUtils.getDominantColor(bitmap(Color.WHITE, Color.WHITE, Color.WHITE,
				Color.WHITE, Color.WHITE, Color.RED, Color.RED, Color.RED, Color.BLUE)));
	}

	@Test
	public void whiteWhenNothingButGrayOrNoBitmap() {
		// Black, gray and dark gray count as gray, just as white does. With no other colour left,
		// or with a null bitmap, the result is white.
		assertEquals(Color.WHITE, SpaceUtils.getDominantColor(bitmap(Color.BLACK, Color.GRAY, Color.DKGRAY, Color.GRAY)));
		assertEquals(Color.WHITE, SpaceUtils.getDominantColor(null));
	}

	/**
	 * Builds a bitmap colors.length pixels wide and 1 high, with one pixel per argument in order.
	 */
	private static Bitmap bitmap(int... colors) {
		Bitmap bitmap = Bitmap.createBitmap(colors.length, 1, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < colors.length; x++) {
			bitmap.setPixel(x, 0, colors[x]);
		}
		return bitmap;
	}
}
