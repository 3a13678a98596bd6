package com.apptracker.android.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/** Hashing of the SDK's data, and the decryption of the server's encrypted payloads. */
public class AppEncryption {

    /** The SHA-1 digest of the data as lower-case hex. */
    public static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    /**
     * Decrypts a payload the ad server encrypted. Its key is the server's and is not part of this code, so the
     * payload can't be read: the caller counts a decryption error.
     */
    public static String decrypt(String data) throws GeneralSecurityException {
        throw new GeneralSecurityException("the ad server's payload key is not available");
    }
}
