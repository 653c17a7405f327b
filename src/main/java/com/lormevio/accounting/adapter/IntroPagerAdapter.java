/*
 * Builds the guide pages for a ViewPager on demand: each page is inflated, given its position as
 * view id, filled with the picture and text at that index and added to the container, and
 * destroyItem removes it again.
 */
package com.lormevio.accounting.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;

/**
 * The first-run guide pages: a picture and a line of text each. A page's view id is its
 * position, which IntroFragment's background transformer relies on.
 */
public class IntroPagerAdapter extends PagerAdapter {

    /**
     * The page count comes from this array, so R.array.intro_texts needs at least as many entries
     * or instantiateItem throws ArrayIndexOutOfBoundsException.
     */
    private final int[] pictures = new int[]{R.drawable.nic_intro_page1, R.drawable.nic_intro_page2};

    private final LayoutInflater inflater;
    private final String[] texts;

    public IntroPagerAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
        this.texts = inflater.getContext().getResources().getStringArray(R.array.intro_texts);
    }

    @Override
    public int getCount() {
        return pictures.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = inflater.inflate(R.layout.view_intro_page, container, false);
        page.setId(position);
        ((ImageView) page.findViewById(R.id.intro_image)).setImageResource(pictures[position]);
        ((TextView) page.findViewById(R.id.intro_text)).setText(texts[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object handed to the pager is the view itself, so identity is the whole test.
        return view == object;
    }
}
