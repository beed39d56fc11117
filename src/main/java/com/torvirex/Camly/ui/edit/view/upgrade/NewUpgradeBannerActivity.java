/*
 * Shows a full-screen upgrade offer built from the stored UpgradeBannerModel: a paged set of
 * cached images, the reference price next to the offer price, a rounded discount percentage and,
 * during a sale, a live countdown. onCreate binds the views, creates the billing helper, then
 * setViews decides the sale state, picks which purchase control to show and fills in the prices.
 * The activity finishes early when there is no model or the images are missing or not all cached.
 * The buy button starts a purchase of the sale or regular product; an applied purchase is recorded
 * in the model, reported to analytics and followed by an UpgradeBannerManager install that closes
 * the screen. The isSaleTimerExist flag is computed once in setViews and read by the price,
 * analytics, purchase and install code.
 */
package com.torvirex.Camly.ui.edit.view.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.service.managers.UpgradeBannerManager;
import com.torvirex.Camly.service.managers.scheduler.ScheduleManager;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.pro_baner.AutoscrollListener;
import com.torvirex.Camly.ui.pro_baner.IconPageIndicator;
import com.torvirex.Camly.ui.pro_baner.ProBannerAdapter;
import com.torvirex.Camly.ui.shop.BuyHelper;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.biling.IabResult;
import com.torvirex.Camly.utils.biling.Purchase;
import com.torvirex.camlypro.R;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;

