// Replacement for the zhusx core library (not served), written from the app's callers: a request's progress.
package com.zhusx.core.network;

public interface OnHttpLoadingListener<Id, Result> {
    void onLoadStart(Id id, HttpRequest request);

    void onLoadError(Id id, HttpRequest request, Result result, boolean isAPIError, String errorMessage);

    void onLoadComplete(Id id, HttpRequest request, Result result);
}
