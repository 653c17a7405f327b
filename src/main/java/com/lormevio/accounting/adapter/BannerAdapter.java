/*
 * Feeds a ViewPager with banner pages. Each page starts as a text view showing the item's title
 * and later takes the downloaded image as its background. setItems replaces the list and reports
 * the new size to the listener. instantiateItem maps the pager position onto the list, inflates a
 * page, adds it to the container and starts loadBannerImage, which downloads on the io scheduler
 * and applies the bitmap on the main thread. A failed download only logs and calls the listener's
 * onError, and the page keeps its title text.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BannerData;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.jz.JZApp;
import com.squareup.picasso.Picasso;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BannerAdapter extends PagerAdapter {

    /**
     * Owned list, cleared and refilled by setItems, so the list object passed in is not kept.
     */
    private List<BannerData.BannerItem> items = new ArrayList<>();
    private Context context;
    private final BannerListener listener;

    public interface BannerListener {

        void onError();

        void onCountChanged(int count);
    }

    public BannerAdapter(Context context, BannerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // With more than one banner the pager loops endlessly
    @Override
    public int getCount() {
        return items.size() > 1 ? Integer.MAX_VALUE : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * A null list empties the pager. The listener hears the new count before the pager is told to
     * refresh.
     */
    public void setItems(List<BannerData.BannerItem> items) {
        this.items.clear();
        if (items != null)
            this.items.addAll(items);
        listener.onCountChanged(this.items.size());
        notifyDataSetChanged();
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView item = (TextView) LayoutInflater.from(context).inflate(R.layout.list_banner_item, container, false);
        // Folds the virtual position back into the list. For example, with 3 banners, position 7
        // shows index 1.
        final int realIndex = position % items.size();
        final BannerData.BannerItem data = items.get(realIndex);
        item.setText(data.getTitle());
        loadBannerImage(item, data);
        container.addView(item);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(JZApp.getAppContext(), "mine_banner_value", "点击广告", "url", data.getLinkUrl());
                AppUtils.openLink(context, data.getTitle(), AppUtils.normalizeUrl(data.getLinkUrl()));
            }
        });
        // The view itself is the key object, which is why isViewFromObject compares by identity
        // and destroyItem removes it directly.
        return item;
    }

    private void loadBannerImage(final TextView item, final BannerData.BannerItem data) {

        // The weak reference lets a page removed by destroyItem be collected while its download is
        // still running. showBitmap then finds null or no parent and does nothing.
        final WeakReference<TextView> bannerRef = new WeakReference<TextView>(item);

        Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                //此处异步获取轮播图，设置到背景上

                //同步获取图片
                try {
                    // Picasso's get() blocks, which is workable here because subscribeOn moves
                    // this work to the io scheduler.
                    Bitmap res = Picasso.with(context).load(AppUtils.normalizeUrl(data.getImageUrl())).get();
                    subscriber.onNext(res);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber() {

            void showBitmap(Bitmap bitmap) {
                final TextView bannerView = bannerRef.get();
                if (bannerView != null && bannerView.getParent() != null) {
                    View parent = (ViewGroup) bannerView.getParent();
                    if (parent != null) {
                        ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                        // This height keeps the bitmap's aspect ratio at the parent's width. For
                        // example, a 750x300 bitmap in a 1080-wide parent gives 432. The pager
                        // only ever grows, and a parent with width 0 gives 0 and changes nothing.
                        int height = (int) ((float) bitmap.getHeight() * parent.getWidth() / bitmap.getWidth());
                        if (layoutParams.height < height) {
                            layoutParams.height = height;
                            parent.setLayoutParams(layoutParams);
                        }
                    }
                    bannerView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    // Clears the title so it is not drawn over the image.
                    bannerView.setText("");
                }
            }

            @Override
            public void onNext(Object o) {
                showBitmap((Bitmap) o);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                new Logger().error("获取轮播图失败", throwable);
                // Each page whose download fails reports on its own, so the listener may be called
                // once per page.
                listener.onError();
            }
        });

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }


}
