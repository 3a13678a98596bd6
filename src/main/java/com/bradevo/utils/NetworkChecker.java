package com.bradevo.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Reads and switches mobile data and Wi-Fi for the press-count actions.
 */
public class NetworkChecker {
	private final TelephonyManager telephonyManager;
	private final WifiManager wifiManager;

	public NetworkChecker(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isMobileDataEnabled() {
		try {
			return telephonyManager.isDataEnabled();
		} catch (Exception e) {
			return false;
		}
	}

	public void enableMobileData() {
		setMobileData(true);
	}

	public void disableMobileData() {
		setMobileData(false);
	}

	// Needs MODIFY_PHONE_STATE, which only system apps hold; elsewhere the switch is refused.
	private void setMobileData(boolean enabled) {
		try {
			telephonyManager.setDataEnabled(enabled);
		} catch (Exception e) {
		}
	}

	public boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}

	public void enableWifi() {
		wifiManager.setWifiEnabled(true);
	}

	public void disableWifi() {
		wifiManager.setWifiEnabled(false);
	}
}
