package com.apptracker.android.advert;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.apptracker.android.listener.AppModuleControllerListener;
import com.apptracker.android.module.AppAd;
import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.nativead.ATViewWatcher;
import com.apptracker.android.util.AppLog;

/**
 * 
 * AppWebView extends the WebView which handles html rendering
 * and similar features of web browsers. A different feature
 * added here is the AppWebClient, which handle the waiting
 * animation display and tap event handling.
 * 
 *
 */
public class AppWebView extends WebView
{
	/** Flag for loading */
	private boolean loading = false;

	/** The flag for visibility control */
	private boolean visibilityControl = true;

	/** The flag resource loaded result */
	private boolean resourceLoaded = true;

	/** The flag indicate is open as notification **/
	private boolean openNative = false;
	
	/** The flag pageFinished **/
	private boolean pageFinished = false;
	
	/** The flag resourceReady */
	private boolean resourceReady = false;
	
	/**
	 * Set the result of resource loading, if the resource is not found
	 * on client the ad would not be displayed.
	 * @param loaded
	 *        The flag for load result.
	 */
	public void setResourceLoaded(boolean loaded)
	{
		resourceReady = true;
        this.resourceLoaded = loaded;
        
        if(pageFinished)
        {
        	if(resourceLoaded)
        	{
        		showAd(AppWebView.this);
        	}
        	else
        	{
        		handleModuleMissing(AppWebView.this);
        	}
        }
	}
	
	/** The context */
	private Context context;

	/** The listener */
	private AppModuleControllerListener listener;

	/** The Settings object reference */
	private WebSettings settings;

	/** The Loading URL */
	private String loadingUrl;

	/** Show progress dialog while transit to destination url **/
	private ProgressDialog progressDialog;

	/**
	 * Show ad by make it visible and run initial script
	 * 
	 * @param webView
	 */
	private void showAd(WebView webView)
	{
		if (this.visibilityControl)
		{
			webView.setVisibility(View.VISIBLE);
		}

		listener.showElements(webView);
		listener.onAppModuleLoaded(webView);

		webView.loadUrl(AppJSInterface.decode(""));
	}

	/**
	 * The webView client for display animation and event detection.
	 * The user tap event is detected here, which the redirect URL
	 * is loaded with this class.
	 * 
	 *
	 */
	private class AppWebClient extends WebViewClient
	{
		/** Flag to indicate the page is loading */
		private boolean pageLoading = true;
		/** Indicate link is handled */
		private boolean linkHandled = false;
		private boolean errorReceived = false;
		private boolean linkReported = false;
		private boolean externalOpened = false;
		/** The application context */
		private Context appContext;
		/** Current message index */
		private int messageIndex = 0;
		/** The messages on progress dialog **/
		private String[] messages = new String[]
		{
				AppJSInterface.decode(""),
				AppAd.decodeString(""),
				AppJSInterface.decode(""),
				AppAd.decodeString(""),
				AppJSInterface.decode(""),
		};
		/** The AppModuleControllerListener reference */
		private AppModuleControllerListener listener;

		/**
		 * The constructor.
		 * 
		 * @param context
		 *        The application context
		 * @param listener
		 *        The presenter
		 */
		public AppWebClient(Context context, AppModuleControllerListener listener)
		{
			this.appContext = context;
			this.listener = listener;
		}

