// Replacement for the zhusx core library (not served), written from the app's callers: an answer that holds a list.
package com.zhusx.core.interfaces;

import java.util.List;

public interface IList<T> {
    List<T> getListData();
}
