/*
 * Host activity for the shelf. It registers the aid with AdshelfManager when the class loads and
 * builds a full-screen layout with one top-aligned button. Clicks on that button go to
 * HomepageClickListener, which opens the shelf through the ShelfView created here.
 */
package cn.ralvotor.adshelf;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

/**
 * @desp Activity with a single button that opens the shelf
 */

public class Homepage extends Activity {

	/**
	 * Left package-private so HomepageClickListener can reach it. The ShelfView constructor starts
	 * a login when LoginManager.loggedIn is false.
	 */
	ShelfView shelfView;
	private static final String AID = "YOUR_AID";
	
	
	static {
		// Runs once when the class is initialised, so the aid is already set before onCreate
		// creates the ShelfView.
		AdshelfManager.setAid(AID);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, which comes later in this method.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		shelfView = new ShelfView(this);

		// Create a parent layout
		RelativeLayout parent = new RelativeLayout(this);
		parent.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		// Create a Button
		Button scoreButton = new Button(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		scoreButton.setText("货架");
		scoreButton.setLayoutParams(params);
		parent.addView(scoreButton);
		this.setContentView(parent);
		scoreButton.setOnClickListener(new HomepageClickListener(this));
	}

}
