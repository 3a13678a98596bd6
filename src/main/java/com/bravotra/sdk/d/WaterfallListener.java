package com.bravotra.sdk.d;

public interface WaterfallListener {

    void onAdResponse(String response);

    void onErrorResponse(String response);

}
