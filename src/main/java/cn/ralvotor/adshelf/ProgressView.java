/*
 * Builds a looping eight-frame animation from the assets wait1.png to wait8.png and installs it as
 * the indeterminate drawable of the given ProgressBar. All the work happens in the constructor, so
 * callers need not keep the instance. If any asset cannot be opened, the IOException is logged and
 * the bar keeps the drawable it already had.
 */
package cn.ralvotor.adshelf;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;

/**
 * @desp Load a animate dynamic image to indicate the loading status
 */
public class ProgressView {

	private ProgressBar progressBar;
	private Context context;

	public ProgressView(ProgressBar progressBar, Context context) {
		this.progressBar = progressBar;
		this.context = context;
		try {
			// A missing asset aborts the whole setup, and the bar is left unchanged because the
			// drawable is only installed at the end.
			this.initProgressBar();
		} catch (IOException e) {
			Log.e("AppShelf", e.getMessage());
		}
	}

	private void initProgressBar() throws IOException {
		
		AnimationDrawable animationDrawable = new AnimationDrawable();
		InputStream img1 = context.getAssets().open("wait1.png");
		InputStream img2 = context.getAssets().open("wait2.png");
		InputStream img3 = context.getAssets().open("wait3.png");
		InputStream img4 = context.getAssets().open("wait4.png");
		InputStream img5 = context.getAssets().open("wait5.png");
		InputStream img6 = context.getAssets().open("wait6.png");
		InputStream img7 = context.getAssets().open("wait7.png");
		InputStream img8 = context.getAssets().open("wait8.png");

		Drawable drawable1 = new BitmapDrawable(img1);
		Drawable drawable2 = new BitmapDrawable(img2);
		Drawable drawable3 = new BitmapDrawable(img3);
		Drawable drawable4 = new BitmapDrawable(img4);
		Drawable drawable5 = new BitmapDrawable(img5);
		Drawable drawable6 = new BitmapDrawable(img6);
		Drawable drawable7 = new BitmapDrawable(img7);
		Drawable drawable8 = new BitmapDrawable(img8);

		// Each frame shows for 200 ms, so one cycle of eight frames takes 1600 ms.
		animationDrawable.addFrame(drawable1, 200);
		animationDrawable.addFrame(drawable2, 200);
		animationDrawable.addFrame(drawable3, 200);
		animationDrawable.addFrame(drawable4, 200);
		animationDrawable.addFrame(drawable5, 200);
		animationDrawable.addFrame(drawable6, 200);
		animationDrawable.addFrame(drawable7, 200);
		animationDrawable.addFrame(drawable8, 200);

		// Not one-shot, so after frame eight the animation restarts from frame one.
		animationDrawable.setOneShot(false);
		progressBar.setIndeterminate(false);
		progressBar.setIndeterminateDrawable(animationDrawable);
		animationDrawable.start();
	}
}
