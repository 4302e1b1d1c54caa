/*
 * Tints a menu item's icon with a colour resource and leaves items without an icon untouched.
 */
package core.base.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuItemTinter {

	/** Tints the item's icon with the colour resource. */
	public static void tint(Context context, MenuItem item, int colorResId) {
		Drawable icon = item.getIcon();
		if (icon == null) {
			return;
		}
		// Mutate keeps the tint from reaching other drawables that share this icon's state.
		icon = DrawableCompat.wrap(icon).mutate();
		DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorResId));
		item.setIcon(icon);
	}
}
