package com.lormevio.accounting.jz;

import android.support.annotation.ColorRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Base of the main screen's tabs: keeps the subscriptions of the tab's view until the view is
 * destroyed, and calls onShow each time the pager makes the tab the visible one.
 */
public class BaseFragment extends Fragment {

    private CompositeSubscription subscriptions;

    protected void addSubscription(Subscription subscription) {
        // Created on the first add, and again after the view was destroyed.
        if (subscriptions == null)
            subscriptions = new CompositeSubscription();
        subscriptions.add(subscription);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onShow();
        }
    }

    /**
     * The tab has become the visible page.
     */
    protected void onShow() {
    }

    public int getResColor(@ColorRes int colorId) {
        return ContextCompat.getColor(getContext(), colorId);
    }

    @Override
    public void onDestroyView() {
        if (subscriptions != null) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }
        super.onDestroyView();
    }
}
