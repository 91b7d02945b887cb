// Replacement for the zhusx core library (not served), written from the app's callers: null-safe list size.
package com.zhusx.core.utils;

import java.util.Collection;

public class _Lists {

    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }
}
