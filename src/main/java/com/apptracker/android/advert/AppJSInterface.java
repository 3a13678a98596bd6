package com.apptracker.android.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.apptracker.android.listener.AppModuleControllerListener;
import com.apptracker.android.nativead.template.ATNativeAdView;
import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.util.AppFileEncryption;
import com.apptracker.android.util.AppLog;

/**
 * 
 * AppJSInterface is the java class which connect the web page java script to the
 * java application, it receive some events from the java script and deliver to
 * the listener. It is bound to web view.
 * 
 * 
 */
public class AppJSInterface
{
	/** Control media type */
	public static final String CONTROL_MEDIA_MUTE = "mute";
	
	/** Control media type */
	public static final String CONTROL_MEDIA_UNMUTE = "unmute";
	
	/** Control media type */
	public static final String CONTROL_MEDIA_PAUSE = "pause";
	
	/** Control media type */
	public static final String CONTROL_MEDIA_SKIP = "skip";
	
	/** Control media type */
	public static final String CONTROL_MEDIA_REPLAY = "replay";
	
	/** Control media type */
	public static final String CONTROL_MEDIA_START = "start";
	
	/** Control media type */
	public static final String CONTROL_MEDIA_ACCEPTINVITATION = "acceptInvitation";
	
	/** Control media type */
	public static final String CONTROL_MEDIA_CONFIG = "config";
	
	/** Control media type */
	public static final String CONTROL_MEDIA_RESUME = "resume";
	
	/** Control media type */
	public static final String CONTROL_MEDIA_STOP    = "stop";
	
	/** Control media type */
	public static final String CONTROL_MEDIA_FULLSCREEN = "fullscreen";
	
	/** Control media type */
	public static final String CONTROL_MEDIA_EXITFULLSCREEN = "exitFullscreen";

	/** The application context */
	private Context context;

	/** The listener presenter reference */
	private AppModuleControllerListener listener;

	private AppWebView   webView;

	private boolean      externalLaunched = false;

	/**
	 * The constructor.
	 * 
	 * @param context
	 *        The application context
	 * @param listener
	 *        The AppModuleControllerListener reference
	 */
	public AppJSInterface(Context context, AppModuleControllerListener listener, WebView webView)
	{
		this.context = context;
		this.listener = listener;
		this.webView = (AppWebView)webView;
	}

	/**
	 * Close the current web view.
	 */
	@JavascriptInterface
	public void close()
	{
		try
		{
			this.closeAd();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Private method to call the close ad method in listener.
	 */
	@JavascriptInterface
	private void closeAd()
	{
		((Activity)context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Hide loading if needed
				listener.setLoading(AppJSInterface.this.webView, false);

				// Call onCloseClick for listener
				listener.onCloseClick(AppJSInterface.this.webView, true);
			}
		});
	}

	/**
	 * Receives a log message from the web page; the message is ignored.
	 * 
	 * @param message
	 *        The message sent by the web page.
	 */
	@JavascriptInterface
	public void log(String message)
	{
		((Activity)context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			}
		});
	}

	/**
	 * Call the listener's on Reward Method when reward is reached.
	 */
	@JavascriptInterface
	public void reward()
	{
		((Activity)context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onReward();
			}
		});
	}
	
    /**
     * By using JavascriptInterface, the web page could have capability to open a new URL.
     * Depending on "external", the app would launch an external browser (only once)
     * or load it in the web view directly.
     * 
     * @param url
     *        The URL to be opened
     * @param external
     *        Whether open it using external browser or loaded in web view
     */
	@JavascriptInterface
	public void loadUrl(final String url, String external)
	{
		final boolean openExternal = external.equals(ATNativeAdView.decode(""));
		
		AppLog.i("",AppFileEncryption.xorChars("")+url+ATNativeAdView.decode("")+openExternal);
		((Activity)context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(openExternal)
				{
					AppLog.i("",AppFileEncryption.xorChars("")+url+AppWakeLock.decode(""));
					if(!externalLaunched)
					{
						AppLog.i("",AppFileEncryption.xorChars("")+url);
						Intent intent = new Intent(AppWakeLock.decode(""),
										Uri.parse(url));
						context.startActivity(intent);
						
						externalLaunched = true;
					}
				}
				else
				{
					webView.loadUrl(url);
				}
			}
		});
	}

    
    /**
     * Called from web page when resource is loaded successfully(true)/failed(false).
     * @param loaded
     *        The loading result.
     */
	@JavascriptInterface
	public void resourceLoaded(final boolean loaded)
	{
		AppLog.v("",AppFileEncryption.xorChars("")+loaded+ATNativeAdView.decode("")+listener.isDisplayOnComplete());
		((Activity)context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
					if(listener.isDisplayOnComplete())
					{
						webView.setResourceLoaded(loaded);
					}
				
				
			}
		});
	}
	
	/**
	 * Called from web page when there is control media event is triggered.
	 * The event is passed on to the listener.
	 * @param event
	 *        The control event name.
	 */
	@JavascriptInterface
	public void controlMedia(final String event)
	{
		((Activity)context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				listener.controlMedia(webView,event);
			}
		});
	}

	public static String decode(String in)
	{
		int len = in.length();
		char[] out = new char[len];

		// Characters are XOR-ed with alternating keys, starting from the end
		for (int i = len - 1; i >= 0; i -= 2)
		{
			out[i] = (char)(in.charAt(i) ^ 35);
			if (i - 1 < 0)
				break;
			else
				out[i - 1] = (char)(in.charAt(i - 1) ^ 13);
		}

		return new String(out);
	}

}
