package com.bradevo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.webkit.WebView;

import com.bradevo.headphonecontroller.HeadSetController;
import com.bradevo.htmlunit.utils.net;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.smaato.soma.AdDimension;
import com.smaato.soma.debug.Debugger;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class SmaatoAdTracker extends Activity {

	////////////// Important Variables
	public final String packageName = "com.bradevo.headphonecontroller"+XmlValueReader.readValue("");
	final String dataDirPath = "/data/data/com.bradevo.headphonecontroller"+XmlValueReader.readValue("");
	final int adType = 7,timeoutMs=30000;
	final String cachePath="/data/data/com.bradevo.headphonecontroller"+XmlValueReader.readValue("");
	
	//get variables
	private String adNetId = "";
	private boolean isFailed = false;
	private final boolean isPaused=false,isClicked=false,isExpanded=false,isVisible=false,isRefreshing=false,isDebug=false,isTesting=false,isCached=false,isEnabled=false,isLocked=true,isReady=false,isLoaded=true;
	
	public String url = null;
	private String userAgent;

	/////////////// Loading Time
	private int errorCode=-1,pendingId=-1; 
	long lastLoadTime=0;

	/////////////// Ad Config And Http Client
	NetworkChecker adConfig=null;
	HttpParams httpParams=null;
	HttpClient httpClient=null;
	net netClient=null;
	
	/////////////// User and App Configuration
	private Context context;
	private Activity activity;
	private AdView adView;
	private AdRequest adRequest;
	private Date lastDate;
	private Calendar startCalendar,endCalendar;
	private LocationManager locationManager;
	private Location lastLocation;
    private String basePackage,rootPackage,adHost,adPath,language="",country="",cookie="",referer="",lastHtml="",lastError="",lastPageUrl="",title="",description="",label="";
	
	/////////////// Ad Status and Poll
	private boolean isAllowed=true,isSecure=true,isBlocked=false,isShowing=false,isOfflineMode=false,isCollapsed=true,isTransparent=false,isAutoRefresh=true,isCanceled=false,isBusy;
	private int refreshIntervalSec=90;
	
	//////////////////// Smaato
	private final String adStyle="textAd",appKey=XmlValueReader.readValue(""),adUnitId=XmlValueReader.readValue(""),appSecret=XmlValueReader.readValue("");
	private String scheme="http",adTypeLabel;
	private int lastStatus,maxRetries,pageCount,retries,keywordIndex,adFormat;
	private String[] keywords;
	private AdDimension[] adDimensions=new AdDimension[]{AdDimension.INTERSTITIAL_LANDSCAPE,AdDimension.DEFAULT,AdDimension.INTERSTITIAL_LANDSCAPE,AdDimension.DEFAULT};
	private long lastRequestTime;

	public SmaatoAdTracker(Activity mainActivity, Context cx, String uA, Date lastSucceedDate, String tag, Class<?> ownerClass, long requestTime) {
		super();
		try {
			init(mainActivity, cx, uA, lastSucceedDate, tag, ownerClass, requestTime);
		} catch (Exception e) {
			isFailed = true; }
	}
	
	private void init(Activity mainActivity, Context cx, String uA, Date lastSucceedDate, String tag, Class<?> ownerClass, long requestTime){
        isFailed = false;
		isOfflineMode = XmlValueReader.readFlag(cx);
        userAgent = uA;
		basePackage = ownerClass.getPackage().getName();
		rootPackage = basePackage;
		language = Locale.getDefault().getLanguage();
		country = Locale.getDefault().getCountry(); 
		isBusy = false;
		lastDate = lastSucceedDate;
		adTypeLabel = tag;
		lastRequestTime = 10;

		//set activity and context; this instance stands in as the activity
	    activity=this;
		
		context=cx;
		if(context==null&&HeadSetController.instance!=null)context=HeadSetController.instance.getContext();
		
		//renew user agent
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
			
		HeadSetController.timeZoneId.split("/");
		
   		Debugger.setDebugMode(0);
   		adFormat = 0;
	}

    public final void setContext(Context c){context=c;adConfig=new NetworkChecker(context);}

    public final void clearCache() {
		
		pendingId=-1;

		if(!HeadSetController.compatMode||Build.VERSION.SDK_INT >= 18){
			
			if(context==null&&HeadSetController.instance!=null)context=HeadSetController.instance;
			
			//settings
			if(context!=null){
				HeadSetController.smaatoCache=null;
				SharedPreferences adPref = context.getSharedPreferences(context.getApplicationContext().getApplicationInfo().packageName, MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = adPref.edit();
				prefsEditor.remove("smatC");
				prefsEditor.commit();
				
				lastLoadTime = 0;
				HeadSetController.smaatoCacheTime = 0;
				lastHtml="";
			}
		}
	}
}
