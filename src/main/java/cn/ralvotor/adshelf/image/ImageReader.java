/*
 * Loads asset images as drawables through a context stored in a static field. An instance must be
 * constructed before the static loadDrawable is used, and each new instance replaces the stored
 * context.
 */
package cn.ralvotor.adshelf.image;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * @desp loads drawables from the application's assets
 */
public final class ImageReader {

	private static Context context;

	public ImageReader(Context context) 
	{
		ImageReader.context = context;
	}

	/**
	 * @desp loadDrawable according to its name
	 */
	public static Drawable loadDrawable(String imageName) 
	{
		InputStream inputStream = null;
		Drawable drawable = null;
		try 
		{
			// A missing or unreadable asset is logged and null is returned.
			inputStream = context.getAssets().open(imageName);
			drawable = new BitmapDrawable(inputStream);
			inputStream.close();
		} catch (IOException e) 
		{
			Log.e("AppShelf", e.getMessage());
		}
		return drawable;
	}

}
