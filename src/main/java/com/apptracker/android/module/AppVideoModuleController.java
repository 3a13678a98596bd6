/*
 * Runs one video ad inside an AppModuleActivity, from setup through playback to teardown.
 * loadingModule resets the per-ad flags and launches the activity, and
 * displayModuleInCurrentActivity then builds a black, alpha-masked root layout. That layout holds
 * the background web view, the AppVideoView and a content layout carrying the overlay and the
 * starting, ending or invitation web view. MediaPlayer callbacks and the media-control events that
 * scripts send through controlMedia drive the same flags, and each state change fires the matching
 * tracking URL list of the ad. A static map of running downloads is shared by all instances
 * through loadVideoFile and the two static download queries, while destroyAd releases views,
 * clears cached files and finishes the activity only if this controller launched it.
 */
package com.apptracker.android.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.apptracker.android.AppModuleLauncher;
import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.advert.AppVideoView;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.nativead.ATViewWatcher;
import com.apptracker.android.nativead.template.ATNativeAdView;
import com.apptracker.android.nativead.template.ATNativeAdViewAttributes;
import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.ATTriple;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppExceptionHandler;
import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.AppMediaDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Controls the display of video ad modules: sets up the views, handles video
 * playback and the overlay, background and ending HTML, and tracks the media
 * events.
 */
public class AppVideoModuleController extends AppModuleControllerBase {

	/**
	 * Added directly to rootLayout before the video view, so it is drawn underneath the video; not
	 * transparent, unlike the overlay and ending views.
	 */
	private AppWebView backgroundWebView;
	private AppWebView overlayWebView;
	/**
	 * Holds whichever of the starting, ending or invitation HTML was shown last; showEnding and
	 * showInvitation discard and recreate it on each call.
	 */
	private AppWebView endingWebView;
	private AppVideoView videoView;
	private RelativeLayout rootLayout;
	private RelativeLayout contentLayout;
	/**
	 * True only after showEnding(true) or showInvitation has loaded HTML; cleared by replay,
	 * resumeVideo and loadingModule.
	 */
	private boolean endingShown;

	/**
	 * Set by resumeVideo and replay, cleared by stopVideo; pause only acts while it is true, and
	 * updateLayout only fires the fullscreen URLs while it is true.
	 */
	private boolean videoPlaying;
	/**
	 * Set by pause and cleared by resume, so the resume URLs fire only after a real pause.
	 */
	private boolean paused;
	/**
	 * Set on playback completion, in onVideoFinished when skip URLs exist, and in acceptInvitation
	 * when accept-invitation URLs exist; the parameter of onVideoFinished shadows this field.
	 */
	private boolean skipped;
	private boolean endTracked;
	/**
	 * Set at the end of every online pass through onVideoFinished; it keeps the 100 percent reward
	 * check from running a second time.
	 */
	private boolean endTriggered;
	/**
	 * The three quartile flags make each progress list fire at most once per playback; replay and
	 * loadingModule reset them, and the polling runnable in setupVideo stops once all three are
	 * true.
	 */
	private boolean progress25Tracked;
	private boolean progress50Tracked;
	private boolean progress75Tracked;
	/**
	 * Static, so shared across all controllers; loadVideoFile adds an entry keyed by placement id
	 * and ad timestamp when a download starts, and the download callback removes it.
	 */
	private static HashMap<String, AppAd> downloadingAds = new HashMap<String, AppAd>();
	private boolean mediaError = false;
	/**
	 * Set in onPrepared, cleared by replay; together with skipRequested and skipShown it decides
	 * whether a skip countdown is sent immediately from controlMedia or deferred to onPrepared,
	 * and skipShown limits it to one per playback.
	 */
	private boolean prepared;
	private boolean skipRequested;
	private boolean skipShown;
	/**
	 * destroyAd finishes the activity only when this is true, that is only after launchActivity
	 * ran.
	 */
	private boolean activityLaunched;
	private boolean interstitialShown;
	/**
	 * Remaining playback and skip seconds captured by pause and pushed back to the overlay by
	 * resume; the skip value goes negative once the skip point has passed.
	 */
	int pausedRemainingSeconds;
	int skipRemainingSeconds;
	private AppModuleLoaderListener loaderListener;
	/**
	 * Ad dimensions copied in loadingModule; updateLayout sizes the content box from them, and
	 * showEnding formats them into its fallback HTML.
	 */
	private int width;
	private int height;

	/**
	 * Holds the result of showEnding(false) when autoplay is off, which is false when the fallback
	 * HTML had to be used.
	 */
	boolean startingShown = true;

	
	/**
	 * Creates the controller.
	 * 
	 * @param context
	 *            Interface to application environment
	 * @param loaderListener
	 *            Listener notified about module loading and display
	 */
	public AppVideoModuleController(Context context, AppModuleLoaderListener loaderListener) {
		// The context is not kept; the activity is only set once displayModuleInCurrentActivity
		// runs.
		this.loaderListener = loaderListener;
	}

	/**
	 * Tracks the close URL(s) if requested and destroys the ad.
	 */
	@Override
	public void onCloseClick(WebView view, boolean trackClose) {
		AppLog.d("", ATNativeAdCollection.i(""));
		// destroyModule passes false here, so a programmatic close never fires the close URLs; the
		// view argument is not used.
		if (trackClose) {
			ArrayList<String> closeTrackingUrls = ad.getCloseTrackingUrls();
			AppLog.d("",
					AppExceptionHandler.i("") + closeTrackingUrls);
			if (closeTrackingUrls != null && closeTrackingUrls.size() > 0) {
				for (int i = 0; i < closeTrackingUrls.size(); i++) {
					try {
						AppLog.d("",
								ATNativeAdCollection.i("") + closeTrackingUrls.get(i));
						// Each URL is tracked in its own try block, so one failing URL does not
						// stop the rest of the list.
						trackUrl(closeTrackingUrls.get(i));
					} catch (Exception e) {
					}
				}
			}
		}
		// Teardown happens whether or not tracking ran.
		destroyAd();
	}

	/**
	 * Checks if the ending interstitial is being displayed.
	 */
	public boolean isEndingInterstitialDisplayed() {
		return endingShown;
	}

