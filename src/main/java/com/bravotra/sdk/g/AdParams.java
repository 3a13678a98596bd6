package com.bravotra.sdk.g;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdParams {

    private final Map<String, String> params = new LinkedHashMap<>();

    public void setSecure(boolean secure) {
        params.put("secure", secure ? "1" : "0");
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void addParams(Map<String, String> params) {
        this.params.putAll(params);
    }

}
