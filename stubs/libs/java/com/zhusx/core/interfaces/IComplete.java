// Replacement for the zhusx core library (not served), written from the app's callers: delivers a finished result.
package com.zhusx.core.interfaces;

public interface IComplete<T> {
    void complete(T t);
}