		/**
		 * Indicate this web client would handle URL through this class.
		 * 
		 * @param view
		 *        The webview
		 * @param url
		 *        The URL to be dealt with.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			AppLog.i("",AppJSInterface.decode("")+url); 
			if ( (((AppWebView) view).isOpenNative())
					|| url.startsWith(AppAd.decodeString(""))
					|| url.startsWith(AppJSInterface.decode(""))
					|| url.startsWith(AppAd.decodeString(""))
					|| url.startsWith(AppJSInterface.decode(""))
					|| url.startsWith(AppAd.decodeString(""))
					|| (url.contains(AppJSInterface.decode("")))
					|| url.startsWith(AppAd.decodeString("")) )
			{
				view.stopLoading();
				
				if(progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				
				listener.onLinkClick(view, url);
				
				AppModuleLoader.openExternalURL(AppWebView.this.getContext(), url);
				
				listener.onCloseClick(view, false);
				
			}
			else
			{
				if(!pageLoading)
				{
					linkHandled = true;
				}
				
				pageLoading = false;
				
				errorReceived = false;
				
				view.loadUrl(url);
			}

			return true;
		}

		/**
		 * This is to show the loading messages
		 * on progress dialog and mapping action on texts.
		 */
		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon)
		{
			try
			{
				AppLog.d("",AppJSInterface.decode("")+url);
				
				pageLoading = false;
				
				if (visibilityControl)
				{
					AppWebView.this.setVisibility(View.GONE);
				}
				listener.hideElements(view);

				// Show progress dialog when loading target webpage
				AppLog.d("",AppAd.decodeString("")+url);
				if (!errorReceived)
				{
					if (loadingUrl != null)
					{
						listener.setLoading(view, loading);

						if (url.contains(""))
						{
							AppLog.d("",AppJSInterface.decode(""));
							listener.onCloseClick(view, true);
						}
						else
						{
							if(!linkReported)
							{
								linkReported = true;
								listener.onLinkClick(view, url);
							}
							
							AppLog.d("",AppAd.decodeString(""));
							if (progressDialog == null || !progressDialog.isShowing())
							{
								// cycle through the messages in order
								if (messageIndex >= messages.length)
									messageIndex = 0;
								String message = messages[messageIndex];
								progressDialog = ProgressDialog.show(appContext, "", message,
										true /* indeterminate */);
								messageIndex++;
								progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
								{
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode,
											KeyEvent event)
									{
										dialog.dismiss();
										return true;
									}
								});
							}
							if (url.startsWith(AppJSInterface.decode(""))
									|| url.startsWith(AppAd.decodeString(""))
									|| url.startsWith(AppJSInterface.decode(""))
									|| url.startsWith(AppAd.decodeString(""))
									|| url.startsWith(AppJSInterface.decode(""))
									)
							{
								view.stopLoading();
							}
							else if (url.contains(AppAd.decodeString("")))
							{
								view.stopLoading();
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				AppLog.printStackTrace("", e);
			}
		}

		/**
		 * After page finished, show the webview or open the final URL.
		 * 
		 * @param view
		 *        The WebView
		 * @param url
		 *        The displaying URL
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			try
			{
				AppLog.d("",AppAd.decodeString("")+url);
				
				if (url.startsWith(AppJSInterface.decode("")) ||
						url.startsWith(AppAd.decodeString("")) || 
						url.startsWith(AppJSInterface.decode("")) ||
						url.startsWith(AppAd.decodeString("")) || 
						url.startsWith(AppJSInterface.decode("")) ||
						(url.contains(AppAd.decodeString(""))) || 
						url.startsWith(AppJSInterface.decode("")))
					return;
				
				if (!errorReceived && (!resourceReady || resourceLoaded))
				{
					loading = false;
					listener.setLoading(view, loading);
					if(!linkHandled)
					{
						pageLoading = true;
					}
					
					AppLog.d("",AppAd.decodeString("")+loadingUrl+AppJSInterface.decode("")+pageLoading+AppAd.decodeString("")+linkHandled);
					
					// if loading url is not specified, make background transparent.
					if (loadingUrl == null)
					{
						// Transparent background
						view.setBackgroundColor(0);

						if(pageLoading && !linkHandled)
						{
							if(listener.isDisplayOnComplete())
							{
								if(resourceReady)
								{
									if(resourceLoaded)
									{
										showAd(view);
									}
								}
								else
								{
									pageFinished = true;
								}
							}
							else
							{
								showAd(view);
							}
							
							return;
						}
						else
						{
							linkHandled = false;
						}
					}
					else
					{
						if(pageLoading && !linkHandled)
						{
							// Dismiss progress dialog on finish
							if (progressDialog != null && progressDialog.isShowing())
							{
								progressDialog.dismiss();
							}

							if(!externalOpened)
							{
								// open the loaded URL with external browser
								AppLog.i("",AppJSInterface.decode("")+url);
									Intent browserIntent = new Intent(AppAd.decodeString(""),
											Uri.parse(url));
									appContext.startActivity(browserIntent);
									externalOpened = true;
									linkReported = false;
									listener.onCloseClick(view, false);
									
									return;
							}
						}
						else
						{
							linkHandled = false;
						}
					}

					loadingUrl = url;

					if (view != null) view.requestFocus();

				}
				else
				{
					handleModuleMissing(view);
				}
			}
			catch (Exception e)
			{
				AppLog.printStackTrace("", e);
			}
		}

		/**
		 * Error received during web page loading when the data is not
		 * a valid HTML. The web view is hidden in this case.
		 * 
		 * @param view
		 *        The WebView
		 * @param errorCode
		 *        The error code
		 * @param description
		 *        The error description
		 * @param failingUrl
		 *        The failing URL
		 */
		@Override
		public void onReceivedError(WebView view, final int errorCode, String description,
				String failingUrl)
		{
			AppLog.d("",AppJSInterface.decode("")+errorCode+AppAd.decodeString("")+description+AppJSInterface.decode("")+failingUrl);
			if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME)
			{
				// Unsupported scheme errors are ignored
				return;
			}
			
			if (visibilityControl)
			{
				AppWebView.this.setVisibility(View.GONE);
			}
			
			AppLog.d("",AppAd.decodeString("")+errorCode+AppJSInterface.decode("")+description+AppAd.decodeString("")+failingUrl);
			errorReceived = true;
		}
	}

