// Stand-in for Alibaba Cloud HTTPDNS' HttpDns: one service per account.
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class HttpDns {
    private static final Map<String, HttpDnsService> sServices = new HashMap<>();

    /**
     * Context is ignored here; Alibaba's SDK initialises with it.
     */
    public static HttpDnsService getService(Context context, String accountId) {
        HttpDnsService service = sServices.get(accountId);
        if (service == null) {
            service = new HttpDnsService();
            sServices.put(accountId, service);
        }
        return service;
    }
}
