/*
 * Full-screen shelf activity with four parts: a title banner holding a close button and the
 * current score, a WebView listing apps from the shelf server, a bottom bar for previous and next
 * pages, and a centred animated progress bar. Helper classes in this package keep a reference to
 * the activity and use its package-private fields directly. The web clients toggle progressBar and
 * mWebView, the page listeners use apkListUrl, prePage and nextPage, and ApkInfoThread posts to
 * handler. While the activity lives it keeps InstallerReceiver registered for package installs,
 * and it starts CpaFetchThread once on creation.
 */
package cn.ralvotor.adshelf.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvotor.adshelf.AdshelfManager;
import cn.ralvotor.adshelf.ProgressView;
import cn.ralvotor.adshelf.core.LoginManager;
import cn.ralvotor.adshelf.util.ShelfPrefs;
import cn.ralvotor.adshelf.download.InstallerReceiver;
import cn.ralvotor.adshelf.image.ImageReader;
import cn.ralvotor.adshelf.net.ShelfApi;

public class ApkList extends Activity {

	WebView mWebView;
	ProgressBar progressBar;
	/**
	 * Base list URL, rebuilt on every onResume; the page listeners append a pageIndex parameter to
	 * it.
	 */
	String apkListUrl = "";
	TextView prePage, nextPage;
	Context mContext;
	/**
	 * Display width in pixels, read once in onCreate. Values above 320 select the larger images
	 * and heights throughout the layout.
	 */
	private int width;
	private RelativeLayout layout, pageBanner, titleBanner;
	private TextView scoreView;
	private Button exit;
	private ImageReader imageReader;
	private BroadcastReceiver mReceiver;
	
	/**
	 * Created on the main thread with the activity, so background threads can post here to get UI
	 * work done on that thread.
	 */
	Handler handler = new ApkListHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		// Read before initView, which sizes the banners and page buttons from it.
		width = getWindowManager().getDefaultDisplay().getWidth();
		// Sets ImageReader's static context; every ImageReader.loadDrawable call in initView
		// depends on this running first.
		imageReader = new ImageReader(mContext);
		initView();
		setContentView(layout);
		
		//register broadcast receiver
		mReceiver = new InstallerReceiver();
		// Package-added broadcasts carry a package: URI, so the filter needs that data scheme to
		// match them. The receiver is unregistered in onDestroy.
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		mFilter.addDataScheme("package");
		registerReceiver(mReceiver, mFilter);
		
		//check connectivity
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Unlike ShelfView.getShelf, the activity carries on after opening the settings screen, so
		// onResume still loads the page.
		if (cm.getActiveNetworkInfo() == null) {
			Toast.makeText(
					mContext,
					"网络未连接，请连接网络",
					Toast.LENGTH_SHORT).show();
			Intent wirelessSet = new Intent();
			wirelessSet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			wirelessSet.setAction(Settings.ACTION_WIRELESS_SETTINGS);
			mContext.startActivity(wirelessSet);
		}
		
		// Started once per activity creation, not on each resume.
		cpaAppNotify();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// onDestroy clears this flag, so a recreated activity logs in again, restoring the aid
		// from ShelfPrefs first.
		if (!LoginManager.loggedIn)//check login
		{
			AdshelfManager.setAid(ShelfPrefs.getAppId(mContext));
			LoginManager.getInstance().login(mContext);
		}
		// Stays shown until ApkWebChromeClient sees the load reach 100.
		progressBar.setVisibility(View.VISIBLE);
		// Built from values read at this point, so uid and aid reflect any login done just above.
		apkListUrl = "http://api.example/add/shelfRequest/getShelf.do?chanId="
				+ ShelfApi.getChannelId(this)
				+ "&aid="
				+ ShelfApi.getInstance().getAid()
				+ "&uid="
				+ ShelfApi.getInstance().getUid()
				+ "&model="
				+ ShelfApi.model
				+ "&imei="
				+ ShelfApi.getInstance().getImei(mContext);
		mWebView.loadUrl(apkListUrl);

		// Paging uses whatever count ShelfPrefs holds at this moment, before the new page has
		// loaded. For example, a count of 3 shows the bar and the next button, while a count of 1
		// hides the whole bar.
		if (ShelfPrefs.getPageCount() > 1) {
			pageBanner.setVisibility(View.VISIBLE);
		} else {
			pageBanner.setVisibility(View.GONE);
		}
		prePage.setVisibility(View.GONE);
		// Every resume starts again at page 1, which is why the previous button is hidden just
		// above.
		ShelfPrefs.setPageIndex(1);
		if (ShelfPrefs.getPageCount() < 2) {
			nextPage.setVisibility(View.GONE);
		} else {
			nextPage.setVisibility(View.VISIBLE);
		}