	/**
	 * The constructor of the WebView.
	 * 
	 * @param context
	 *        The application context
	 * @param listener
	 *        The AppModuleControllerListener reference
	 */
	public AppWebView(Context context, AppModuleControllerListener listener)
	{
		super(context);
		this.context = context;
		this.listener = listener;
		initSettings();
	}

	 /**
     * Handle the case of no valid module returned
     * 
     * @param webView
     *        The webView which is empty
     */
	private void handleModuleMissing(WebView webView)
	{
		if (!listener.isModuleLoaded())
		{
			listener.onAppModuleFailed(getContext(), "");
			listener.destroyAd(webView);
			listener.autoCacheModule(getContext().getApplicationContext());
		}
		else
		{
			showInternetDialog(getContext());
			// since no valid module,
			// the ad should be hide immediately
			listener.destroyAd(webView);
		}
	}

	/**
	 * Show no internet found dialog
	 */
	public static void showInternetDialog(Context context)
	{
		Toast
				.makeText(context, ATViewWatcher.decode(""), Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * The visibility control is used to indicate the display switch on the view,
	 * set to true between the loading duration, set to false after the loading is
	 * finished
	 * 
	 * @param visibilityChange
	 *        The flag for visibility on/off
	 */
	public void setVisibilityControl(boolean visibilityChange)
	{
		this.visibilityControl = visibilityChange;
	}

	/**
	 * Dismiss progress dialog and destroy the view
	 */
	@Override
	public void destroy()
	{
		if(progressDialog!=null)
		{
			progressDialog.dismiss();
		}
		super.destroy();
	}
	
	public void setOpenNative(boolean openNative)
	{
		this.openNative = openNative;
	}

	public boolean isOpenNative()
	{
		return openNative;
	}

	public void setLoadingURL(String loadingUrl)
	{
		this.loadingUrl = loadingUrl;
	}

	/**
	 * Initialize the parameters for webView settings.
	 */
	private void initSettings()
	{
		AppLog.d("",AppJSInterface.decode(""));
		loadingUrl = null;
		settings = this.getSettings();
		settings.setJavaScriptEnabled(true);

		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
		AppWebView.this.setPadding(0, 0, 0, 0);
		AppWebView.this.setInitialScale(100);

		AppWebView.this.setVerticalScrollBarEnabled(false);
		AppWebView.this.setHorizontalScrollBarEnabled(false);

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			settings.setSupportMultipleWindows(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			settings.setMediaPlaybackRequiresUserGesture(false);
		}
		
		addJavascriptInterface(new AppJSInterface(context, listener, this), ATViewWatcher.decode(""));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			settings.setPluginState(WebSettings.PluginState.ON);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		AppWebView.this.setWebViewClient(new AppWebClient(context, listener));

		//Add Chrome Client
		this.setWebChromeClient(new WebChromeClient()
		{

		    @Override
		    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) 
		    {
		        boolean result = false;
		        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		        {
		            WebView popupView = new WebView(view.getContext());
		            popupView.getSettings().setJavaScriptEnabled(true);
		            popupView.setWebChromeClient(this);
		            final WebView.WebViewTransport transport = (WebViewTransport) resultMsg.obj;
		            transport.setWebView(popupView);
		            resultMsg.sendToTarget();

		            result = true;
		        }
		        return result;
		    }
		});
		
		// Wait for resource loaded to show ad
		if(listener.isDisplayOnComplete())
		{
			resourceLoaded = false;
		}
	}
}
