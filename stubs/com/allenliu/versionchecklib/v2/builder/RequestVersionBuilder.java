// Stands in for AllenVersionChecker's request builder (com.allenliu.versionchecklib, not served).
package com.allenliu.versionchecklib.v2.builder;

import com.allenliu.versionchecklib.core.http.HttpParams;
import com.allenliu.versionchecklib.core.http.HttpRequestMethod;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;

public class RequestVersionBuilder {
    private HttpParams params = new HttpParams();
    private String url;

    /** POST is the only method. */
    public RequestVersionBuilder setRequestMethod(HttpRequestMethod method) {
        // The method is ignored in this stub, unlike AllenVersionChecker's builder, which stores
        // and honours it.
        return this;
    }

    public RequestVersionBuilder setRequestParams(HttpParams params) {
        this.params = params;
        return this;
    }

    public RequestVersionBuilder setRequestUrl(String url) {
        this.url = url;
        return this;
    }

    public DownloadBuilder request(RequestVersionListener listener) {
        return new DownloadBuilder(url, params, listener);
    }
}
