package core.base.support;

import android.graphics.Color;

public class ColorAdjuster {

	/** Darkens the colour by the factor (0.2 keeps 80% of each channel), keeping its alpha. */
	public static int adjust(int color, double factor) {
		double keep = 1 - factor;
		return Color.argb(Color.alpha(color), (int) Math.round(Color.red(color) * keep),
				(int) Math.round(Color.green(color) * keep), (int) Math.round(Color.blue(color) * keep));
	}
}
