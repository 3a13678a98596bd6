/*
 * Turns device, app, network and locale state into the string query parameters of one ad request.
 * buildParams walks a fixed list of ParamKey constants, asks getParamValue for each, stores the
 * result under the constant's short wire key, and then adds the zone id. getParamValue looks each
 * value up when it is called, from the SDK context, Build, the default locale and time zone, the
 * telephony manager and helper classes. The SDK context must be initialized before any request is
 * built.
 */
package com.belvovik.mobileads;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class AdRequestParams {
	
	private static long cachedTimestamp = -1;

	// Registered platforms
	enum Platform {
		ANDROID("direct"),
		UNITY("unity"),
		CORDOVA("cordova"),
		COCOS2DX("cocos2dx"),
		XAMARIN("xamarin"),
		ADOBE_AIR("air"),
		MOPUB("mopub"),
		ADMOB("admob");

		/**
		 * The value sent under PLATFORM; getParamValue only ever sends ANDROID's value, "direct".
		 */
		String platformName;

		Platform(String platformName) {
			this.platformName = platformName;
		}
	}

	/**
	 * Key-value pairs used in ad server requests
	 */
	public enum ParamKey {
		/**
		 * The string in parentheses, not the constant name, becomes the map key, so changing one
		 * changes what the server receives.
		 */
		ZONE_ID					("r"),
		CONVERSION_TYPE			("type"),
		CONVERSION_CAMPAIGN_ID	("campaign"),
        PLATFORM				("sdk_mpl"),
        PLATFORM_VERSION		("mplv"),
        DO_NOT_TRACK			("dnt"),
		UD_ID					("udid"),
		BELVOVIK_SDK			("sdk"),
		DEVICE_TYPE	("did"),
		DEVICE_NAME				("dn"),
		DEVICE_ORIENTATION		("o"),
		SCALE_FACTOR			("sc"),
		BN			("sdk_bn"),
		CONNECTIVITY			("ct"),
		TIME_ZONE				("sdk_tz"),
		MOBILE_NETWORK_CODE			("mnc"),
		MOBILE_COUNTRY_CODE		("mcc"),
		CARRIER_NAME			("cn"),
		ISO					("iso"),
		SYS_LOCAL				("sdk_loc"),
		APP_VERSION				("sdk_appv"),
		BATTERY_INFO			("sdk_btl"),
		SCREEN_SIZE				("sdk_ss"),
		APP_NAME				("sdk_appn"),
		TOUCH_INFO				("sdk_ti"),
		LOCATION_INFO			("sdk_geo"),
		INSTALLED_APPS			("sdk_apps");
		
		String key;
		
		ParamKey(String key) { this.key= key; }
	}

	enum UserIdType {
		ADV("ifa:"),
		SHA("sha:");

		/**
		 * Put in front of the UD_ID value to tell the server which kind of id follows: "ifa:" for
		 * an advertising id, "sha:" for a hashed Android id.
		 */
		String prefix;

		UserIdType(String prefix) {
			this.prefix = prefix;
		}
	}

    /**
     * Builds the query parameters for one ad request. Each listed key is resolved through
     * getParamValue, so an uninitialized BelvovikContext makes this throw before any map is
     * returned. CONVERSION_TYPE, CONVERSION_CAMPAIGN_ID, TOUCH_INFO and INSTALLED_APPS are not
     * part of this set.
     */
    static Map<String, String> buildParams(String zoneId) {
        Map<String, String> params = new HashMap<>();

        // Order here does not matter because the result is a HashMap. A null from getParamValue is
        // stored as a null value, not skipped.
        ParamKey[] paramKeys = {ParamKey.UD_ID, ParamKey.BELVOVIK_SDK, ParamKey.DEVICE_TYPE,
                ParamKey.DEVICE_NAME, ParamKey.DEVICE_ORIENTATION, ParamKey.SCALE_FACTOR, ParamKey.BN,
                ParamKey.CONNECTIVITY, ParamKey.PLATFORM, ParamKey.PLATFORM_VERSION, ParamKey.DO_NOT_TRACK,
                ParamKey.TIME_ZONE, ParamKey.MOBILE_NETWORK_CODE, ParamKey.MOBILE_COUNTRY_CODE,
                ParamKey.CARRIER_NAME, ParamKey.ISO, ParamKey.SYS_LOCAL, ParamKey.APP_VERSION, ParamKey.BATTERY_INFO,
                ParamKey.SCREEN_SIZE, ParamKey.APP_NAME, ParamKey.LOCATION_INFO};

        for (ParamKey key : paramKeys) {
            params.put(key.key, getParamValue(key));
        }
        // ZONE_ID is not in the array above, so this adds a new entry and never overwrites one; a
        // null zoneId is stored as is.
        params.put(ParamKey.ZONE_ID.key, zoneId);
        return params;
    }

	/**
     * Helper method
	 * Get the corresponding param value for the specified key
	 * @param key The key to retrieve value for.
	 * @exception IllegalStateException
     *      Exception thrown if the SDK has not been initialized
	 * @return The value for the specified ParamKey, or null if the key has no value
	 */
    private static String getParamValue(ParamKey key) {
        // Checked once here so that every case below can call getContext() without its own null
        // check.
        if (null == BelvovikContext.getContext()) {
			throw new IllegalStateException(BelvovikContext.class.getSimpleName() + " has not been initialized correctly");
		}
		
		String value = null;
		switch (key) {
		// With advertising id "abc" the value is "ifa:abc". Otherwise it is "sha:" plus the SHA-1
		// hex of ANDROID_ID, or just "sha:" when ANDROID_ID is null.
		case UD_ID:
			// Google ad ID if available
			String advId = AdvertisingIdHelper.getAdvertisingId(BelvovikContext.getContext());
			if (advId != null) {
				value = UserIdType.ADV.prefix + advId;
			} else {  // fallback to SHA hashed android ID
				String androidId = Settings.Secure.getString(BelvovikContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
				String hashedId = null == androidId ? "" : AdUtils.sha1Hex(androidId);
				value = UserIdType.SHA.prefix + hashedId;
			}
			break;
		case BELVOVIK_SDK:
			// The SDK version is hard-coded here and must be kept in step with releases by hand.
			value = "2.4.1";
			break;
		case DEVICE_TYPE:
			value = AdUtils.getDeviceType(BelvovikContext.getContext());
			break;
		case DEVICE_NAME:
			value = android.os.Build.MANUFACTURER + "," + android.os.Build.MODEL;
			break;
		case DEVICE_ORIENTATION:
			value = AdUtils.getOrientation(BelvovikContext.getContext());
			break;
		case SCALE_FACTOR:
			value = String.valueOf(AdUtils.getScreenDensity(BelvovikContext.getContext()));
			break;
		case BN:
			value = AppInfo.getPackageName();
			break;
		case CONNECTIVITY:
			value = BelvovikContext.getConnectivityType();
			break;
		case PLATFORM:
			value = Platform.ANDROID.platformName;
			break;
		case PLATFORM_VERSION:
			value = android.os.Build.VERSION.RELEASE;
			break;
		case DO_NOT_TRACK:
		    boolean isLat = AdvertisingIdHelper.isLimitAdTrackingEnabled(BelvovikContext.getContext());
		    // "1" means the user has limited ad tracking, and "0" means they have not.
		    value = isLat ? "1" : "0";
			break;
		case TIME_ZONE:
			TimeZone tz = TimeZone.getDefault();
			// Pattern "Z" yields the RFC 822 offset for the current date, such as "+0200" or
			// "-0500", so daylight saving is reflected. Locale.US keeps the digits ASCII whatever
			// the device locale is.
			SimpleDateFormat format = new SimpleDateFormat("Z", java.util.Locale.US);
			format.setTimeZone(tz);
			value = format.format(new Date());
			break;
		case MOBILE_NETWORK_CODE:
			String plmn = BelvovikContext.getNetworkOperator();
			// The operator string is the MCC (first three digits) followed by the MNC, so "31026"
			// gives "26" here and "310" for MOBILE_COUNTRY_CODE. A null or empty operator gives
			// "".
			value = TextUtils.isEmpty(plmn) ? "" : plmn.substring(3);
			break;
		case MOBILE_COUNTRY_CODE:
			String networkOperator = BelvovikContext.getNetworkOperator();
			value = TextUtils.isEmpty(networkOperator) ? "" : networkOperator.substring(0, 3);
			break;
		case CARRIER_NAME:
			value = BelvovikContext.getTelephonyManager().getNetworkOperatorName();
			break;
		case ISO:
		    value = BelvovikContext.getTelephonyManager().getNetworkCountryIso();
			break;
		case SYS_LOCAL:
			// Locale.toString gives forms such as "en_US".
			value = Locale.getDefault().toString();
			break;
		case APP_VERSION:
		    try {
                PackageInfo pInfo = BelvovikContext.getContext().getPackageManager().getPackageInfo(BelvovikContext.getContext().getPackageName(), 0);
                String version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException p) {
            }
			// The value sent comes from AppInfo, not from the PackageInfo lookup above.
			value = AppInfo.getAppVersion();
			break;
		case BATTERY_INFO:
			value = AdUtils.getBatteryState(BelvovikContext.getContext());
			break;
		case SCREEN_SIZE:
		    Point screen = AdUtils.getScreenSize(BelvovikContext.getContext());
			// Sent as "width,height", for example "1080,1920".
			value = screen.x + "," + screen.y;
			break;
		case APP_NAME:
		    try {
                PackageManager pm = BelvovikContext.getContext().getPackageManager();
                String name = pm.getApplicationLabel(pm.getApplicationInfo(BelvovikContext.getContext().getPackageName(), 0)).toString();
            } catch (Exception ignore) {}
			// The value sent comes from AppInfo, not from the label lookup above.
			value = AppInfo.getAppName();
			break;
		case LOCATION_INFO:
		    value = AdUtils.getLocationString(BelvovikContext.getContext());
			break;
		default:
			// Reached for keys that buildParams never requests, such as CONVERSION_TYPE,
			// TOUCH_INFO and INSTALLED_APPS, which get null.
			value = null;
			break;
		}
		
		return value;
	}
}
