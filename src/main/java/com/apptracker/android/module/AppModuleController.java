/*
 * Shows an HTML ad in an AppModuleActivity and reports its lifecycle. loadingModule stores the ad
 * and placement and launches the activity. displayModuleInCurrentActivity then builds an
 * AppWebView, copies the ad's size, position, mask and tracking settings into static fields, and
 * loads the HTML or URL. showLayout stacks an optional translucent full-screen mask and the web
 * view in a RelativeLayout laid over the activity content. Web view callbacks then fire
 * impression, click and close tracking, and closing runs through onCloseClick to destroyAd. The
 * web view and most ad settings are static, so every instance of this class shares them.
 */
package com.apptracker.android.module;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.apptracker.android.AppModuleLauncher;
import com.apptracker.android.BuildConfig;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.apptracker.android.nativead.ATViewWatcher;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppLog;

import java.io.File;
import java.util.ArrayList;

public class AppModuleController extends AppModuleControllerBase {
	static final int REQUEST_CODE = 10001;
	/**
	 * Static so that the UI-thread runnable in closeWebView and destroyViews work on one shared
	 * view, and destroyViews sets it back to null.
	 */
	private static AppWebView webView;
	private RelativeLayout layout;
	private boolean activityStarted;
	/**
	 * These defaults hold only until displayModuleInCurrentActivity overwrites them from the ad.
	 */
	private static boolean fullScreen = true;
	private static float maskAlpha = 0.5f;
	private static boolean adLoaded = false;
	private static boolean adDestroyed = false;
	private static boolean onAdLoaded = false;
	private static ArrayList<String> closeTrackingUrls, clickTrackingUrls;
	private static ViewGroup webViewParent;
	private View maskView = null;
	/**
	 * screenWidth and screenHeight come from display metrics and size the mask in showLayout;
	 * updateLayout reads its own local copies instead.
	 */
	private static int screenWidth, screenHeight, width, height, orientation, positionX, positionY;
	private static String html = "";
	private AppModuleLoaderListener loaderListener;

	
	/**
	 * Initializes the AppModuleController
	 * @param context
	 * @param listener
	 */
	public AppModuleController (Context context, AppModuleLoaderListener listener) {
		// Only the loader listener is kept; it is told when the module is displayed, completed and
		// removed.
		loaderListener = listener;
	}
	
	/**
	 * Sets the layout the module views are added to
	 * @param layout
	 */
	public void setLayout(RelativeLayout layout)
	{	
		// Optional; if still null when showLayout runs, a fresh RelativeLayout is created there.
		this.layout = layout;
	}
	
	/**
	 * load html for interstitial
	 * @param htmlString
	 */
	private void loadHtml (String htmlString)
	{
		String prefix = ATViewWatcher.decode("");
		String cacheRoot = AppModuleCache.getCacheRoot();
		String infix = BuildConfig.decode("");
		// Base URL for loadDataWithBaseURL, built around moduleName (the placement), so relative
		// references in the HTML resolve against that module's cache folder.
		String cacheFolderPath = prefix + cacheRoot + infix + moduleName + ATViewWatcher.decode("");
		
		if (htmlString == null) {
			AppLog.d("",BuildConfig.decode(""));
		} else {
			// Reported before the content finishes loading; destroyAd later reports false.
			loaderListener.onModuleDisplayed(true);
			AppLog.d("", ATViewWatcher.decode("") + htmlString);
			webView.setLoadingURL(null);
			// A non-empty loadingUrl from the base class takes precedence, and the HTML string is
			// then only logged.
			if(loadingUrl != null && !"".equals(loadingUrl))
			{
				webView.loadUrl(loadingUrl);
			}
			else
			{
				webView.loadDataWithBaseURL(cacheFolderPath, htmlString, BuildConfig.decode(""), ATViewWatcher.decode(""), null);
			}
			// Reached for both load branches, but not for null HTML, so in that case no views are
			// added at all.
			showLayout();
		}
	}
	
	@Override
	public void setListener (AppModuleListener listener) 
	{
		this.listener = listener;
	}
	
	@Override 
	public void loadingModule(final Context context, final String placement, final AppAd ad) 
	{
		// Resets per-load flags so a reused controller starts fresh; a pending close is only
		// logged and not cleared.
		adClosed = false;
		moduleLoaded = false;
		moduleReady = false;
		if(closing)
		{
			AppLog.d("",ATViewWatcher.decode(""));
		}
		this.ad = ad; 
		activityStarted = false;
		moduleName = placement;
		try {
			// If the launch throws, activityStarted stays false, so destroyAd later skips
			// callFinish.
			AppModuleLauncher.startActivity(context, this, ad);
			activityStarted = true;
		} catch (ActivityNotFoundException e) {
			AppLog.ue(BuildConfig.decode(""));
		}
	}
	
