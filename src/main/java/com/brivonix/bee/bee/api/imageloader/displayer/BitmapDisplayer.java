package com.brivonix.bee.bee.api.imageloader.displayer;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Interface that displays bitmap in ImageView. Implementations can adjust displayed bitmap (make it rounded, blurred
 * etc.).
 * 显示位图在ImageView中。实现可以调整显示的位图(使它圆、模糊等)。 <br />
 * 
 */
public interface BitmapDisplayer {

	/**
	 * Displays bitmap in {@link android.widget.ImageView}
	 */

	void display(Bitmap bitmap, ImageView imageview);
	
	/**
	 * Takes an int in place of a Bitmap, so implementations can show an image given by an
	 * identifier.
	 */
	void display(int bitmap, ImageView imageview);

}
