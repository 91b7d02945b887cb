// Replacement for the zhusx core library (not served), written from the app's callers: a parsed server answer.
package com.zhusx.core.interfaces;

public interface IHttpResult<T> {
    T getData();

    String getMessage();
}
