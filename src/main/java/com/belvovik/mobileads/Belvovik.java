package com.belvovik.mobileads;

/**
 * SDK-wide switches.
 */
public final class Belvovik {

    /**
     * In test mode ad views accept any zone id.
     */
    static boolean testMode = false;

    public static boolean isTestMode() {
        return testMode;
    }
}
