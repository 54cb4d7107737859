package pl.elroza.free;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Obrazy embedowane w aktywnosci.
 */
final class ActivityImageGetter implements Html.ImageGetter {
	// okno aktywnosci
	final Activity window;
	
	/**
     * Konstruktor obiektu
     * @param mainWindow Aktywnosc nadrzedna
     */
	ActivityImageGetter(Activity mainWindow) {
		this.window = mainWindow;
	}
	
	/**
     * Tworzy i zwraca obraz spod zadanego parametru.
     * @param source Pokazywany obraz
     */
	public final Drawable getDrawable(String source) { 
		// The source string must be a decimal resource id; anything else throws
		// NumberFormatException.
		int id = Integer.valueOf(source);
		Resources res = this.window.getResources();
		Drawable d = res.getDrawable(id);
		// Bounds must be set or Html renders the image with zero size.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}
	
} // koniec klasy ActivityImageGetter
