/*
 * Promo screen that shows the cached promo images in an endless pager that scrolls itself, and
 * sends the buy button to a link or a store page. Its data comes from SettingsApp through
 * getUpgradeData. Before show or showFromPush open the screen, isProBannerShow asks
 * ProImagesCacher whether every image is on disk. onCreate finishes at once when there is no data
 * or no images; otherwise it starts an AutoscrollListener, which onDestroy stops.
 */
package com.torvirex.Camly.ui.pro_baner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.camlypro.R;

import java.util.List;

public class ProBanerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Action of the broadcast that notifyUpdate sends to say the promo data changed.
     */
    public static final String KEY_UPDATE_LAYAPP_DATA = "com.torvirex.Camly.ui.pro_baner.UPDATE_LAYAPP_DATA";

    private ViewPager pagerView;
    private IconPageIndicator pagerIndicator;
    private ProBannerAdapter adapter;

    private ProBannerData upgradeData;
    
    private TextView buyButton;

    private LinearLayout centerLayout;

    private AutoscrollListener listener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_baner);

        pagerView = ((ViewPager) findViewById(R.id.pager));
        pagerIndicator = (IconPageIndicator) findViewById(R.id.pager_indicator);
        buyButton = (TextView) findViewById(R.id.buy_button);

        upgradeData = getUpgradeData(this);
        
        // The screen closes before any adapter is built, because the adapter takes every page
        // position modulo the image count and cannot work with zero images.
        if(upgradeData==null) {
            finish();
            return;
        }

        List<String> images = upgradeData.getImages();
        if(images==null || images.isEmpty()) {
            finish();
            return;
        }

        adapter = new ProBannerAdapter(this);
        adapter.setImages(images);
        pagerView.setAdapter(adapter);
        pagerIndicator.setViewPager(pagerView);
        // start in the middle of the endless pager, aligned to the first image
        int currentNum = Integer.MAX_VALUE / 2;
        // Rounds down to a multiple of the image count so the first page shown is image 0. With 4
        // images, 1073741823 % 4 = 3, so the pager starts at 1073741820.
        currentNum=currentNum - (currentNum % images.size());
        pagerView.setCurrentItem(currentNum);
        
        listener = new AutoscrollListener(pagerView);
        // The autoscroll listener is registered on the indicator after setViewPager has bound it
        // to the pager.
        pagerIndicator.setOnPageChangeListener(listener);
        
        buyButton.setOnClickListener(this);

        Utils.googleActionSend("layapp", "show", "banner", this);
        GoogleAnalyticsUtils.getInstance(this).trackScreen("android.camly.ui.edit.banner.layapp");
    }
    
    @Override
    protected void onDestroy() {
        // The listener is null when onCreate finished early, and stopping it here ends the
        // self-reposting advance.
        if (listener != null) listener.clearScroll();
        super.onDestroy();
    }

    public static ProBannerData getUpgradeData(Context context) {
        return new SettingsApp(context).getLayapp();
    }
    
    /**
     * True only when promo data exists and every image URL in it has a file in the cache.
     */
    public static boolean isProBannerShow(Context context) {
        BaseApplication app = BaseApplication.getInstance();
        ProImagesCacher cacher = app.getProImagesCacher();
        return cacher.isAlImagesCachedFromPro();
    }
    
    public static final void notifyUpdate(Context context) {
        Intent i = new Intent(KEY_UPDATE_LAYAPP_DATA);
        context.sendBroadcast(i);
    }
    
    public static void show(Context context) {
        if(isProBannerShow(context))
            showForce(context);
    }
    
    public static void showForce(Context context) {
        Intent i = new Intent(context, ProBanerActivity.class);
        context.startActivity(i);
    }
    
    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an activity.
     * FLAG_ACTIVITY_SINGLE_TOP reuses the screen if it is already on top.
     */
    public static void showFromPush(Context context) {
        if(isProBannerShow(context)) {
            Intent i = new Intent(context, ProBanerActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(i);
        }
    }

    @Override
    public void onClick(View v) {
        // The data is read again at click time. A non-empty link wins over the app id. When both
        // are empty, the click only sends the analytics event.
        if(v == buyButton) {
            ProBannerData data = getUpgradeData(this);
            if(data!=null) {
                Utils.googleActionSend("layapp", "click", "banner", this);
                if(!TextUtils.isEmpty(data.getAppLink())) {
                    String link = data.getAppLink();
                    Utils.showBrowser(link, this);
                } else {
                    if(!TextUtils.isEmpty(data.getAppId())) {
                        String packageName = data.getAppId();
                        Utils.showMarketPage(packageName, this);
                    }
                }
            }
        }
    }
}
