// Stand-in for Alibaba Cloud HTTPDNS' HttpDnsService: keeps the hosts to resolve ahead of use
// (no HTTPDNS server is reached; requests resolve hosts the usual way).
package com.alibaba.sdk.android.httpdns;

import java.util.ArrayList;
import java.util.List;

public class HttpDnsService {
    private final List<String> mPreResolveHosts = new ArrayList<>();

    public void setPreResolveHosts(ArrayList<String> hosts) {
        mPreResolveHosts.clear();
        mPreResolveHosts.addAll(hosts);
    }

    public List<String> getPreResolveHosts() {
        return new ArrayList<>(mPreResolveHosts);
    }
}
