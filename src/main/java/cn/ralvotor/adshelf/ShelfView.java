/*
 * Entry point for the host app. It logs in through LoginManager's shared instance whenever the
 * static loggedIn flag is clear, and opens the ApkList activity on request. It also reads and
 * adjusts the score held by ShelfPrefs. getShelf checks connectivity first, then retries login,
 * and launches the list only when login succeeded with result code 1.
 */
package cn.ralvotor.adshelf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import cn.ralvotor.adshelf.activity.ApkList;
import cn.ralvotor.adshelf.core.LoginManager;
import cn.ralvotor.adshelf.util.ShelfPrefs;

/**
 * @desp Entry of Shelf
 */

public class ShelfView {

	private Context mContext;
	private LoginManager mLoginManager;

	public ShelfView(Context context) {
		mContext = context;
		if (!LoginManager.loggedIn)
			login();

	}

	private void login() 
	{
		mLoginManager = LoginManager.getInstance();
		mLoginManager.login(mContext);
	}

	public void getShelf() 
	{
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network it tells the user, opens the wireless settings screen and stops.
		// NEW_TASK is added because mContext need not be an Activity.
		if (cm.getActiveNetworkInfo() == null) {
			Toast.makeText(
					mContext,
					"网络未连接，请连接网络",
					Toast.LENGTH_SHORT).show();
			Intent wirelessSet = new Intent();
			wirelessSet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			wirelessSet.setAction(Settings.ACTION_WIRELESS_SETTINGS);
			mContext.startActivity(wirelessSet);
			return;
		}
		// Login is tried again because the constructor's attempt may not have set the flag. The
		// flag is checked again afterwards, so nothing opens if it is still false.
		if (!LoginManager.loggedIn)
			login();
		if (LoginManager.loggedIn) 
		{
			Log.i("AppShelf", "start open shelf");
			if (ShelfPrefs.loginResultCode == 1) 
			{
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(mContext, ApkList.class);
				mContext.startActivity(intent);
			} else {
				Log.e("AppShelf", "货架积分墙启动失败，请检测积分墙是否开启");
			}
		}
	}

	
	public void addScore(int addedScore) 
	{
		// update balance
		ShelfPrefs.addScore(addedScore, mContext);
	}

	/**
	 * Subtraction is an addition of the negated amount; for example, subScore(5) calls
	 * addScore(-5).
	 */
	public void subScore(int subtractScore) 
	{
		ShelfPrefs.addScore(-subtractScore, mContext);
	}

	public int getScore() 
	{
		return ShelfPrefs.getTotalScore(mContext);
	}

}
