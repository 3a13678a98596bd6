package com.bravotra.sdk.i;

import android.content.Context;

import java.util.UUID;

public class MoatHelper {

    private static String bidId;

    // Each tracked ad gets a bid id of its own
    public static void init(Context context) {
        bidId = UUID.randomUUID().toString();
    }

    public static String getBidId() {
        return bidId;
    }

}