	@Override
	public void destroyModule () 
	{
		// The closing flag keeps repeated calls from tearing down twice; passing false skips close
		// tracking.
		if (!closing) {
			closing = true;
			onCloseClick(webView, false);
		}
	}
	
	
	public boolean displayModuleInCurrentActivity (Activity activity) 
	{
		AppLog.d("",ATViewWatcher.decode(""));
		if (activity != null) {
			// The cast requires an AppModuleActivity; with null, the activity stored earlier is
			// reused.
			this.activity = (AppModuleActivity) activity;
		}
		// A Handler created with no arguments binds to the calling thread's Looper.
		handler = new Handler();
		webView = new AppWebView(this.activity,this);
		webView.setOpenNative(ad.isOpenNative());
		
		AppLog.d("",BuildConfig.decode(""));
		
		DisplayMetrics metrics = this.activity.getApplicationContext().getResources().getDisplayMetrics();
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		height = ad.getHeight();
		width = ad.getWidth();
		orientation = ad.getOrientation();
		positionX = ad.getPositionX();
		positionY = ad.getPositionY();
		closeTrackingUrls = ad.getCloseTrackingUrls();
		clickTrackingUrls = ad.getClickTrackingUrls();
		
		fullScreen = ad.isFullScreen();
		maskAlpha = ad.getMaskAlpha();
		html = ad.getHtml();
		loadHtml(html);
		// Returns true whenever it finishes without throwing, even when the HTML was null.
		return true;		
	}
	
	
	public void updateLayout(int newOrientation) 
	{
		// These locals hide the static screen fields, so the static values used by showLayout stay
		// unchanged.
		int screenWidth, screenHeight;
		AppLog.d("",ATViewWatcher.decode(""));
		int screenWidthHeight[] = AppDeviceParamaters.getScreenWidthHeight(activity);
		screenWidth = screenWidthHeight[0];
		screenHeight = screenWidthHeight[1];
		
		if (webView != null) 
		{
			// swap width and height when the ad does not fit the current orientation
			if ((orientation == 0 && newOrientation == 1 && width > height) || (newOrientation == 2 && width < height)) 
			{ 	
				// With a 1080x1920 screen and that swapped 320x480 size, the margins are
				// (1080-320)/2=380 left and (1920-480)/2=720 top, which centres the ad.
				ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(height, width);
				mlp.setMargins((screenWidth - height) / 2, (screenHeight - width) / 2, 0, 0);
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mlp);
				layout.updateViewLayout(webView, rlp);
			} 
			else 
			{
				ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(width, height);
				// Integer division centres the view; an ad larger than the screen gives negative
				// margins.
				mlp.setMargins((screenWidth - width) / 2, (screenHeight - height) / 2, 0, 0);
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mlp);
				layout.updateViewLayout(webView, rlp);
			}
		}       
		
		// Stretches the mask to the current screen size so it still covers everything after
		// rotation.
		if (fullScreen) 
		{
			ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(screenWidth, screenHeight);
			mlp.setMargins(0, 0, 0, 0);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mlp);
			layout.updateViewLayout(maskView, rlp);
		}
	}
	
	@Override
	public void onCloseClick (WebView view, boolean trackClose) 
	{
		AppLog.d("",BuildConfig.decode(""));
		// Only user closes pass true; destroyModule passes false, so those closes fire no
		// tracking.
		if (trackClose) {
			
			ArrayList<String> tempCloseTrackingUrls = ad.getCloseTrackingUrls();
			AppLog.d("",ATViewWatcher.decode("") + tempCloseTrackingUrls);
			if(tempCloseTrackingUrls != null && tempCloseTrackingUrls.size() > 0 )
			{
				// Each failure is swallowed per URL so one bad URL does not stop the remaining
				// ones.
				for (int counter = 0; counter < tempCloseTrackingUrls.size(); counter++) 
				{
					try
					{
						AppLog.d("",BuildConfig.decode("") + tempCloseTrackingUrls.get(counter));
						trackUrl(tempCloseTrackingUrls.get(counter));
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		
		// Teardown runs whether or not tracking ran.
		destroyAd(webView);
	}
	
	/**
	 * Create the views and add them to the activity
	 */
	private void showLayout () {
		AppLog.d("",BuildConfig.decode(""));

		if (layout == null) 
		{
			AppLog.d("",ATViewWatcher.decode(""));
			layout = new RelativeLayout(activity);
		}
		AppLog.d("",BuildConfig.decode("") + screenWidth + ATViewWatcher.decode("") + screenHeight);

		try
		{
			if (fullScreen) 
			{
				AppLog.d("",BuildConfig.decode(""));
				maskView = new View(activity);
				// The real size comes from the layout params below.
				maskView.setMinimumHeight(-1);
				maskView.setMinimumWidth(-1);
				maskView.setBackgroundColor(Color.BLACK);
				
				// set transparency
				int transparencyCode = (int) (255.0f * maskAlpha);
				maskView.getBackground().setAlpha(transparencyCode);
				// Stays hidden until showElements makes it visible.
				maskView.setVisibility(View.INVISIBLE);
				
				// swallow clicks on the mask
				maskView.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View view) 
					{
						
					}
				});
				
				ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(screenWidth, screenHeight);
				mlp.setMargins(0, 0, 0, 0);
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mlp);
				layout.addView(maskView, rlp);
				AppLog.d("",ATViewWatcher.decode(""));
			}
		}
		catch (Exception e) 
		{
			AppLog.e("", e.getMessage());
		}
		if (webView != null) 
		{
			AppLog.d("",BuildConfig.decode(""));
			// A view can have only one parent, so it is detached before addView, which would
			// otherwise throw.
			webViewParent = (ViewGroup) webView.getParent();
			if (webViewParent == null) 
			{
				AppLog.d("",ATViewWatcher.decode(""));
			} 
			else 
			{
				webViewParent.removeView(webView);
			}
			ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(width, height);
			// This position is provisional: updateLayout below replaces these params with centred
			// ones.
			mlp.setMargins(positionX, positionY, 0, 0);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mlp);
			layout.addView(webView, rlp);
			
			AppLog.d("",BuildConfig.decode(""));
			// Transparent so the mask behind the ad stays visible.
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.requestFocus();
		}
		
		Configuration config = activity.getResources().getConfiguration();
		updateLayout(config.orientation);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		try 
		{
			// If the layout already has a parent this throws; the catch detaches it and adds it
			// again, and that second attempt is not guarded.
			activity.addContentView(layout, lp);
		} 
		catch (Exception e) 
		{ 
			AppLog.d("",ATViewWatcher.decode(""));
			try 
			{
				((ViewGroup) layout.getParent()).removeView(layout);
			} 
			catch (Exception e2) 
			{
				AppLog.printStackTrace("", e2);
				AppLog.e("", BuildConfig.decode("") + e2.getMessage());
			}
			activity.addContentView(layout, lp);
		}
		AppLog.d("",ATViewWatcher.decode(""));
	}

	@Override
	public void destroyAd (WebView view)
	{
		AppLog.i("",BuildConfig.decode(""));
		adDestroyed = true;
		// closeWebView sets adDestroyed too and also clears adLoaded and onAdLoaded.
		closeWebView();
		deleteModuleLocalCache();
		loaderListener.onModuleDisplayed(false);
		// callFinish runs only if loadingModule actually started the activity.
		if (activityStarted) 
		{
			if (activity != null) 
			{
				activity.callFinish();
			}
		}
		
		// Listeners hear onClosed only for a module that finished loading.
		if (moduleLoaded) 
		{
			onClosed(listener, moduleName);
		}
	}
	
	@Override
	public void onLinkClick(WebView view, String linkUrl) 
	{
		AppLog.d("",BuildConfig.decode("") + linkUrl); 
		 
		// Only clicks from the current web view notify the listener, but click tracking below runs
		// for any view.
		if (view == webView) 
		{
			onClicked(listener, moduleName, linkUrl);
			handleClick();
		}
		AppLog.d("",ATViewWatcher.decode("") + clickTrackingUrls);
		
		// Uses the static list copied in displayModuleInCurrentActivity; failures are swallowed
		// per URL.
		if(clickTrackingUrls != null && clickTrackingUrls.size() > 0 )
		{
			for (int counter = 0; counter < clickTrackingUrls.size(); counter++) 
			{
				try
				{
					AppLog.d("",BuildConfig.decode("") + clickTrackingUrls.get(counter));
					trackUrl(clickTrackingUrls.get(counter));
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	@Override
	public boolean deleteModuleLocalCache() 
	{
		boolean cacheStatus = false;
		try 
		{
			AppLog.v("",ATViewWatcher.decode("") + moduleName);
			// Any exception while locating or deleting leaves the result false.
			File moduleFile = AppModuleCache.getFileName(moduleName, ad,"");
			AppLog.v("",BuildConfig.decode("") + moduleFile.getAbsolutePath());
			
			cacheStatus = AppModuleCache.deleteFilesByTimeStampOfAdFile(moduleFile);
		}
		catch(Exception e)
		{
			AppLog.printStackTrace("", e);
		}
		return cacheStatus;
	}
	
	/**
	 * Writes the ad to the cache file for this module name and returns the save result.
	 */
	boolean saveModuleCache(String moduleName, AppAd adObject) 
	{
		File moduleFile = AppModuleCache.getFileName(moduleName, adObject,"");
		return AppModuleCache.saveAd(moduleFile, adObject);
	}
	
	@Override
	public boolean isModuleLoaded() 
	{
		return moduleLoaded;
	}
	
	@Override
	public boolean isDisplayOnComplete()
	{
		return ad.isDisplayOnComplete();
	}
	
	public boolean getAdLoaded () {
		return adLoaded;
	}
	
	public boolean getOnAdLoaded () {
		return onAdLoaded;
	}

	@Override 
	public void onAppModuleLoaded(WebView view) 
	{
		// Marks the module loaded, which later lets destroyAd send onClosed.
		moduleLoaded = true;
		adLoaded = true;
		
		loaderListener.onModuleCompleted("", cacheOnly, false);
		
		// Each impression URL is requested once per completed load.
		if(ad.getImpressionUrls() != null && ad.getImpressionUrls().size() > 0)
        {
			//Impression Tracking urls
    		for (String impressionUrl : ad.getImpressionUrls()) 
    		{
    			trackUrl(impressionUrl);
    		}
        }
		
		onLoaded(listener, moduleName);
		// The cached files are deleted once the ad is loaded, and again by destroyAd on close.
		deleteModuleLocalCache();
	}


	public boolean getAdDestroyed () {
		return adDestroyed;
	}

	@Override
	public void showElements(WebView view) 
	{
		try 
		{
			// The mask exists only when showLayout ran with fullScreen set.
			if (fullScreen && maskView !=null)
			{
				maskView.setVisibility(View.VISIBLE);
			}
			
			webView.setVisibility(View.VISIBLE);
			webView.requestFocus();
			layout.setVisibility(View.VISIBLE);
			// Places the close button relative to the web view inside the layout.
			positionCloseButton(ad.getClosePosition(), webView, layout);
			
		} 
		catch (Exception e) 
		{
			
		}
	}
	
	/**
	 * Media control events and loading-state changes are ignored by this controller.
	 */
	@Override
	public void controlMedia(WebView view, String event) 
	{
		
	}

	@Override
	public void setLoading(WebView view, boolean loading) 
	{
		
	}

	
	/**
	 * Stops loading and removes the web view and its views on the UI thread
	 */
	private void closeWebView()
	{
		try 
		{
			// This has its own try so a null or failing web view does not skip the flag resets
			// below.
			webView.setLoadingURL(null);
			webView.stopLoading();
		} 
		catch (Exception e) 
		{
		}
		AppLog.i("",ATViewWatcher.decode(""));
		adDestroyed = true;
		adLoaded = false;
		onAdLoaded = false;
		try 
		{
			// View removal must run on the UI thread; the null check inside stops a second close
			// from destroying the same view twice.
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					if (AppModuleController.webView != null) 
					{
						destroyViews(webView);
					}
				}
			});
		} 
		catch (Exception e) 
		{ 
			AppLog.e("", BuildConfig.decode("") + e.getMessage());
		}
	}
	
	private void destroyViews (final View webView)
	{
        // The parameter hides the static field; here both refer to the same web view.
        webView.setVisibility(View.GONE);
        layout.removeView(AppModuleController.webView);
        AppModuleController.webView.destroy();
        // Cleared after destroy so later closes and updateLayout skip the web view.
        AppModuleController.webView = null;
        removeMaskView();
        // If the layout has no parent, the cast call throws and the error is only logged.
        try 
        {
        	((ViewGroup) layout.getParent()).removeView(layout);
		} 
        catch (Exception e) 
        {
        	AppLog.e("", ATViewWatcher.decode("") + e.getMessage());
        }
	}
	private void removeMaskView()
	{
		AppLog.d("",BuildConfig.decode(""));
		try 
		{
			layout.removeView(maskView);
			// Cleared so a later showLayout creates a new mask instead of reusing a removed one.
			maskView = null;
		}
		catch (Exception e) 
		{
			AppLog.e("", ATViewWatcher.decode("") + e.getMessage());
		}
	}
	
	/**
	 * Static flags, so these setters affect every instance.
	 */
	public void setAdLoaded(boolean value) 
	{
		AppModuleController.adLoaded = value;
	}

	public void setAdDestroyed(boolean value) 
	{
		AppModuleController.adDestroyed = value;
	}

	@Override
	public void hideElements(WebView view) 
	{
		try 
		{
			// Hides the views but keeps them attached; showElements makes them visible again.
			webView.setVisibility(View.GONE);
			layout.setVisibility(View.GONE);
		} 
		catch (Exception e) 
		{ 
		
		}
	}

	public void onDestroy() 
	{
		
	}

	
}
