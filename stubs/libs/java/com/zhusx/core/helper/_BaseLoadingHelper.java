// Replacement for the zhusx core library (not served), written from the app's callers: a request listener that
// puts a loading view in the content view's place while a request runs, then shows the content again or an
// error view.
package com.zhusx.core.helper;

import android.view.View;
import android.view.ViewGroup;

import com.zhusx.core.interfaces.IHttpResult;
import com.zhusx.core.network.HttpRequest;
import com.zhusx.core.network.OnHttpLoadingListener;

public abstract class _BaseLoadingHelper<Id, T> implements OnHttpLoadingListener<Id, IHttpResult<T>> {
    private final View contentView;
    private View loadingView;
    private View errorView;

    public _BaseLoadingHelper(View contentView) {
        this.contentView = contentView;
    }

    public void _setLoadingView(View view) {
        loadingView = detach(view);
    }

    public void _setErrorView(View view) {
        errorView = detach(view);
    }

    public abstract void __onComplete(HttpRequest request, IHttpResult<T> result);

    /** Called after the error view is shown; subclasses fill it in. */
    public void __onError(View errorView, HttpRequest request, IHttpResult<T> result, boolean isAPIError, String errorMessage) {
    }

    @Override
    public void onLoadStart(Id id, HttpRequest request) {
        show(loadingView);
    }

    @Override
    public void onLoadError(Id id, HttpRequest request, IHttpResult<T> result, boolean isAPIError, String errorMessage) {
        show(errorView);
        __onError(errorView, request, result, isAPIError, errorMessage);
    }

    @Override
    public void onLoadComplete(Id id, HttpRequest request, IHttpResult<T> result) {
        show(contentView);
        __onComplete(request, result);
    }

    /** Shows view where the content view stands (the content view itself when view is it or null). */
    private void show(View view) {
        if (view != loadingView) detach(loadingView);
        if (view != errorView) detach(errorView);
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (view == null || view == contentView || parent == null) {
            contentView.setVisibility(View.VISIBLE);
            return;
        }
        contentView.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        if (view.getParent() == null) parent.addView(view, parent.indexOfChild(contentView), copyParams(contentView.getLayoutParams()));
    }

    private static View detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        return view;
    }

    /** A copy of the content view's layout params of the same class, so the parent places both alike. */
    private static ViewGroup.LayoutParams copyParams(ViewGroup.LayoutParams params) {
        try {
            return params.getClass().getConstructor(params.getClass()).newInstance(params);
        } catch (ReflectiveOperationException e) {
            return params instanceof ViewGroup.MarginLayoutParams
                    ? new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) params)
                    : new ViewGroup.LayoutParams(params);
        }
    }
}