@SuppressWarnings("ALL")
public class NewUpgradeBannerActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Intent extra holding the enum constant's name, which updateStartType turns back into a
     * StartType with valueOf.
     */
    private static final String KEY_START_TYPE = "start_type";
    /**
     * Broadcast action sent at the end of onPurchaseApplay once the upgrade purchase has been
     * recorded.
     */
    public static final String UPGRADE_PRO_PURCHASED = "com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity.UPGRADE_PRO_PURCHASED";

    private SettingsApp settingsApp;
    /**
     * Set only in setViews and forced to false when the model is already bought; it selects
     * between the sale and regular product id and price.
     */
    private boolean isSaleTimerExist = false;

    /**
     * The constant name travels as an intent extra; for the analytics label underscores are
     * stripped, so new_ is reported as "new".
     */
    public enum StartType{
        button,
        share,
        push,
        new_
    };

    private UpgradeBannerModel model;

    private ViewPager pagerView;
    private ProBannerAdapter adapter;
    private IconPageIndicator pagerIndicator;

    private TextView title;
    private View timerLayout;
    private TextView timer;
    private TextView percentTop;
    private TextView buyButton;
    private TextView priceSubItems;
    private TextView percentBottom;
    private TextView installButton;
    private View installedButton;
    private View waiterView;
    private TextView expiresIn;
    private View baseLayout;
    private View topLayout;

    private Handler timerHandler;
    private AutoscrollListener autoscrollListener;
    private BuyHelperImpl buyHelper;

    private String previousScreen;

    /**
     * Stays share when the intent carries no start type extra.
     */
    private StartType startType = StartType.share;


    /**
     * Does nothing when the settings report everything free or products free; a null startType
     * leaves the extra out, so the activity keeps its default of share.
     */
    public static void show(StartType startType, Context context){
        if(!new SettingsApp(context).isAllFree() && !new SettingsApp(context).isProductsFree()) {
            Intent i = new Intent(context, NewUpgradeBannerActivity.class);
            if(startType != null) {
                i.putExtra(KEY_START_TYPE, startType.toString());
            }
            context.startActivity(i);
        }
    }
    public static void showFromPush(Context context){
        if(!new SettingsApp(context).isAllFree() && !new SettingsApp(context).isProductsFree()) {
            final StartType startType = StartType.push;
            Intent i = new Intent(context, NewUpgradeBannerActivity.class);
            i.putExtra(KEY_START_TYPE, startType.toString());
            // NEW_TASK lets the activity start from a non-activity context; SINGLE_TOP reuses an
            // instance already on top of the task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(i);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Disables the exit animation, matching the disabled enter animation in onCreate.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        if(buyButton == v) {
            // The waiter replaces all buttons until a BuyHelperImpl callback switches back to buy
            // or install.
            showWaiter();
            buyHelper.buyPackage(isSaleTimerExist ? model.getProduct_sale_id() : model.getProduct_id());
        }
        if(installButton == v){
            // Install without a purchase: no bought flag and no transaction id.
            startInstall(false, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result to the billing helper first so it can complete the purchase flow it
        // started.
        buyHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the activity opens without an enter animation.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_banner_new);
        title = (TextView) findViewById(R.id.title);
        timerLayout = findViewById(R.id.timer_layout);
        timer = (TextView) findViewById(R.id.timer);
        percentTop = (TextView) findViewById(R.id.percent_top);
        buyButton = (TextView) findViewById(R.id.buy_button);
        priceSubItems = (TextView) findViewById(R.id.price_sub_items);
        percentBottom = (TextView) findViewById(R.id.percent_bottom);
        installButton = (TextView) findViewById(R.id.install_button);
        waiterView = findViewById(R.id.waiter);
        baseLayout = findViewById(R.id.baseLayout);
        installedButton = findViewById(R.id.installedButton);
        topLayout = findViewById(R.id.topLayout);
        expiresIn = (TextView) findViewById(R.id.expires_in);
        timerHandler = new Handler();

        settingsApp = new SettingsApp(this);

        // The helper must exist before setViews wires the buy button to onClick, which calls it.
        buyHelper = new BuyHelperImpl(this);
        buyHelper.onCreate();

        // setViews may call finish(), but that does not return from onCreate, so updateStartType
        // and screen tracking still run; tracking must follow setViews because it reads
        // isSaleTimerExist.
        setViews();
        updateStartType();

        GoogleAnalyticsUtils instance = GoogleAnalyticsUtils.getInstance(this);
        // Saved so onPurchaseApplay can briefly attribute its analytics action to the screen shown
        // before the banner.
        previousScreen = instance.getScreen();
        instance.trackScreen(isSaleTimerExist ? "android.camly.ui.banner.ProSale" : "android.camly.ui.banner.Pro");
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting timer and pager advance; otherwise they would keep firing
        // against the views of a destroyed activity.
        timerHandler.removeCallbacks(timerRunnable);
        // The listener is null when displayPagger finished early instead of building the pager.
        if (autoscrollListener != null) autoscrollListener.clearScroll();
        buyHelper.onDestroy();
        super.onDestroy();
    }


    /**
     * Reloads the model only if it is null; finishes when the image list is null, empty or not
     * fully cached, otherwise connects adapter, indicator and autoscroll listener.
     */
    private void displayPagger() {
        pagerView = (ViewPager) findViewById(R.id.pager);
        pagerIndicator = (IconPageIndicator) findViewById(R.id.pager_indicator);
        if(settingsApp == null) settingsApp = new SettingsApp(this);

        if(model == null) {
            model = settingsApp.getUpgradeBannerModel();
        }

        List<String> images = model.getImages();
        if(images == null || images.size() == 0 ){
            finish();
        } else {
            boolean isCached = BaseApplication.getInstance().getProImagesCacher().isAlImagesCached(images);
            if (!isCached) {
                finish();
            } else {
                adapter = new ProBannerAdapter(this);
                adapter.setImages(images);
                pagerView.setAdapter(adapter);
                pagerIndicator.setViewPager(pagerView);
                // start near the middle of the virtual range, aligned to the first image
                int startPosition = Integer.MAX_VALUE / 2;
                // Aligns the start to a multiple of the image count so position % size is 0:
                // Integer.MAX_VALUE / 2 is 1073741823, and with 4 images the remainder 3 gives
                // 1073741820.
                startPosition -= (startPosition % images.size());
                pagerView.setCurrentItem(startPosition);

                autoscrollListener = new AutoscrollListener(pagerView);
                pagerIndicator.setOnPageChangeListener(autoscrollListener);
            }
        }
    }

    /**
     * With no currency code the raw double is concatenated, e.g. 4.99 gives "4.99"; otherwise
     * NumberFormat uses the default locale's currency layout with the model's currency, e.g. "USD"
     * in a US locale gives "$4.99".
     */
    private String formatePrice(double priceSubItemsValue, String currencyCode) {
        String subItemsPrice;
        if(TextUtils.isEmpty(currencyCode)){
            subItemsPrice = "" + priceSubItemsValue;
        }else{
            Currency currency = Currency.getInstance(currencyCode);
            if(currency != null) {
                NumberFormat nf = NumberFormat.getCurrencyInstance();
                nf.setCurrency(currency);
                subItemsPrice = nf.format(priceSubItemsValue);
            }else{
                subItemsPrice = currencyCode + "" + priceSubItemsValue;
            }
        }
        return subItemsPrice;
    }

    /**
     * Takes the title text set by the layout and, when it is a SpannedString, adds a white colour
     * over every bold span; other text is set back unchanged.
     */
    private void formateTitle() {
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        CharSequence text = title.getText();
        if(text instanceof SpannedString){
            SpannedString spannedString = (SpannedString) text;
            // Copying keeps the existing spans, including the bold ones, so the colour is added on
            // top of them.
            SpannableString coloredText=  new SpannableString(
                    text);

            StyleSpan[] styleSpans = spannedString.getSpans(0, text.length(), StyleSpan.class);
            for(StyleSpan styleSpan : styleSpans){
                if(styleSpan.getStyle() == Typeface.BOLD){
                    int start = spannedString.getSpanStart(styleSpan);
                    int end = spannedString.getSpanEnd(styleSpan);
                    coloredText.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            title.setText(coloredText);
        }else {
            title.setText(text);
        }
    }


    /**
     * Example: reference 10.00 and offer 3.49 give 65.1, divided by 5 is 13.02, rounded to 13,
     * times 5 is 65, so "65%"; if either price is 0 or below only "%" is returned.
     */
    private String getSalePercent() {
        final String postfix = "%";
        String result = "";


        double priceForSale = isSaleTimerExist ? model.getPriceUpgradeSale() : model.getPriceUpgrade();
        double subItemsPrice = model.getPriceSubItems();
        // In only-pro mode the reference is twice the regular upgrade price, so without a sale the
        // percentage is always 50%.
        if(settingsApp.getOnlyPro()) subItemsPrice = model.getPriceUpgrade() * 2;

        if(subItemsPrice > 0 && priceForSale > 0) {
            double percent = 100d * ((subItemsPrice - priceForSale)) / subItemsPrice;

            // round to the nearest multiple of measureStep
            int measureStep = 5;
            percent = (percent / measureStep);
            percent= Math.round(percent);
            percent = ((int) percent) * measureStep;

            result += (int) percent;
        }

        return result + postfix;
    }

    private String getSaleTimer(){
        String result = "";
        long startSaleTime = model.getSaleStartTime();
        long time = System.currentTimeMillis();
        // The sale duration is in seconds while start and current times are in milliseconds, hence
        // the factor 1000.
        long endSaleTime = startSaleTime + model.getSaleDurationValue() * 1000;
        long timeLeft = endSaleTime - time;
        if(timeLeft <= 0){
            result = "00:00:00";
        }else{
            // Example: 3725000 ms left is 3725 s, giving 5 s, 2 min and 1 h, shown as "01:02:05";
            // hours are not wrapped and can exceed two digits.
            timeLeft = timeLeft / 1000;
            long sec = (timeLeft % 60);
            long min = (timeLeft / 60) % 60;
            long h = (timeLeft / 60) / 60;
            result = String.format("%s:%s:%s",
                    h < 10 ? ("0" + h) : h,
                    min < 10 ? ("0" + min) : min,
                    sec < 10 ? ("0" + sec) : sec);
        }
        return result;
    }

    /**
     * Reposts itself every 100 ms until onDestroy removes it, and keeps showing "00:00:00" once
     * the sale time has passed.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            timer.setText(getSaleTimer());
            timerHandler.postDelayed(timerRunnable, 100);
        }
    };

    /**
     * True only when a sale has started, the show count has reached the threshold and strictly
     * more than the duration has elapsed.
     */
    private boolean isSaleEnd(){
        boolean result = false;
        if( model.getSaleStartTime() > 0) {
            boolean showsLimitedSale = settingsApp.getUpgradeBannerShows() >= model.getShowsBeforeSaleValue();
            long sinceStartSale = System.currentTimeMillis() - model.getSaleStartTime();
            boolean saleTimeFinished = sinceStartSale  > ( model.getSaleDurationValue() * 1000);
            result =  showsLimitedSale && saleTimeFinished;
        }
        return result;
    }


    /**
     * saleTimeFinished is true when the sale has not started or is still running; at exactly the
     * duration neither this nor isSaleEnd holds, so the banner shows the regular price without
     * resetting the sale.
     */
    private boolean isSaleTimerShow() {
        boolean result = false;
        boolean limitedSale = settingsApp.getUpgradeBannerShows() >= model.getShowsBeforeSaleValue();
        long sinceStartSale = System.currentTimeMillis() - model.getSaleStartTime();
        boolean saleTimeFinished = !(model.getSaleStartTime() > 0 && sinceStartSale  >= ( model.getSaleDurationValue() * 1000));
        result =  limitedSale && saleTimeFinished;
        return result;
    }

    private void setViews() {
        model = settingsApp.getUpgradeBannerModel();
        if(model == null){
            finish();
        }else {

            // check sale end
            if(isSaleEnd()){
                // Resetting the start time to 0 and the show counter to 1 begins a new cycle; if
                // the threshold is 1 or lower the sale restarts at once below.
                model.setSaleStartTime(0);
                settingsApp.setUpgradeBannerModel(model);
                settingsApp.setUpgradeBannerShows(1);
            }

            isSaleTimerExist = isSaleTimerShow();

            // if buyed disable sale
            if(model.isBuyed()){
                isSaleTimerExist = false;
            }

            // if first start timer then show it
            if( isSaleTimerExist && model.getSaleStartTime() <= 0) {
                model.setSaleStartTime(System.currentTimeMillis());
                settingsApp.setUpgradeBannerModel(model);
            }


            //check buy
            showBuyButton();
            if(model.isBuyed()) {
                showInstallButton();
            }
            if(model.isByedAll()) {
                showInstallButton();
            }
            if(model.isInstalledAndFreeAll(this)) {
                showInstalledButton();
            }


            String salePercent = getSalePercent();
            percentTop.setText(salePercent);
            percentBottom.setText(salePercent);


            // format items price
            double priceSubItemsValue = model.getPriceSubItems();
            // Uses the same doubling as getSalePercent so the shown reference price matches the
            // percentage.
            if(settingsApp.getOnlyPro()) priceSubItemsValue = model.getPriceUpgrade() * 2;

            String subItemsPrice = formatePrice(priceSubItemsValue, model.getCurrency());
            priceSubItems.setText(subItemsPrice);

            // format buy price
            double priceUpgradeValue = isSaleTimerExist ? model.getPriceUpgradeSale() : model.getPriceUpgrade();
            String price = formatePrice(priceUpgradeValue, model.getCurrency());
            // The formatted price is passed as the single format argument of the button's resource
            // string.
            String buyStr = getString(R.string.upgrade_bunner_buy_button);
            buyStr = String.format(buyStr, price);
            buyButton.setText(buyStr);
            buyButton.setOnClickListener(this);
            installButton.setOnClickListener(this);

            //timer visibility
            timerLayout.setVisibility(isSaleTimerExist ? View.VISIBLE : View.GONE);
            if(isSaleTimerExist){
                // Runs once immediately to fill in the timer text and start the repost loop.
                timerRunnable.run();
                timerLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.upgrade_down));
            }

            baseLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.upgrade_scale));
            // May finish the activity if the images are not usable.
            displayPagger();
            formateTitle();

            expiresIn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
            expiresIn.setText(expiresIn.getText());
        }
    }

    /**
     * Each show method makes exactly one of the installed button, install button, buy button and
     * waiter visible and hides the other three.
     */
    private void showBuyButton(){
        installedButton.setVisibility(View.GONE);
        installButton.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);
        waiterView.setVisibility(View.GONE);
    }

    private void showInstallButton(){
        installedButton.setVisibility(View.GONE);
        installButton.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.GONE);
        waiterView.setVisibility(View.GONE);
    }

    private void showInstalledButton(){
        installedButton.setVisibility(View.VISIBLE);
        installButton.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
        waiterView.setVisibility(View.GONE);
    }

    private void showWaiter(){
        installedButton.setVisibility(View.GONE);
        installButton.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
        waiterView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the banner content, then starts the install; the listener finishes the activity when
     * loading ends or succeeds, and on success also hides the pro button in the stored model and
     * broadcasts an update event.
     */
    private void startInstall(boolean isBuyed, String txId) {
        baseLayout.setVisibility(View.GONE);

        UpgradeBannerManager upgradeBannerManager = new UpgradeBannerManager(this);
        upgradeBannerManager.install(isSaleTimerExist, isBuyed, txId);
        upgradeBannerManager.setListener(new UpgradeBannerManager.Listener() {
            @Override
            public void onLoadStart() { }

            @Override
            public void onLoadEnd() {
                finish();
            }

            @Override
            public void onLoadSucess() {
                model.setProButtonShow(false);
                settingsApp.setUpgradeBannerModel(model);
                sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON"));
                finish();
            }
        });
    }


    /**
     * A start type string that matches no StartType constant makes valueOf throw
     * IllegalArgumentException.
     */
    private void updateStartType() {
        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(KEY_START_TYPE)){
            String startTypeString = getIntent().getExtras().getString(KEY_START_TYPE);
            if(!TextUtils.isEmpty(startTypeString)){
                startType = StartType.valueOf(startTypeString);
            }
        }
    }

    /**
     * Connects billing callbacks to the banner's button states and to the post-purchase steps.
     */
    private class BuyHelperImpl extends BuyHelper {

        public BuyHelperImpl(Activity context) {
            super(context);
        }

        @Override
        protected void onFailedToCreateIabHelper(IabResult result) {
            // Restores the buy button, then shows a dialog unless everything is free; any
            // exception while building or showing it is only printed.
            showBuyButton();
            try {
                if(!NewUpgradeBannerActivity.this.settingsApp.isAllFree()){
                    Context context = NewUpgradeBannerActivity.this;
                    AlertDialog.Builder bld = new AlertDialog.Builder(NewUpgradeBannerActivity.this);
                    bld.setMessage(context.getString(R.string.shop_buy_error_dialog_market_not_exist));
                    bld.setNeutralButton("OK", null);
                    AlertDialog dialog = bld.create();
                    dialog.show();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPurchaseApplay(Purchase purchase) {
            super.onPurchaseApplay(purchase);
            Utils.googleItemSend(NewUpgradeBannerActivity.this, purchase.getOrderId(), purchase.getSku(), purchase.getSku(), "filter",
                    isSaleTimerExist ? model.getPriceUpgradeSale() : model.getPriceUpgrade(),
                    1,
                    model.getCurrency());


            GoogleAnalyticsUtils instance = GoogleAnalyticsUtils.getInstance(NewUpgradeBannerActivity.this);
            String currentScreen = instance.getScreen();
            // Switches to the screen seen before the banner just for the action event below, only
            // when both screen names are present, then restores the current one.
            if(!TextUtils.isEmpty(previousScreen) && !TextUtils.isEmpty(currentScreen)) {
                instance.setScreen(previousScreen);
            }
            // The action label is the start type name with underscores removed.
            Utils.googleActionSend("banner", "upgrade", startType.toString().replaceAll("_",""), NewUpgradeBannerActivity.this);
            if(!TextUtils.isEmpty(currentScreen)) {
                instance.setScreen(currentScreen);
            }


            // Records the SKU and persists the model before the install starts, so the bought
            // state is saved even if the install does not finish.
            model.addByed(purchase.getSku());
            SettingsApp settings = new SettingsApp(NewUpgradeBannerActivity.this);
            settings.setUpgradeBannerModel(model);
            UpgradeBannerManager.setBundlesBought(model, NewUpgradeBannerActivity.this);




            showInstallButton();
            // This install passes the bought flag and the order id, unlike the install button
            // path.
            startInstall(true, purchase.getOrderId());



            // update schedules
            new ScheduleManager(NewUpgradeBannerActivity.this).updateSchedules();

            // purchased event
            sendBroadcast(new Intent(UPGRADE_PRO_PURCHASED));
        }

        @Override
        protected void onPurchaseFailed(Purchase purchase) {
            // A failed purchase moves from the waiter back to the buy button so the user can try
            // again.
            showBuyButton();
        }

        @Override
        protected void onPurchaseVerifyFailed(Purchase purchase) {
            // A purchase that fails verification is handled like a failed one.
            showBuyButton();
        }
    }
}
