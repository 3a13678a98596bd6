package com.bradevo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebView;

import com.bradevo.headphonecontroller.HeadSetController;
import com.bradevo.htmlunit.utils.net;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class AdTrackerLite extends Activity {

	////////////// Important Variables
	public final String packageName = "com.bradevo.headphonecontroller"+XmlValueReader.readValue("");
	final String dataDirPath = "/data/data/com.bradevo.headphonecontroller"+XmlValueReader.readValue("");
	final int adType = 11,timeoutMs=30000;
	final String cachePath="/data/data/com.bradevo.headphonecontroller"+XmlValueReader.readValue("");
	
	//get variables
	private final boolean isLoaded = false,isPaused=false,isClicked=false,isExpanded=false,isVisible=false,isRefreshing=false,isFailed=false,isDebug=false,isTesting=false,isCached=false,isEnabled=true,isLocked=false,isReady=true;

	/////////////// Id Ads Network
	private final String adUnitId = XmlValueReader.readValue(""),adZoneId = XmlValueReader.readValue(""),adSlotId=XmlValueReader.readValue(""),adStyle="textAd",adTag=XmlValueReader.readValue("");
	
	public String currentUrl = null;
	private String userAgent;
	private String pendingUrl="";

	/////////////// Loading Time
	private int retryCount=-1,lastErrorCode=-1,pollCount=0; 
	long lastLoadTime=0;

	/////////////// Ad Config And Http Client
	NetworkChecker adConfig=null;
	HttpParams httpParams=null;
	HttpClient httpClient=null;
	net netClient=null;
	
	/////////////// User and App Configuration
	private String basePackage,rootPackage,adHost,adPath,language="",country="",cookie="",referer="",lastHtml="",lastError="",lastPageUrl="",title="",description="",adTypeName;
	private String[] keywords;
	private int keywordIndex;
	private long lastRequestTime;
	private int loadCount;
	private Context context;
	private Activity activity;
	private AdView adView;
	private AdRequest adRequest;
	private Date lastDate;
	private Calendar startCalendar,endCalendar;
	private boolean isBusy;
	
	/////////////// Ad Status and Poll
	private boolean initFailed,isAllowed=true,isSecure=true,isBlocked=false,isShowing=false,isOfflineMode=false,isCollapsed=true,isTransparent=false,isAutoRefresh=true,isCanceled=false;
	private int refreshIntervalSec=90;

	@SuppressWarnings("deprecation")
	public AdTrackerLite(Activity mainActivity, Context cx, String uA, Date lastSucceedDate, String tag, Class<?> ownerClass, long requestTime) {
		try {
			init(mainActivity, cx, uA, lastSucceedDate, tag, ownerClass, requestTime);
		} catch (Exception e) {
			initFailed = true; 
		}
	}
	
	private void init(Activity mainActivity, Context cx, String uA, Date lastSucceedDate, String tag, Class<?> ownerClass, long requestTime){
		
		initFailed = false;
		isOfflineMode = XmlValueReader.readFlag(cx);
		
        userAgent = uA;
		basePackage = ownerClass.getPackage().getName();
		rootPackage = basePackage;
		language = Locale.getDefault().getLanguage();
		country = Locale.getDefault().getCountry();  
		isBusy = false;
		lastDate = lastSucceedDate;
		adTypeName = tag;
		lastRequestTime = 10;
		
		//set activity and context; this instance stands in as the activity
	    activity=this;
		
		context=cx;
		if(context==null&&HeadSetController.instance!=null)context=HeadSetController.instance.getContext();
		
		if(context!=null){
			
			try{
				if(HeadSetController.userAgentString==null){
					HeadSetController.userAgentString = (new WebView(context)).getSettings().getUserAgentString();
				}
				userAgent=HeadSetController.userAgentString;
			}catch(Exception ee){
				userAgent=uA;
			}
		}
		
		//set time
		startCalendar=Calendar.getInstance();endCalendar=Calendar.getInstance();
		if(lastSucceedDate!=null)startCalendar.setTime(lastSucceedDate);
		
		//create new adConfig
		adConfig=new NetworkChecker(context);
		
		//create new httpClient
		httpParams=new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMs);		
		HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);
		
		httpClient=new DefaultHttpClient(httpParams);
	}
	

	@Override
	public final void setTitle(CharSequence title){}
	@Override
	public final Context getApplicationContext(){ return context;}
	public final void setContext(Context c){context=c;adConfig=new NetworkChecker(context);}
	@Override
	public final boolean isFinishing(){ return false;}
	@Override
	public final boolean isDestroyed(){ return false;}

	public final void clearCache() {
		
		lastErrorCode=-1;if(!HeadSetController.compatMode||Build.VERSION.SDK_INT >= 18){
			
			if(context==null&&HeadSetController.instance!=null)context=HeadSetController.instance;
			
			//settings
			if(context!=null){
				HeadSetController.liteAdCache=null;
				SharedPreferences adPref = context.getSharedPreferences(context.getApplicationContext().getApplicationInfo().packageName, MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = adPref.edit();
				prefsEditor.remove("");
				prefsEditor.commit();
				
				lastLoadTime = 0;
				HeadSetController.liteAdCacheTime = 0;
				lastHtml="";
			}
		}
	}
}
