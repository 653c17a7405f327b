/*
 * Runs the intro pager: a ViewPager of IntroPagerAdapter pages, a row of indicator dots built in
 * code, and a begin button that passes clicks to a listener set by the host. While pages scroll,
 * BackgroundTransformer blends the pager background between per-page colours. When a page is
 * selected the dots are redrawn, and on the last page the begin button replaces them.
 */
package com.lormevio.accounting.jz;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.IntroPagerAdapter;
import com.lormevio.accounting.util.AppUtils;

/**
 * 导航页
 */
public class IntroFragment extends Fragment {

    /**
     * The click handler reads this field at click time, so the listener can be set before or after
     * the view exists; with none set, a click does nothing.
     */
    public void setBeginClickListener(View.OnClickListener l) {
        beginClickListener = l;
    }

    private View.OnClickListener beginClickListener;

    public IntroFragment() {
        // Required empty public constructor
    }

    private ViewPager viewPager;

    /**
     * Background colour for each page index as packed ARGB ints; the current item indexes it, so
     * that item must stay below its two entries.
     */
    private final int[] colors = new int[]{-423919, -84188};

    /**
     * Acts only for the page whose view id equals the current item index, and sets the pager
     * background from that page's offset.
     */
    private class BackgroundTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            int maxPosition = viewPager.getCurrentItem();
            if (view.getId() == maxPosition) {
                int nowColor = colors[maxPosition];
                // At rest, with offset 0, the background is the plain colour of the page.
                if (position == 0) {
                    viewPager.setBackgroundColor(nowColor);
                } else {
                    int nextItem;
                    // A positive offset means the page is moving right, so the previous item is
                    // coming in. The clamp keeps the index in range: on the first page a rightward
                    // drag gives index 0 and the colour stays the same.
                    if (position > 0) {
                        nextItem = maxPosition - 1;
                    } else {
                        nextItem = maxPosition + 1;
                    }
                    nextItem = Math.max(0, Math.min(nextItem, adapter.getCount() - 1));
                    int nextColor = colors[nextItem];
                    int red = interpolate(Color.red(nowColor), Color.red(nextColor), position);
                    int green = interpolate(Color.green(nowColor), Color.green(nextColor), position);
                    int blue = interpolate(Color.blue(nowColor), Color.blue(nextColor), position);
                    viewPager.setBackgroundColor(Color.argb(255, red, green, blue));
                }
            }
        }

        /**
         * Linear blend by the absolute offset: with now 100, next 200 and position -0.25, the
         * result is 100 + 100 * 0.25 = 125, and the int cast drops fractions.
         */
        private int interpolate(int now, int next, float position) {
            return (int) (now + (next - now) * Math.abs(position));
        }
    }

    private IntroPagerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.gallery);
        final LinearLayout dotsLayout = (LinearLayout) view.findViewById(R.id.bottom_dot);
        final ImageView beginButton = (ImageView) view.findViewById(R.id.intro_begin);
        beginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (beginClickListener != null) {
                    beginClickListener.onClick(v);
                }
            }
        });
        adapter = new IntroPagerAdapter(inflater);
        viewPager.setAdapter(adapter);
        viewPager.setPageTransformer(false, new BackgroundTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                // One dot is added per adapter page below, so size - 1 is the last page index.
                int size = dotsLayout.getChildCount();
                if (size - 1 == position) {
                    beginButton.setVisibility(View.VISIBLE);
                    dotsLayout.setVisibility(View.GONE);
                } else {
                    beginButton.setVisibility(View.GONE);
                    dotsLayout.setVisibility(View.VISIBLE);
                }
                for (int i = 0; i < size; i++) {
                    ImageView point = (ImageView) dotsLayout.getChildAt(i);
                    if (i == position) {
                        point.setImageResource(R.drawable.nbt_sanjiao_biao);
                    } else {
                        point.setImageResource(R.drawable.nbt_sanjiao_qian);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Each dot is 9 x 8 dp, and every dot after the first gets an 11 dp left gap. The first
        // dot starts selected to match the pager's initial item 0.
        int dotWidth = AppUtils.dpToPx(getActivity(), 9);
        int dotHeight = AppUtils.dpToPx(getActivity(), 8);
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView img = new ImageView(getActivity());
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams linParam = new LinearLayout.LayoutParams(dotWidth, dotHeight);
            if (i == 0) {
                img.setImageResource(R.drawable.nbt_sanjiao_biao);
            } else {
                img.setImageResource(R.drawable.nbt_sanjiao_qian);
                linParam.leftMargin = AppUtils.dpToPx(getActivity(), 11);
            }
            dotsLayout.addView(img, linParam);
        }
        return view;
    }
}
