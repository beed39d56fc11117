/*
 * Endless PagerAdapter that reports Integer.MAX_VALUE pages and maps each position onto the image
 * list by modulo. Each image is loaded from the local file URI that ProImagesCacher gives for its
 * URL. ImageViews removed by destroyItem go into a pool that instantiateItem draws from first, so
 * few views exist however far the pager scrolls. setImages must supply a non-empty list before the
 * pager asks for any page.
 */
package com.torvirex.Camly.ui.pro_baner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.ImageViewAwareCenter;
import com.torvirex.camlypro.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProBannerAdapter extends PagerAdapter implements IconPagerAdapter {
    private Context context;

    private DisplayImageOptions displayOptions;
    private List<String> images = new ArrayList<String>();

    /**
     * allView keeps every ImageView ever created. unUsed holds views that destroyItem detached,
     * waiting to be reused.
     */
    private List<ImageView> allView = new ArrayList<ImageView>();
    private List<ImageView> unUsed = new ArrayList<ImageView>();

    public ProBannerAdapter(Context context) {
        this.context = context;
        
        // Images are cached in memory and on disk, and a plain white drawable fills each page
        // until its bitmap arrives.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .showImageOnLoading(new ColorDrawable(Color.WHITE))
                .extraForDownloader("initialLoadCollage")
                .build();
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ImageView view = (ImageView) object;
        container.removeView(view);
        unUsed.add(view);
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getIconResId(int index) {
        return R.drawable.pro_pager_indicator;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With 3 images, position 1073741825 gives index 2, the third image, since 1073741823 is
        // divisible by 3. An empty list throws ArithmeticException here.
        int relativeInd = position % images.size();
        String imageUrl = images.get(relativeInd);
        ImageView view = getImageViewUnSued();
        // The page shows the cached local file rather than the remote URL.
        String imageUri = BaseApplication.getInstance().getProImagesCacher().getImageCacheUri(imageUrl);
        
        Rect res = Utils.getDisplaySize(context);
        // The image is decoded at the screen's size, and the view's CENTER_CROP scale fills the
        // page.
        ImageViewAwareCenter imageAware = new ImageViewAwareCenter(view, res.width(), res.height());
        ImageLoader.getInstance().displayImage(imageUri, imageAware, displayOptions);
        
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    
    /**
     * Reuses the first pooled view when one exists. Otherwise it creates a center-cropped
     * ImageView and records it in allView.
     */
    private ImageView getImageViewUnSued() {
        ImageView view = null;
        if(unUsed.size()>0) {
            view = unUsed.get(0);
            unUsed.remove(0);
        } else {
            view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            allView.add(view);
        }
        return view;
    }
}
