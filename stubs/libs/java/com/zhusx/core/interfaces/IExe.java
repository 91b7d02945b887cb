// Replacement for the zhusx core library (not served), written from the app's callers: runs on a request's success.
package com.zhusx.core.interfaces;

public interface IExe<T> {
    void success(IHttpResult<T> result);
}