	/**
	 * Reverses pause: the resume URLs fire only when pause actually ran, but the saved remaining
	 * and skip times are pushed to the overlay on every call.
	 */
	@Override
	public void resume() {
		if (videoView != null && paused) {
			paused = false;
			videoView.onResume();
			ArrayList<String> mediaResumeUrls = ad.getMediaResumeUrls();
			AppLog.d("",
					ATNativeAdCollection.i("")
							+ mediaResumeUrls.toString());
			if (mediaResumeUrls != null && mediaResumeUrls.size() > 0) {
				for (int i = 0; i < mediaResumeUrls.size(); i++) {
					try {
						trackUrl(mediaResumeUrls.get(i));
					} catch (Exception e) {
					}
				}
			}
		}

		// Restores the countdown captured by pause; if pause never ran these values are still at
		// their initial state.
		updateRemainingTime(pausedRemainingSeconds);
		// A negative value means the skip point was already past when pausing, so there is no skip
		// time left to show.
		if (skipRemainingSeconds >= 0) {
			updateSkipTime(skipRemainingSeconds);
		}
	}

	@Override
	public void setListener(AppModuleListener listener) {
		this.listener = listener;
	}

	/**
	 * Only acts while the video is playing. Remaining times are rounded to the nearest second:
	 * duration 30000 ms at position 17600 ms gives 12.4 and so 12, while a 5 s skip time gives
	 * (5000 - 17600) / 1000 = -12.6, rounded to -13, which resume then leaves out.
	 */
	@Override
	public void pause() {
		if (videoView != null && videoPlaying) {
			paused = true;
			videoView.onPause();
			pausedRemainingSeconds = Math.round(((float) (videoView.getDuration() - videoView.getCurrentPosition()) / 1000));
			skipRemainingSeconds = Math
					.round(((float) ((videoView.getSkipAllowTime() * 1000) - videoView
							.getCurrentPosition()) / 1000));
			AppLog.d("",
					ATNativeAdCollection.i("")
							+ pausedRemainingSeconds);
			ArrayList<String> mediaPauseUrls = ad.getMediaPauseUrls();
			AppLog.d("",
					AppExceptionHandler.i("")
							+ mediaPauseUrls.toString());
			if (mediaPauseUrls != null && mediaPauseUrls.size() > 0) {
				for (int i = 0; i < mediaPauseUrls.size(); i++) {
					try {
						trackUrl(mediaPauseUrls.get(i));
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Closes the module once, without tracking the close URLs.
	 */
	@Override
	public void destroyModule() {
		// The destroyed flag makes this run only once, even if it is reached from several teardown
		// paths.
		if (!destroyed) {
			destroyed = true;
			onCloseClick(endingWebView, false);
		}
	}


	/**
	 * Checks if the video is playing.
	 */
	public boolean isVideoPlaying() {
		return videoPlaying;
	}

	/**
	 * Tracks the click URL(s).
	 */
	public void trackClick() {
		// Called for every link click and again after the marketplace redirect in onVideoFinished.
		ArrayList<String> clickTrackingUrls = ad.getClickTrackingUrls();
		AppLog.d("",
				ATNativeAdCollection.i("")
						+ clickTrackingUrls);
		if (clickTrackingUrls != null && clickTrackingUrls.size() > 0) {
			for (int i = 0; i < clickTrackingUrls.size(); i++) {
				try {
					AppLog.d("",
							AppExceptionHandler.i("")
									+ clickTrackingUrls.get(i));
					trackUrl(clickTrackingUrls.get(i));
				} catch (Exception e) {
				}
			}
		}
	}



	/**
	 * The click is tracked for any view. A click on the overlay stops the video without hiding it
	 * and reports the click only when a listener exists, a click on the ending view reports the
	 * click and then calls closeAd, and clicks from the background view are only tracked.
	 */
	@Override
	public void onLinkClick(WebView webView, String url) {
		AppLog.d("", AppExceptionHandler.i("") + url);
		trackClick();
		if (webView == overlayWebView) {
			stopVideo(false);
			if (listener != null) {
				onClicked(listener, placementId, url);
			}
		} else if (webView == endingWebView) {
			onClicked(listener, placementId, url);
			closeAd();
		}
	}

	/**
	 * Looks at the event name from a WebView script to determine which media control to use (fired
	 * through the script interface).
	 * 
	 * @param event
	 *            The media control event the WebView script sent
	 */
	@Override
	public void controlMedia(WebView view, String event) {
		// Event names are matched case-insensitively in order, the first match wins, and an event
		// that matches no branch is ignored.
		AppLog.i("",
				ATNativeAdCollection.i("") + event);
		if (event.equalsIgnoreCase("")) {
			// Leaves the ending view and brings the overlay back, reloading its HTML; playback
			// restarts when the overlay reports its load.
			setEndingHidden(true);
			showOverlay();
			setOverlayHidden(false);
		} else if (event
				.equalsIgnoreCase("")) {
			// Finishes playback as a skip, so the skip URLs fire rather than the end URLs.
			onVideoFinished(true);
		} else if (event
				.equalsIgnoreCase("")) {
			// Stops and hides the video and overlay without any finish handling or tracking.
			stopVideo(true);
		} else if (event
				.equalsIgnoreCase("")) {
			setMuted(true);
		} else if (event
				.equalsIgnoreCase("")) {
			setMuted(false);
		} else if (event
				.equalsIgnoreCase("")) {
			// Restarts from the beginning, then hides the ending view that was covering the video.
			replay();
			setEndingHidden(true);
		} else if (event
				.equalsIgnoreCase("")) {
			// The request is always recorded. The countdown is sent now only if the media is
			// already prepared; otherwise onPrepared sends it, and skipShown keeps it to one send.
			skipRequested = true;
			if (!skipShown && prepared && videoView != null) {
				skipShown = true;
				// Whole seconds, truncated: 29800 ms gives 29.
				int duration = videoView.getDuration() / 1000;
				sendSkipCountdown(ad.getAllowSkip(), duration);
			}
		} else if (event
				.equalsIgnoreCase("")) {
			AppLog.d("",
					AppExceptionHandler.i(""));
			pause();
		} else if (event
				.equalsIgnoreCase("")) {
			AppLog.d("",
					ATNativeAdCollection.i(""));
			resume();
		} else if (event
				.equalsIgnoreCase("")) {
			// no operation required
		} else if (event.equalsIgnoreCase("")) {
			// no operation required
		} else if (event
				.equalsIgnoreCase("")) {
			// Stops the video and switches to the invitation HTML, tracking the acceptance.
			acceptInvitation();
		}
	}

	/**
	 * Checks whether any video for the placement is being downloaded.
	 */
	public static boolean isPlacementDownloading(String placementId) {
		// Matches every key that starts with the placement id and the fixed infix, which covers
		// any timestamp of that placement; isVideoDownloading needs the exact key.
		boolean retVal = false;
		for (Map.Entry<String, AppAd> entry : downloadingAds.entrySet()) {
			if (entry.getKey().indexOf(placementId + ATNativeAdCollection.i("")) == 0) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	/*
	 * Called when a module web view has loaded. Reports the first load and
	 * starts playback once the overlay is loaded.
	 */
	@Override
	public void onAppModuleLoaded(WebView view) {
		// Only the first load reported by any of the web views reports completion to the loader
		// listener, fires the impression URLs, notifies the listener and deletes the cached module
		// files.
		if (loaded == false) {
			loaded = true;
			
			loaderListener.onModuleCompleted("", cacheOnly, false);
			if (ad.getImpressionUrls() != null
					&& ad.getImpressionUrls().size() > 0) {
				for (String impressionUrl : ad.getImpressionUrls()) {
					trackUrl(impressionUrl);
				}
			}

			onLoaded(listener, placementId);
			deleteModuleLocalCache();
		}

		// Each load reported for the overlay starts playback, so playback begins only once the
		// overlay page is ready.
		if (view == overlayWebView) {
			AppLog.d("", AppExceptionHandler.i(""));
			resumeVideo();
		}
	}

	/*
	 * Track the media-start tracking URL(s).
	 */
	private void trackMediaStartUrls() {
		// Runs on every resumeVideo call, so each overlay load fires the start URLs again.
		ArrayList<String> mediaStartUrls = ad.getMediaStartUrls();
		AppLog.d("",
				AppExceptionHandler.i("") + mediaStartUrls.toString());
		if (mediaStartUrls != null && mediaStartUrls.size() > 0) {
			for (int i = 0; i < mediaStartUrls.size(); i++) {
				try {
					trackUrl(mediaStartUrls.get(i));
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Cleans up all the view related stuff only.
	 */
	void releaseViews() {
		// The layouts are emptied on the calling thread; web view destruction and stopping
		// playback are posted to the UI thread. The fields are nulled there, which is why later
		// callers such as the polling runnable and setMuted check for null.
		try {
			if (contentLayout != null) {
				contentLayout.removeAllViews();
			}
			if (rootLayout != null) {
				rootLayout.removeAllViews();
			}
		} catch (Exception e) {
			AppLog.e("",
					AppExceptionHandler.i("") + e.getMessage());
		}
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (endingWebView != null) {
						endingWebView.destroy();
						endingWebView = null;
					}
					if (backgroundWebView != null) {
						backgroundWebView.destroy();
						backgroundWebView = null;
					}
					if (overlayWebView != null) {
						overlayWebView.destroy();
						overlayWebView = null;
					}
					if (videoView != null) {
						videoView.stopPlayback();
						videoView = null;
					}
				}
			});
		} catch (Exception e) {
			AppLog.e("", ATNativeAdCollection.i("") + e.getMessage());
		}
	}

	/**
	 * Performs a cleanup of all views and removes the ad from memory.
	 */
	public void destroyAd() {
		// Order of steps: release views, delete this ad's cache files and invalid videos, tell the
		// loader listener the module is no longer displayed, finish the activity only if launched,
		// and report onClosed only if a load was ever reported.
		releaseViews();

		deleteModuleLocalCache();
		AppModuleCache.deleteInvalidVideos();
		if (loaderListener != null) {
			loaderListener.onModuleDisplayed(false);
		}

		// Close Activity
		if (activity != null && activityLaunched) {
			activity.callFinish();
		}

		if (loaded == true) {
			onClosed(listener, placementId);
		}
	}

	@Override
	public void destroyAd(WebView view) {
		AppLog.i("", ATNativeAdCollection.i(""));
		destroyAd();
	}

	@Override
	public void hideElements(WebView view) {
		// Hides the given view and the whole content layout, which takes the overlay and the
		// ending view with it.
		if (view != null) {
			view.setVisibility(View.GONE);
		}
		contentLayout.setVisibility(View.GONE);
	}

	@Override
	public void showElements(WebView view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
		contentLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void setLoading(WebView view, boolean loading) {
		
	}

	/*
	 * Builds the video views and adds them to the given Activity.
	 */
	@SuppressWarnings("deprecation")
	public boolean displayModuleInCurrentActivity(Activity activity) {

		// The result is always true. The activity passed in must be an AppModuleActivity because
		// of the cast, and a null argument keeps whatever activity was set before.
		boolean retVal = true;
		
		if(activity != null) {
			this.activity = (AppModuleActivity) activity;
		}
		
		// The Handler binds to the looper of the calling thread, so this must run on a thread that
		// has one, normally the UI thread.
		handler = new Handler();

		rootLayout = new RelativeLayout(this.activity);
		contentLayout = new RelativeLayout(this.activity);
		rootLayout.setBackgroundColor(Color.BLACK);
		// Mask alpha is a fraction scaled to 0 to 255 and truncated: 0.6 gives 153.
		int alpha = (int) (255 * ad.getMaskAlpha());
		rootLayout.getBackground().setAlpha(alpha);

		showBackground();
		// Both branches create the video view. With autoplay the overlay is shown and playback
		// starts when it loads; without it the starting HTML (or the fallback) covers the video in
		// the ending view.
		if (ad.isAutoPlay()) {
			setupVideo();
			showOverlay();
			setOverlayHidden(false);
		} else {
			setupVideo();
			startingShown = showEnding(false);
		}

		// Added last, so the content layout sits above the background and video in the drawing
		// order; updateLayout needs it to be a child of rootLayout already.
		rootLayout.addView(contentLayout);
		updateLayout(this.activity.getResources().getConfiguration().orientation);
		RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		rootLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		this.activity.addContentView(rootLayout, rootLayoutParams);

		return retVal;
	}

	
	/**
	 * Notify that the video has been displayed and display the activity
	 * @param context
	 */
	boolean notifyDisplayedAndShow(Context context) {
		// The loader listener hears about display before the activity is started.
		loaderListener.onModuleDisplayed(true);
		return launchActivity(context);
	}

	void loadHtml(WebView webView, String html) {
		// The base URL is built around the cache root and placement id, so relative references in
		// the HTML resolve against files under that cache location.
		webView.loadDataWithBaseURL(AppExceptionHandler.i("")
				+ AppModuleCache.getCacheRoot() + ATNativeAdCollection.i("") + placementId
				+ AppExceptionHandler.i(""), html, ATNativeAdCollection.i(""),
				AppExceptionHandler.i(""), null);
	}

	@Override
	public boolean deleteModuleLocalCache() {
		boolean retVal = false;
		try {
			// Any failure is swallowed and reported as false.
			retVal = AppModuleCache.deleteFilesByTimeStampOfAdFile(AppModuleCache.getFileName(placementId, ad, ""));
		} catch (Exception e) {
		}
		return retVal;
	}


	/**
	 * Checks whether the video of the given placement and timestamp is being
	 * downloaded.
	 */
	public static boolean isVideoDownloading(String placementId,
			String timestamp) {
		// Linear scan over the shared map for the exact key of one placement and timestamp.
		boolean retVal = false;
		for (Map.Entry<String, AppAd> entry : downloadingAds.entrySet()) {
			if (entry.getKey().equals(placementId + ATNativeAdCollection.i("") + timestamp)) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	/*
	 * Shows the ad to the user.
	 */
	boolean showAd(Context context) {
		// displayAd, showAd and notifyDisplayedAndShow form a chain ending in launchActivity; the
		// inner results are dropped and true is returned.
		notifyDisplayedAndShow(context);
		return true;
	}

	/*
	 * Displays the ad.
	 */
	boolean displayAd(Context context) {
		showAd(context);
		return true;
	}

	/**
	 * Downloads the ad's video to the local device in the background.
	 */
	public static boolean loadVideoFile(final AppAd ad, final String placementId,
			final AppModuleLoader loader, final boolean cacheOnly,
			final boolean silent) {
		// The callback first removes the in-flight entry. A null file means failure and is only
		// logged; on success the local path is stored on the ad and the ad is saved to its cache
		// file. In both cases the loader, when given, is told the module completed.
		AppMediaDownloader.AppMediaDownloaderListener downloadListener = new AppMediaDownloader.AppMediaDownloaderListener() {
			@Override
			public final void onCompleted(String file) {
				AppAd tempAd = AppVideoModuleController.downloadingAds
						.get(placementId + ATNativeAdViewAttributes.i("")
								+ ad.getTimeStamp());
				if (tempAd != null) {
					AppVideoModuleController.downloadingAds
							.remove(placementId + ATNativeAdOptions.i("")
									+ ad.getTimeStamp());
				}
				if (file == null) {
					AppLog.e("",
							ATNativeAdViewAttributes.i(""));
					if(loader != null) {
						loader.onModuleCompleted("", cacheOnly, silent);
					}
				} else {
					ad.setMediaLocalPath(file);
					AppModuleCache.saveAd(AppModuleCache.getFileName(
							placementId, ad, ""), ad);

					if(loader != null) {
						loader.onModuleCompleted("", cacheOnly, silent);
					}
				}
			}
		};

		boolean retVal = false;
		// A timestamp of zero starts no download, adds no map entry, and the callback never runs.
		if (ad.getTimeStamp() != 0) {
			// The download target directory and file name both come from the ad's cache file name.
			File adFile = AppModuleCache.getFileName(placementId, ad, "");
			AppMediaDownloader.getInstance().downloadFileInBackground(
					ad.getMediaUrl(), adFile.getParent(), adFile.getName(),
					downloadListener);
			AppVideoModuleController.downloadingAds.put(placementId
					+ AppExceptionHandler.i("") + ad.getTimeStamp(), ad);
		}
		return retVal;
	}

	/**
	 * Shows the overlay video controls
	 */
	@SuppressWarnings("deprecation")
	boolean showOverlay() {
		// Returns false and builds nothing when the overlay HTML is null or empty. An existing
		// view is reused; detaching it from any parent first is needed because adding a view that
		// already has a parent throws IllegalStateException.
		boolean retVal = false;
		String html = ad.getOverlayHtml();
		if (html != null) {
			if (html.length() != 0) {
				retVal = true;
				if (overlayWebView == null) {
					overlayWebView = new AppWebView(activity, this);
					overlayWebView.setVisibilityControl(false);
					overlayWebView.setBackgroundColor(Color.TRANSPARENT);
				}
				ViewGroup viewParent = (ViewGroup) overlayWebView.getParent();
				if (viewParent != null) {
					viewParent.removeView(overlayWebView);
				}
				// Center Overlay
				RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				contentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				contentLayout.addView(overlayWebView, contentLayoutParams);
				overlayWebView.setLoadingURL(null);
				loadHtml(overlayWebView, html);
				setOverlayHidden(false);
			}
		}

		return retVal;
	}

	/**
	 * Sets up for video playback.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	void setupVideo() {
		// A new video view is created on every call. The error callback stores the player, so
		// setMuted can still reach it, and sets mediaError; returning false reports the error as
		// not handled.
		videoView = new AppVideoView(activity, ad);
		videoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				AppLog.w("",
						AppJSInterface.decode("") + what + ATViewWatcher.i("") + extra);
				videoView.setMediaPlayer(mp);
				mediaError = true;
				return false;
			}
		});
		videoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				AppLog.d("", AppWakeLock.i(""));
				// Storing the player lets setMuted change the volume later; the skip countdown
				// deferred by controlMedia is sent here.
				videoView.setMediaPlayer(mediaPlayer);
				mediaError = false;
				prepared = true;
				if (skipRequested && !skipShown) {
					skipShown = true;
					int skipAllowTime = ad.getAllowSkip();
					int duration = videoView.getDuration() / 1000;
					sendSkipCountdown(skipAllowTime, duration);
				}
				
				// Set the initial values for what we are supposed to show programmatically
				int remainingSeconds = (videoView.getDuration() - videoView
						.getLastPausedPosition()) / 1000;
				updateRemainingTime(remainingSeconds);
				int skipSeconds = ((videoView.getSkipAllowTime() * 1000) - videoView
						.getLastPausedPosition()) / 1000;
				if (skipSeconds >= 0) {
					updateSkipTime(skipSeconds);
				}

				// Polls progress on the view's message queue every 500 ms until all three
				// quartiles are tracked, and stops early once releaseViews has nulled the view.
				// Example: position 5100 of 20000 ms gives 0.255, which fires the 25 percent URLs
				// once.
				videoView.post(new Runnable() {
					@Override
					public void run() {
						if (videoView != null) {
							float position = (float) videoView
									.getCurrentPosition()
									/ videoView.getDuration();

							// Sets rewardNotified once the playback percentage reaches the
							// configured percent, but only when the reward notifier is enabled
							// (value 1) and the percent is not -1; at 80, position 0.8 triggers
							// it.
							if (!rewardNotified
									&& ad.getAllowRewardNotifier() == 1
									&& ad.getRewardNotifierPercent() != -1
									&& (position * 100) >= ad
											.getRewardNotifierPercent()) {
								rewardNotified = true;
							}

							if (!progress25Tracked && position >= 0.25) {
								AppLog.i("",
										AppWakeLock.i(""));
								progress25Tracked = true;
								ArrayList<String> mediaProgress25Urls = ad
										.getMediaProgress25Urls();
								if (mediaProgress25Urls != null
										&& mediaProgress25Urls.size() > 0) {
									for (int i = 0; i < mediaProgress25Urls
											.size(); i++) {
										try {
											String url = mediaProgress25Urls
													.get(i);
											AppLog.i(
													"",
													AppAd.decodeString("") + url);
											trackUrl(url);
										} catch (Exception e) {
											AppLog.e(
													"",
													AppWakeLock.i("")
															+ e.getMessage());
										}
									}
								} else {
									AppLog.i(
											"",
											AppAd.decodeString(""));
								}
							}
							if (!progress50Tracked && position >= 0.5) {
								AppLog.i("",
										AppWakeLock.i(""));
								progress50Tracked = true;
								ArrayList<String> mediaProgress50Urls = ad
										.getMediaProgress50Urls();
								if (mediaProgress50Urls != null
										&& mediaProgress50Urls.size() > 0) {
									for (int i = 0; i < mediaProgress50Urls
											.size(); i++) {
										try {
											String url = mediaProgress50Urls
													.get(i);
											AppLog.i(
													"",
													AppAd.decodeString("") + url);
											trackUrl(url);
										} catch (Exception e) {
											AppLog.e(
													"",
													AppWakeLock.i("")
															+ e.getMessage());
										}
									}
								} else {
									AppLog.i("",
											AppAd.decodeString(""));
								}
							}
							if (!progress75Tracked && position >= 0.75) {
								AppLog.i("",
										AppWakeLock.i(""));
								progress75Tracked = true;
								ArrayList<String> mediaProgress75Urls = ad
										.getMediaProgress75Urls();
								if (mediaProgress75Urls != null
										&& mediaProgress75Urls.size() > 0) {
									for (int i = 0; i < mediaProgress75Urls
											.size(); i++) {
										try {
											String url = mediaProgress75Urls
													.get(i);
											AppLog.i(
													"",
													AppAd.decodeString("") + url);
											trackUrl(url);
										} catch (Exception e) {
										}
									}
								}
							}

							if (!(progress25Tracked && progress50Tracked && progress75Tracked)) {
								videoView.postDelayed(this, 500);
							}
						}
					}
				});
			}
		});
		// setOnInfoListener on the video view exists only from API 17, so older devices skip this
		// logging.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			videoView.setOnInfoListener(new OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					AppLog.w("",
							ATTriple.decodeString("") + what + ATNativeAdView.i("") + extra);
					return false;
				}
			});
		}
		videoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				AppLog.d("", AppExceptionHandler.i(""));
				// Natural completion marks the field skipped yet finishes as not skipped, so the
				// end URLs fire.
				skipped = true;
				onVideoFinished(false);
			}
		});
		RelativeLayout.LayoutParams videoParams;
		
		videoParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Keeping the aspect ratio centers the view; otherwise it is pinned to all four parent
		// edges to cover the layout.
		if (ad.isKeepAspectRatio()) {
			// Center video if we are keeping the aspect ratio.
			videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else {
			videoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); 
	        videoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP); 
	        videoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT); 
	        videoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}

		rootLayout.addView(videoView, videoParams);
		// The path is set only after every listener is registered, so the preparation callbacks
		// reach them.
		videoView.setVideoPath(ad.getMediaLocalPath());

	}

	/**
	 * Replays the video.
	 */
	boolean replay() {
		// Shows video and overlay, restarts from 0 and resets the skip state so a new request
		// waits for onPrepared again. It also clears the quartile flags and reloads the overlay
		// HTML, then fires the replay URLs.
		boolean retVal = true;
		setVideoHidden(false);
		videoView.seekTo(0);
		videoView.start();
		skipRequested = false;
		prepared = false;
		skipShown = false;
		
		if (overlayWebView != null) {
			String html = ad.getOverlayHtml();
			if (html != null && html.length() > 0) {
				overlayWebView.setLoadingURL(null);
				loadHtml(overlayWebView, html);
			}
		}
		videoPlaying = true;
		endingShown = false;
		progress25Tracked = false;
		progress50Tracked = false;
		progress75Tracked = false;

		ArrayList<String> mediaReplayUrls = ad.getMediaReplayUrls();
		AppLog.d("",
				AppExceptionHandler.i("") + mediaReplayUrls.toString());
		if (mediaReplayUrls != null && mediaReplayUrls.size() > 0) {
			for (int i = 0; i < mediaReplayUrls.size(); i++) {
				AppLog.d("",
						ATNativeAdCollection.i("") + mediaReplayUrls.get(i));
				trackUrl(mediaReplayUrls.get(i));
			}
		}

		return retVal;
	}

	/**
	 * Sets the muted state of the video.
	 * 
	 * @param mute
	 *            Whether to set the ads volume to muted (or not)
	 */
	boolean setMuted(boolean mute) {
		// Works only once onPrepared or onError has stored a player; the volume is set to 0 or 1
		// on both channels. The tracking URLs fire even if setVolume threw, and the result is true
		// whenever a player existed.
		boolean retVal = false;
		if (videoView != null) {
			MediaPlayer mediaPlayer = videoView.getMediaPlayer();
			if (mediaPlayer != null) {
				float volume = (mute) ? 0.0f : 1.0f;
				try {
					mediaPlayer.setVolume(volume, volume);
				} catch (Exception e) {
					e.printStackTrace();
					AppLog.printStackTrace("", e);
				}
				if (mute) {
					ArrayList<String> mediaMuteUrls = ad.getMediaMuteUrls();
					AppLog.d("",
							ATNativeAdCollection.i("") + mediaMuteUrls.toString());
					if (mediaMuteUrls != null && mediaMuteUrls.size() > 0) {
						for (int i = 0; i < mediaMuteUrls.size(); i++) {
							trackUrl(mediaMuteUrls.get(i));
						}
					}
				} else {
					ArrayList<String> mediaUnmuteUrls = ad
							.getMediaUnmuteUrls();
					AppLog.d("",
							AppExceptionHandler.i("") + mediaUnmuteUrls.toString());
					if (mediaUnmuteUrls != null && mediaUnmuteUrls.size() > 0) {
						for (int i = 0; i < mediaUnmuteUrls.size(); i++) {
							trackUrl(mediaUnmuteUrls.get(i));
						}
					}
				}
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Updates layout when device orientation changes.
	 * 
	 * @param deviceOrientation
	 *            Current device orientation
	 */
	public void updateLayout(int deviceOrientation) {
		// Centers a box of the ad's size on the screen using top and left margins, swapping the
		// dimensions when the ad shape disagrees with the orientation. Example: a 320x480 ad on a
		// 1080x1920 portrait screen gets margins 380 and 720, while a 1920x1080 ad there is
		// rotated to 1080x1920 with zero margins. A square ad is never rotated, and any exception
		// is only logged.
		try {
			int[] screenParam = AppDeviceParamaters
					.getScreenWidthHeight(activity);
			int screenWidth = screenParam[0];
			int screenHeight = screenParam[1];

			boolean rotateContent = false;
			if (deviceOrientation == Configuration.ORIENTATION_PORTRAIT
					&& width > height) {
				rotateContent = true;
			} else if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE
					&& width < height) {
				rotateContent = true;
			}

			if (rotateContent) {
				MarginLayoutParams params = new MarginLayoutParams(height,
						width);
				params.setMargins((screenWidth - height) / 2,
						(screenHeight - width) / 2, 0, 0);

				RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
						params);
				// The new size is applied only after displayModuleInCurrentActivity has attached
				// the content layout to the root layout.
				if (contentLayout.getParent() == rootLayout) {
					rootLayout.updateViewLayout(contentLayout,
							contentLayoutParams);
				}
			} else {
				MarginLayoutParams params = new MarginLayoutParams(width,
						height);
				params.setMargins((screenWidth - width) / 2,
						(screenHeight - height) / 2, 0, 0);

				RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
						params);
				if (contentLayout.getParent() == rootLayout) {
					rootLayout.updateViewLayout(contentLayout,
							contentLayoutParams);
				}
			}

			// Track activation of full screen mode.
			if (videoPlaying) {
				// While playing, portrait counts as leaving fullscreen and any other orientation
				// as entering it.
				if (deviceOrientation == Configuration.ORIENTATION_PORTRAIT) {

					ArrayList<String> mediaExitFullscreenUrls = ad
							.getMediaExitFullscreenUrls();
					AppLog.d("",
							AppExceptionHandler.i("")
									+ mediaExitFullscreenUrls.toString());
					if (mediaExitFullscreenUrls != null
							&& mediaExitFullscreenUrls.size() > 0) {
						for (int i = 0; i < mediaExitFullscreenUrls.size(); i++) {
							AppLog.d("",
									ATNativeAdCollection.i("")
											+ mediaExitFullscreenUrls.get(i));
							trackUrl(mediaExitFullscreenUrls.get(i));
						}
					}
				} else {
					ArrayList<String> mediaFullscreenUrls = ad
							.getMediaFullscreenUrls();
					AppLog.d(
							"",
							AppExceptionHandler.i("")
									+ mediaFullscreenUrls.toString());
					if (mediaFullscreenUrls != null
							&& mediaFullscreenUrls.size() > 0) {
						for (int i = 0; i < mediaFullscreenUrls.size(); i++) {
							AppLog.d("",
									ATNativeAdCollection.i("")
											+ mediaFullscreenUrls.get(i));
							trackUrl(mediaFullscreenUrls.get(i));
						}
					}
				}
			}
		} catch (Exception e) {
			AppLog.printStackTrace("", e);
		}
	}

	/**
	 * Resumes playback of the video.
	 */
	boolean resumeVideo() {
		// Fires the start URLs and starts playback on every call, then shows the time left from
		// the last paused position: 30000 ms with 10000 paused gives 20. stopVideo zeroes that
		// position, so after a stop the full duration is shown.
		boolean retVal = false;
		trackMediaStartUrls();
		videoView.start();
		videoPlaying = true;
		endingShown = false;
		retVal = true;
		int remainingSeconds = (videoView.getDuration() - videoView
				.getLastPausedPosition()) / 1000;
		updateRemainingTime(remainingSeconds);
		int remainingForSkip = ((videoView.getSkipAllowTime() * 1000) - videoView
				.getLastPausedPosition()) / 1000;
		if (remainingForSkip >= 0) {
			updateSkipTime(remainingForSkip);
		}
		return retVal;
	}

	@SuppressWarnings("deprecation")
	boolean showBackground() {
		boolean retVal = false;
		String html = ad.getBackgroundHtml();
		if (html != null) {
			if (html.length() != 0) {
				retVal = true;
				if (backgroundWebView == null) {
					backgroundWebView = new AppWebView(activity, this);
					backgroundWebView.setVisibilityControl(false);
				}
				ViewGroup viewParent = (ViewGroup) backgroundWebView.getParent();
				if (viewParent != null) {
					viewParent.removeView(backgroundWebView);
				}
				// Center background
				RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				contentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				rootLayout.addView(backgroundWebView, contentLayoutParams);
				backgroundWebView.setLoadingURL(null);
				loadHtml(backgroundWebView, html);
			}
		}
		return retVal;
	}

	/**
	 * Toggles whether the video is hidden or not.
	 * 
	 * @param hidden
	 *            Whether the video should be hidden
	 */
	void setVideoHidden(boolean hidden) {
		// The overlay follows the video's visibility.
		int visibility = (hidden) ? View.GONE : View.VISIBLE;
		videoView.setVisibility(visibility);
		setOverlayHidden(hidden);
	}

	/**
	 * Shows the ending, or the starting HTML when the ending is not requested.
	 * 
	 * @param end
	 *            Whether to show the ending or not
	 */
	@SuppressWarnings("deprecation")
	boolean showEnding(boolean end) {
		// Always discards the current ending view first, removing it from the layout. With end
		// set, missing ending HTML returns false with no view left, which onVideoFinished reads as
		// "no ending". Without end, the starting HTML is used, or else fallback HTML is formatted
		// from the ad size; it is still shown, but the result is false.
		boolean retVal = false;
		AppLog.d("",
				AppExceptionHandler.i("") + end);
		if (endingWebView != null) {
			contentLayout.removeView(endingWebView);
			endingWebView = null;
		}

		String html = null;

		if (end) {
			html = ad.getEndingHtml();
			if (html != null && !"".equals(html)) {
				retVal = true;
			} else {
				return retVal;
			}
		} else {
 
			html = ad.getStartingHtml();
			if (html != null && !"".equals(html)) {
				retVal = true;
			} else {
				// Formatted with height first, then width.
				html = String
						.format(ATNativeAdCollection.i(""),
								height, width);
				retVal = false;
			}
		}

		if (html != null) {
			AppLog.d("",
					AppExceptionHandler.i(""));
			if (endingWebView == null) {
				endingWebView = new AppWebView(activity, this);
				endingWebView.setBackgroundColor(Color.TRANSPARENT);
				endingWebView.setVisibilityControl(false);
				endingWebView.setOpenNative(ad.isOpenNative());
				// Center Ending
				RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				contentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				ViewGroup viewParent = (ViewGroup) endingWebView.getParent();
				if (viewParent != null) {
					viewParent.removeView(endingWebView);
				}
				contentLayout.addView(endingWebView, contentLayoutParams);
				endingWebView.requestFocus();
			}
			setEndingHidden(false);
			// The close button is placed according to the ad's close position, relative to the
			// ending view in the content layout.
			int closePosition = ad.getClosePosition();
			positionCloseButton(closePosition, endingWebView, contentLayout);
			endingWebView.setLoadingURL(null);
			loadHtml(endingWebView, html);

			// Only a real ending sets endingShown and clears the overlay page; the starting HTML
			// does neither.
			if (end) {
				endingShown = true;
				AppLog.d("",
						ATNativeAdCollection.i(""));
				if (overlayWebView != null) {
					overlayWebView.clearView();
				}
			}
		}

		return retVal;
	}

	/**
	 * Updates the text which shows the time remaining for video playback.
	 * 
	 * @param seconds
	 *            The remaining time in seconds
	 */
	void updateRemainingTime(int seconds) {
		// Does nothing before the overlay exists; otherwise the seconds are passed to the overlay
		// page through a URL load.
		if (overlayWebView != null) {
			overlayWebView
					.loadUrl(ATNativeAdCollection.i("") + seconds + AppExceptionHandler.i(""));
		}
	}

	/**
	 * Sets whether the overlay controls are displayed over the video.
	 * 
	 * @param hidden
	 *            Whether the overlay should be hidden
	 */
	void setOverlayHidden(boolean hidden) {
		ATNativeAdCollection.i("");
		new StringBuilder().insert(0, AppExceptionHandler.i("")).append(hidden);
		int visibility = (hidden) ? View.GONE : View.VISIBLE;
		if (overlayWebView != null) {
			overlayWebView.setVisibility(visibility);
		}
	}

	/**
	 * Launches the Activity used to display the interstitial video.
	 */
	boolean launchActivity(Context context) {
		AppModuleLauncher.startActivity(context, this, ad);
		// Lets destroyAd know that it owns the activity and must finish it.
		activityLaunched = true;
		return true;
	}

	/**
	 * Sets whether the ending view is displayed over the video playback.
	 * 
	 * @param hidden
	 *            Whether the ending view should be hidden
	 */
	void setEndingHidden(boolean hidden) {
		int visibility = (hidden) ? View.GONE : View.VISIBLE;
		// Requires endingWebView to exist; with no ending view this throws a NullPointerException.
		endingWebView.setVisibility(visibility);
	}

	/**
	 * Sends skip countdown information to javascript.
	 * 
	 * @param left
	 *            Amount of time left before skipping is allowed
	 * @param duration
	 *            Total length of the video being played in seconds
	 * @return Whether the information was send to javascript
	 */
	boolean sendSkipCountdown(int left, int duration) {
		// Both values must be zero or more; otherwise the pair is only logged and false returned.
		// Unlike updateSkipTime this requires the overlay view to exist. Example: left 5 and
		// duration 29 are sent together in one URL load.
		boolean retVal = false;
		if (left >= 0 && duration >= 0) {
			String url = AppExceptionHandler.i("") + left + ATNativeAdCollection.i("") + duration
					+ AppExceptionHandler.i("");
			retVal = true;
			overlayWebView.loadUrl(url);
		} else {
			AppLog.e(
					"",
					AppExceptionHandler.i("")
							+ left + ATNativeAdCollection.i("") + duration);
		}
		return retVal;
	}

	/**
	 * Updates skip html
	 **/
	void updateSkipTime(int skipTime) {
		// Skipped when there is no overlay; callers only pass values of zero or more.
		if (overlayWebView != null) {
			overlayWebView
					.loadUrl(ATNativeAdCollection.i("") + skipTime + AppExceptionHandler.i(""));
		}
	}

	/**
	 * Handles the end of playback, either skipped or watched to the end.
	 * 
	 * @param skipped
	 *            Whether the video was skipped
	 */
	void onVideoFinished(boolean skipped) {
		// Stops and hides the video. Offline, an internet dialog is shown and the module closes
		// without any tracking. Online, the ending is shown if it exists; otherwise the click is
		// reported, and the ad is either destroyed (no marketplace id) or the marketplace is
		// opened and the click tracked. The skip or end URLs fire afterwards in either case.
		stopVideo(true);

		if (!AppTracker.isInternetAvailable(activity.getApplicationContext())) {
			AppWebView.showInternetDialog(activity.getApplicationContext());
			destroyModule();
		} else {

			if (!showEnding(true)) {
				try {
					onClicked(listener, placementId, null);

					if (ad.getMarketplaceAppId() == null
							|| "".equals(ad.getMarketplaceAppId())) {
						destroyAd();
					} else {
						String appId = ad.getMarketplaceAppId();
						try {
							Intent intent = new Intent(
									AppExceptionHandler.i(""),
									Uri.parse(ATNativeAdCollection.i("") + appId));
							activity.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// If no activity handles the first intent, a second one with a
							// differently built URI is tried; a failure there is caught by the
							// outer handler and logged.
							Intent intent = new Intent(
									AppExceptionHandler.i(""),
									Uri.parse(ATNativeAdCollection.i("") + appId));
							activity.startActivity(intent);
						}

						trackClick();
					}
				} catch (Exception e) {
					AppLog.printStackTrace("", e);
				}
			}

			// This is the parameter, not the field; the field is set only when skip URLs exist.
			if (skipped) {
				ArrayList<String> mediaSkipUrls = ad.getMediaSkipUrls();
				if (mediaSkipUrls != null && mediaSkipUrls.size() > 0) {
					this.skipped = true;
					for (int i = 0; i < mediaSkipUrls.size(); i++) {
						try {
							String url = mediaSkipUrls.get(i);
							AppLog.i("",
									AppExceptionHandler.i("") + url);
							trackUrl(url);
						} catch (Exception e) {
						}
					}
				}
			} else {
				ArrayList<String> mediaEndUrls = ad.getMediaEndUrls();
				if (mediaEndUrls != null && mediaEndUrls.size() > 0) {
					endTracked = true;
					for (int i = 0; i < mediaEndUrls.size(); i++) {
						try {
							String url = mediaEndUrls.get(i);
							AppLog.i("",
									ATNativeAdCollection.i("") + url);
							trackUrl(url);
						} catch (Exception e) {
						}
					}
				}
			}

			// Reward at 100 percent is granted only on the first finish, when the video was not
			// skipped and the poller has not already set it.
			if (!endTriggered && ad.getAllowRewardNotifier() == 1
					&& ad.getRewardNotifierPercent() == 100 && !rewardNotified
					&& !skipped) {
				rewardNotified = true;
			}

			endTriggered = true;
		}

	}

	/**
	 * Shows the invitation ad HTML.
	 * 
	 * @return Whether there was HTML to show
	 */
	@SuppressWarnings("deprecation")
	boolean showInvitation() {
		// Like showEnding(true), but with the invitation HTML and without native opening or
		// close-button placement; returns false and leaves no ending view when the HTML is empty.
		boolean retVal = false;
		if (endingWebView != null) {
			contentLayout.removeView(endingWebView);
			endingWebView = null;
		}

		String html = ad.getInvitationHtml();
		if (html != null && !"".equals(html)) {
			retVal = true;
			if (endingWebView == null) {
				endingWebView = new AppWebView(activity, this);
				endingWebView.setBackgroundColor(Color.TRANSPARENT);
				endingWebView.setVisibilityControl(false);
				// Center Ending
				RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				contentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				ViewGroup viewParent = (ViewGroup) endingWebView.getParent();
				if (viewParent != null) {
					viewParent.removeView(endingWebView);
				}
				contentLayout.addView(endingWebView, contentLayoutParams);
				endingWebView.requestFocus();
			}
			setEndingHidden(false);
			endingWebView.setLoadingURL(null);
			loadHtml(endingWebView, html);
			endingShown = true;
			if (overlayWebView != null) {
				overlayWebView.clearView();
			}
		}
		return retVal;
	}

	/**
	 * Stops video playback.
	 * 
	 * @param hide
	 *            Whether the video view should be hidden
	 */
	void stopVideo(boolean hide) {
		// Zeroing the last paused position makes later remaining-time calculations start from the
		// full duration. Requires videoView to exist.
		videoView.setLastPausedPosition(0);

		// Hide the video view
		if (hide) {
			setVideoHidden(true);
		}
		videoView.stopPlayback();
		videoPlaying = false;
	}

	/**
	 * Tracks an invitation ad link click and checks whether to show the ending
	 * invitation ad
	 **/
	void acceptInvitation() {
		// Follows the same offline handling as onVideoFinished. When there is no invitation HTML
		// the click is reported and the ad destroyed, yet the accept-invitation URLs still fire
		// afterwards.
		AppLog.d("", ATNativeAdCollection.i(""));
		stopVideo(true);
		if (!AppTracker.isInternetAvailable(activity.getApplicationContext())) {
			AppWebView.showInternetDialog(activity.getApplicationContext());
			destroyModule();
		} else {
			if (!showInvitation()) {
				try {
					onClicked(listener, placementId, null);
					destroyAd();
				} catch (Exception e) {
					AppLog.printStackTrace("", e);
				}
			}

			ArrayList<String> mediaAcceptInvitationUrls = ad
					.getMediaAcceptInvitationUrls();
			AppLog.d("",
					AppExceptionHandler.i("")
							+ mediaAcceptInvitationUrls.toString());
			if (mediaAcceptInvitationUrls != null
					&& mediaAcceptInvitationUrls.size() > 0) {
				skipped = true;
				for (int i = 0; i < mediaAcceptInvitationUrls.size(); i++) {
					try {
						String url = mediaAcceptInvitationUrls.get(i);
						AppLog.i(
								"",
								ATNativeAdCollection.i("") + url);
						trackUrl(url);
					} catch (Exception e) {
					}
				}
			}

		}
	}

	@Override
	public void loadingModule(Context context, String placementId, AppAd ad) {
		// Resets the per-ad flags before anything else, so a reused controller starts clean.
		// placementId is a static field of AppModuleControllerBase, so setting it is seen by every
		// controller.
		started = false;
		loaded = false;
		ready = false;
		AppModuleControllerBase.placementId = placementId;
		videoPlaying = false;
		paused = false;
		activityLaunched = false;
		interstitialShown = false;
		skipped = false;
		endTracked = false;
		endTriggered = false;
		progress25Tracked = false;
		progress50Tracked = false;
		progress75Tracked = false;
		rewardNotified = false;
		endingShown = false;

		if (destroyed) {
			AppLog.d(
					"",
							ATNativeAdCollection.i(""));
		}

		// The ad is stored before the null check, so an invalid call still replaces the previous
		// ad before returning.
		this.ad = ad;
		
		if(context == null || placementId == null || ad == null) {
			AppLog.e("", AppExceptionHandler.i(""));
			return;
		}
		
		// Copied before display, because updateLayout and the fallback starting HTML read these
		// fields.
		height = this.ad.getHeight();
		width = this.ad.getWidth();

		// Show the ad to the user
		displayAd(context);
	}

	boolean cacheAd(String placementId, AppAd ad) {
		// Saves the ad under the same cache file name that loadVideoFile and
		// deleteModuleLocalCache use.
		return AppModuleCache.saveAd(AppModuleCache.getFileName(placementId,
				ad, ""), ad);
	}

	@Override
	public boolean isDisplayOnComplete() {
		return ad.isDisplayOnComplete();
	}

	@Override
	public boolean isModuleLoaded() {
		// Becomes true on the first load reported by any module web view in onAppModuleLoaded.
		return loaded;
	}
}
