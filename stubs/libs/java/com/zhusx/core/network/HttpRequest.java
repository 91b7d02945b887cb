// Replacement for the zhusx core library (not served), written from the app's callers: which page a request asks for.
package com.zhusx.core.network;

public class HttpRequest {
    private final int currentPage;
    private final boolean refresh;

    public HttpRequest(int currentPage, boolean isRefresh) {
        this.currentPage = currentPage;
        this.refresh = isRefresh;
    }

    /** The page this request loads (1 on a refresh). */
    public int getCurrentPage() {
        return currentPage;
    }

    /** True when the request loads the first page again, false when it loads a further page. */
    public boolean isRefresh() {
        return refresh;
    }
}
