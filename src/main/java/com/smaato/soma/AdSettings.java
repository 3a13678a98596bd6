package com.smaato.soma;

/**
 * Settings a banner view sends with each ad request: the ad dimension, and the address of the ad server the
 * requests go to.
 */
public class AdSettings {

    private AdDimension adDimension = AdDimension.DEFAULT;
    private String serverAddress;

    public AdDimension getAdDimension() {
        return adDimension;
    }

    public void setAdDimension(AdDimension adDimension) {
        this.adDimension = adDimension;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }
}
