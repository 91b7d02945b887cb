// Replacement for the zhusx core library (not served), written from the app's callers: one page of a paged list.
package com.zhusx.core.interfaces;

public interface IPageData<T> extends IList<T> {
    /** Whether a page after pageIndex exists. */
    boolean hasNextPage(int pageIndex);
}
