/*
 * Shows one icon per distinct banner image and marks the icon of the current page as selected.
 * setViewPager builds the icons from the adapter and registers this view as the pager's page
 * listener. Each pager event then updates the selection and is passed on to the outer listener.
 * Selection comes only from onPageSelected and setViewPager, not from scrolling.
 */
package com.torvirex.Camly.ui.pro_baner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.viewpagerindicator.IconPagerAdapter;

/**
 * A row of icons, one per banner image, with the current image's icon selected. The pager is
 * endless, so page positions are taken modulo the number of images. It listens to the pager
 * itself and passes the events on to the listener set with setOnPageChangeListener.
 */
public class IconPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaching from the previous pager keeps an old pager from still driving the selection
        // and prevents doubled events.
        if (pager != null) {
            pager.removeOnPageChangeListener(this);
        }
        // The view pager must be non-null: it is used right away without a check.
        pager = viewPager;
        pager.addOnPageChangeListener(this);
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // For ProBannerAdapter the icon count is the number of images, not the pager's page count.
        // With a null adapter there are no icons.
        int count = getIconCount(adapter);
        for (int i = 0; i < count; i++) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(((IconPagerAdapter) adapter).getIconResId(i));
            // Padding is in raw pixels, not dp.
            icon.setPadding(6, 0, 6, 0);
            addView(icon);
        }
        // Sets the initial selection, because onPageSelected does not fire for the page that is
        // already current.
        select(pager.getCurrentItem());
    }

    private int getIconCount(PagerAdapter adapter) {
        if (adapter instanceof ProBannerAdapter) {
            return ((ProBannerAdapter) adapter).getImages().size();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private void select(int position) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Wraps the endless page index onto the icons: 3 icons and position 7 select the icon
            // at index 1. With no children the loop body never runs, so count is never used as a
            // divisor.
            getChildAt(i).setSelected(i == position % count);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        select(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
