// Replacement for the zhusx core library (not served), written from the app's callers: a typed callback.
package com.zhusx.core.interfaces;

public interface ICallBack {
    void callBack(int callbackType, Object object);
}
