/*
 * Shows a loading view in a fragment and waits to inflate the subclass's real content until the
 * fragment first gains focus. onCreateView builds the base layout and points a ViewStub at
 * getContentLayout. The content is inflated there when the restored state says the fragment had
 * focus, or later when setNowHasFocus(true) arrives while the fragment is added. inflateContent
 * runs once per view: it hands the view to onContentCreated, fades it in and removes the loading
 * view. The focus flags are saved and restored when the fragment is recreated.
 */
package com.lormevio.accounting.jz;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.lormevio.accounting.R;

public abstract class BaseStateFragment extends BaseFragment {

    /**
     * Set to null once the content is inflated; together with contentInflated this stops
     * inflateContent from inflating a second time.
     */
    private ViewStub contentStub;

    private View loadingView;

    private View loadingDescView;

    private boolean nowHasFocus = false;

    private boolean contentInflated;

    /**
     * Sticky: after any setNowHasFocus(true) call it stays true, and it is carried through
     * recreation by the saved state.
     */
    private boolean hadFocused = false;

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_state_base, container, false);
        loadingView = view.findViewById(R.id.loading);
        loadingDescView = view.findViewById(R.id.loading_desc);
        contentStub = (ViewStub) view.findViewById(R.id.fragment_content);
        // Reset because a newly created view comes with a fresh stub that has not been inflated.
        contentInflated = false;
        contentStub.setLayoutResource(getContentLayout());
        contentStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                contentInflated = true;
            }
        });
        // The flags are restored before the check below, so a fragment that had focus when it was
        // saved shows its content at once instead of waiting for a new focus call.
        if (savedInstanceState != null) {
            nowHasFocus = savedInstanceState.getBoolean("nowHasFocus");
            hadFocused = savedInstanceState.getBoolean("hadFocused");
        }
        if (nowHasFocus) {
            inflateContent(savedInstanceState);
        }
        return view;
    }

    protected void onFocusLost() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("nowHasFocus", nowHasFocus);
        outState.putBoolean("hadFocused", hadFocused);
        super.onSaveInstanceState(outState);
    }

    private void inflateContent(@Nullable Bundle savedInstanceState) {
        if (contentStub != null && !contentInflated) {
            final View inflate = contentStub.inflate();
            // The content starts fully transparent so onContentCreated can fill it before it
            // shows; the animator then fades it in from 0.3 to full opacity.
            inflate.setAlpha(0);
            onContentCreated(inflate, savedInstanceState);
            contentStub = null;
            ObjectAnimator.ofFloat(inflate, "alpha", 0.3f, 1f).start();
            loadingView.setVisibility(View.GONE);
            loadingDescView.setVisibility(View.GONE);
            // The loading view is detached and its reference dropped, so showLoading and
            // hideLoading do nothing until a new view is created; the description view is only
            // hidden.
            ViewGroup parent = (ViewGroup) loadingView.getParent();
            parent.removeView(loadingView);
            loadingView = null;
        }
    }

    public void setNowHasFocus(boolean nowHasFocus) {
        this.nowHasFocus = nowHasFocus;
        hadFocused = hadFocused || nowHasFocus;
        if (nowHasFocus) {
            // A fragment that is not added does not inflate here; a later onCreateView reads the
            // stored flag instead.
            if (isAdded())
                inflateContent(null);
        } else {
            // Losing focus only hides the loading view; content that is already inflated stays.
            if (loadingView != null)
                loadingView.setVisibility(View.GONE);
            onFocusLost();
        }
    }

    abstract void onContentCreated(View inflate, @Nullable Bundle savedInstanceState);

    @LayoutRes
    abstract int getContentLayout();

    public void showLoading() {
        if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public boolean isHadFocused() {
        return hadFocused;
    }

    public boolean isNowHasFocus() {
        return nowHasFocus;
    }
}