		// update balance
		scoreView.setText(String.valueOf(ShelfPrefs.getTotalScore(mContext)));
	}

	@Override
	protected void onDestroy() 
	{
		// Paired with registerReceiver in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
		// Forces the next ApkList or ShelfView to log in again.
		LoginManager.loggedIn = false;
	}

	/**
	 * @desp initiate Layout
	 */
	private void initView() 
	{
		layout = new RelativeLayout(mContext);
		LayoutParams parentparams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		layout.setLayoutParams(parentparams);
		layout.setBackgroundColor(Color.WHITE);
		// The banner and page bar are built first because the web view is placed by their ids,
		// 10000 and 20000. The progress bar is added last so it draws above the web view.
		bannerInit();
		pageSelect();
		webViewInit();
		initProgressBar();
	}

	/**
	 * @desp initiate Banner
	 */
	private void bannerInit() 
	{
		titleBanner = new RelativeLayout(mContext);
		exitInit();
		scoreViewInit();
		int imgHeight;
		Drawable bar;
		
		// For example, a 480-pixel-wide screen gets the 70-pixel banner with topbig.png, while a
		// 320-pixel screen gets 50 pixels and top.png.
		if (width > 320) 
		{
			imgHeight = 70;
			bar = ImageReader.loadDrawable("topbig.png");
			titleBanner.setBackgroundDrawable(bar);
		} else 
		{
			imgHeight = 50;
			bar = ImageReader.loadDrawable("top.png");
			titleBanner.setBackgroundDrawable(bar);
		}
		LayoutParams titleParam = new LayoutParams(LayoutParams.FILL_PARENT,
				imgHeight);
		titleBanner.setLayoutParams(titleParam);
		// Referenced by the web view's BELOW rule, so it must stay unique in this layout.
		titleBanner.setId(10000);
		layout.addView(titleBanner);
	}

	/**
	 * @desp initiate exit Btn
	 */
	private void exitInit() 
	{
		exit = new Button(mContext);
		int closeImgHeight;
		Drawable close;
		if (width > 320) 
		{
			closeImgHeight = 70;
			close = ImageReader.loadDrawable("closebig.png");
			exit.setBackgroundDrawable(close);
		} else 
		{
			closeImgHeight = 50;
			close = ImageReader.loadDrawable("close.png");
			exit.setBackgroundDrawable(close);
		}
		// Square button whose side matches the banner height, 70 or 50 pixels.
		LayoutParams closeParam = new LayoutParams(closeImgHeight,
				closeImgHeight);
		closeParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		exit.setLayoutParams(closeParam);
		exit.setOnClickListener(new ExitClickListener(this));
		titleBanner.addView(exit);
	}

	/**
	 * @desp initiate score of topBar
	 */
	private void scoreViewInit() 
	{
		RelativeLayout scoreLayout = new RelativeLayout(mContext);
		LayoutParams scoreLayoutParam = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		scoreLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
		scoreLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		scoreLayoutParam.setMargins(0, 0, 5, 0);
		scoreLayout.setLayoutParams(scoreLayoutParam);

		scoreView = new TextView(mContext);
		LayoutParams scoreParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		scoreParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		scoreView.setLayoutParams(scoreParam);
		// The caption below uses this id in its BELOW rule.
		scoreView.setId(10001);
		scoreView.setText(String.valueOf(ShelfPrefs.getTotalScore(mContext)));
		scoreView.setTextColor(Color.WHITE);
		scoreLayout.addView(scoreView);

		TextView scoreBoard = new TextView(mContext);
		LayoutParams scoreboardParam = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		scoreboardParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		scoreboardParam.addRule(RelativeLayout.BELOW, 10001);
		scoreBoard.setLayoutParams(scoreboardParam);
		scoreBoard.setText("我的积分");
		scoreBoard.setTextColor(Color.WHITE);
		scoreBoard.setTextSize(12f);
		scoreLayout.addView(scoreBoard);

		titleBanner.addView(scoreLayout);
	}

	/**
	 * @desp init pageSelect
	 */
	private void pageSelect() 
	{
		pageBanner = new RelativeLayout(mContext);
		// Referenced by the web view's ABOVE rule.
		pageBanner.setId(20000);
		nextPage = new TextView(mContext);
		prePage = new TextView(mContext);
		// Each page button's container takes half the width, for example 240 pixels on a 480-pixel
		// screen.
		int pageImgWidth = width / 2;
		// This starting value is always replaced by the width branch below.
		int pageImgHeight = 40;
		LayoutParams pagebarParam = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		pagebarParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		pageBanner.setLayoutParams(pagebarParam);
		Drawable pagebarBg = ImageReader.loadDrawable("pagebg.png");
		pageBanner.setBackgroundDrawable(pagebarBg);

		RelativeLayout nextRight = new RelativeLayout(mContext);
		RelativeLayout preLeft = new RelativeLayout(mContext);
		String pageNumImage;
		if (width > 320) 
		{
			pageImgHeight = 60;
			pageNumImage = "pagenumbgbig.png";
		} else 
		{
			pageImgHeight = 40;
			pageNumImage = "pagenumbg.png";
		}

		LayoutParams nextRpageParam = new LayoutParams(pageImgWidth,
				pageImgHeight);
		nextRpageParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextRight.setLayoutParams(nextRpageParam);

		LayoutParams preLpageParam = new LayoutParams(pageImgWidth,
				pageImgHeight);
		preLpageParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		preLeft.setLayoutParams(preLpageParam);

		LayoutParams nextPageParam = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nextPageParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		nextPage.setLayoutParams(nextPageParam);
		nextPage.setText("下一页");
		nextPage.setTextSize(18f);
		nextPage.setTextColor(Color.WHITE);
		nextPage.setGravity(Gravity.CENTER);
		nextPage.setBackgroundDrawable(ImageReader.loadDrawable(pageNumImage));
		

		LayoutParams prePageParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		prePageParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		prePage.setLayoutParams(prePageParam);
		prePage.setText("上一页");
		prePage.setTextSize(18f);
		prePage.setTextColor(Color.WHITE);
		prePage.setGravity(Gravity.CENTER);
		prePage.setBackgroundDrawable(ImageReader.loadDrawable(pageNumImage));

		nextRight.addView(nextPage);
		preLeft.addView(prePage);
		pageBanner.addView(nextRight);
		pageBanner.addView(preLeft);
		layout.addView(pageBanner);

		prePage.setOnClickListener(new PrePageClickListener(this));
		nextPage.setOnClickListener(new NextPageClickListener(this));
	}

	/**
	 * @desp init webView
	 */
	private void webViewInit() 
	{
		mWebView = new WebView(mContext);
		LayoutParams mWebParam = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		mWebParam.addRule(RelativeLayout.ABOVE, 20000);
		mWebParam.addRule(RelativeLayout.BELOW, 10000);
		mWebView.setLayoutParams(mWebParam);
		// Hidden until the first load finishes; ApkWebChromeClient then makes it visible.
		mWebView.setVisibility(View.GONE);
		layout.addView(mWebView);
		webViewSetting();
	}

	/**
	 * @desp WebView Setting
	 */
	private void webViewSetting() 
	{
		WebSettings settings = mWebView.getSettings();
		// JavaScript is enabled for the loaded shelf page. Link clicks go to ApkWebViewClient,
		// which starts a details lookup instead of navigating.
		settings.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new ApkWebViewClient(this));
		mWebView.setWebChromeClient(new ApkWebChromeClient(this));
	}

	/**
	 * @desp init progressbar
	 */
	public void initProgressBar() 
	{
		progressBar = new ProgressBar(mContext);
		// The bar is 45 pixels square on screens wider than 320 and 30 otherwise.
		int imgHeight = 30;
		if (width > 320) {
			imgHeight = 45;
		} else {
			imgHeight = 30;
		}
		LayoutParams progressParam = new LayoutParams(imgHeight, imgHeight);
		progressParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressParam);
		layout.addView(progressBar);
		// ProgressView does all its work in the constructor, so the instance is not kept.
		new ProgressView(progressBar,mContext);
	}

	/**
	 * @desp start the CPA app notification thread
	 */
	private void cpaAppNotify() 
	{
		CpaFetchThread cpaFetchThread = new CpaFetchThread(this);
		cpaFetchThread.start();
	}

	/**
	 * Called from ApkListHandler on the main thread. The positive button is wired to
	 * LaunchAppListener with packageName, the negative one to EmptyClickListener.
	 */
	final void popDialog(String appName, String packageName) {
		new AlertDialog.Builder(this)
				.setTitle("应用使用提示")
				.setMessage("您已经好久没使用过" + appName + "，是否想运行使用？")
				.setPositiveButton("确定",
						new LaunchAppListener(this, packageName))
				.setNegativeButton("取消", new EmptyClickListener(this)).show();
	}

}
