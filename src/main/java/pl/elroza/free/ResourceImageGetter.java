/*
 * Resolves Html image tags whose src is a decimal resource id into that drawable, bounded to its
 * intrinsic size so it draws at natural size.
 */
package pl.elroza.free;

import android.graphics.drawable.Drawable;
import android.text.Html;

final class ResourceImageGetter implements Html.ImageGetter {
	ResourceImageGetter(ElroZa activity) {
		this.activity = activity;
	}

	final ElroZa activity;
	
	@SuppressWarnings("deprecation")
	
	@Override
	public final Drawable getDrawable(String source)
	{
		// A non-numeric source throws NumberFormatException here.
		final int id = Integer.valueOf(source).intValue();
	 Drawable d = activity.getResources().getDrawable(id);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	
		}

}
