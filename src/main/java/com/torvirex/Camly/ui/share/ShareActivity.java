/*
 * Takes an edited image, passed in as a URL plus a JSON-serialized edit History, saves it to a
 * file, and then shows a gallery notification, opens a matching share app or opens the system
 * chooser. onCreate reads the extras, swaps URLs for disk-cache files where it can, fills the size
 * labels and the preview, and starts a dedicated save HandlerThread. A tap on a save button goes
 * through startSaveTarget, which picks the source URL, History, output size, format and quality.
 * startSave then either reuses an existing output file or posts a SaveProcessRunnable to the save
 * thread. A non-null saveProcessRunnable marks a save in progress and makes close and back ask for
 * confirmation; onSuccess and onFail clear it, stop progressRunnable and hide the progress panel.
 */
package com.torvirex.Camly.ui.share;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvirex.Camly.service.errors.HandledException;
import com.torvirex.Camly.service.managers.UpgradeBannerManager;
import com.torvirex.Camly.service.managers.ads.AdsManager;
import com.torvirex.Camly.service.managers.ads.AdsManagerFactory;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.actions_history.History;
import com.torvirex.Camly.ui.edit.actions_history.actions.CollageAction;
import com.torvirex.Camly.ui.edit.actions_history.serealization.HistoryToJson;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;
import com.torvirex.Camly.utils.view.WaiterDrawable;
import com.torvirex.camlypro.R;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ShareActivity";
    /**
     * Intent extra key for the image URL written by show and read in onCreate.
     */
    private static String KEY_URL = "KEY_URL";

    /**
     * Intent extra key for the History JSON written by show; onCreate finishes the screen when it
     * is absent.
     */
    private static String KEY_HISTORY = "KEY_HISTORY";
    private View closeView;
    private View logoView;

    private View choicerCustom;
    private View choicerNormal;
    private View choicerHigh;

    private View checkboxCustom;
    private View checkboxNormal;
    private View checkboxHigh;

    private TextView sizeTextCustom;
    private TextView sizeTextNormal;
    private TextView sizeTextHigh;
    private EditText editText;
    private ImageView previewView;
    private ProgressBar progressBar;
    private View panelProgress;

    private AdView facebookAdView;

    private String url;
    /**
     * JPEG/PNG quality passed to the save; onSizeChosen in the custom dialog changes it, and the
     * custom size path uses it.
     */
    public int saveQuality = 100;

    /**
     * Output format for the custom size path only; the other paths pass JPEG explicitly.
     */
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * Null until the custom dialog returns a size. While it is null, the custom path passes -1 for
     * both dimensions.
     */
    private Rect customSize = null;
    private History history;
    /**
     * Displayed progress as a fraction, multiplied by 10000 before it is given to the ProgressBar.
     */
    private double progressBarProgress = 0;
    /**
     * Ceiling that progressRunnable may creep up to; set together with the current value in
     * notifyProgressSave.
     */
    private double progressBarSubprogress = 0;
    /**
     * MD5 of the incoming History JSON, the first part of the output file prefix, so different
     * edits give different file names.
     */
    private String historyJsonMd5;
    protected Handler progressHandler;
    protected Runnable progressRunnable = new Runnable() {
        // Advances the bar by 0.0006 per 100 ms tick (6 bar units) but never past
        // progressBarSubprogress. For example, from 0.50 with a ceiling of 0.53 it takes 50 ticks,
        // about 5 seconds, to reach 5300 and then holds there.
        @Override
        public void run() {
            if (progressBarProgress + 0.0006f <= progressBarSubprogress) {
                progressBarProgress += 0.0006f;
                progressBar.setProgress((int) (progressBarProgress * 10000));
            }
            // Reposts itself every 100 ms until progressHandler.removeCallbacks(progressRunnable)
            // runs in onSuccess, onFail, updateProgressAutoincrement or the confirmed exit dialog.
            progressHandler.postDelayed(this, 100);
        }
    };
    /**
     * Background thread with its own Looper; saveHandler posts each SaveProcessRunnable here so
     * encoding runs off the UI thread.
     */
    private HandlerThread saveHandlerThread;
    private Handler saveHandler = null;
    /**
     * Non-null while a save is in progress. startSave cancels the previous one before starting
     * another, and close/back check it to decide whether to confirm.
     */
    private SaveProcessRunnable saveProcessRunnable = null;
    private SaveSizeType saveSizeType = SaveSizeType.normal;
    public static final String EVENT_IMAGE_SAVE_SUCCESS = "EVENT_IMAGE_SAVE_SUCCESS";
    private SaveTarget saveTarget = SaveTarget.library;

    /**
     * Created in onCreate and passed to every SaveProcessRunnable.
     */
    private ProgressCounter progressCounter;

    /**
     * Debounce flag for onClick; cleared on each accepted tap and set back 500 ms later.
     */
    private boolean isClickable = true;
    private UpgradeBannerManager upgradeBannerManager = null;
    private AdsManager adsManagerBeforeSave;
    private AdsManager adsManagerAfterSave;
    /**
     * Cached size of the last preview image, filled lazily by getNormalSize. It decides whether a
     * requested size can be rendered from the preview instead of the original.
     */
    private Rect normalSaveSize;
    private SaveErrorsSender saveErrorsSender;
    private View saveAsInstagram;
    private View saveAsTwitter;
    private View saveAsFacebook;
    private View saveAsOther;
    private View saveAsLibrary;
    /**
     * Cached original image size, filled lazily by getOriginalImageSize; it stays null if reading
     * the size throws IOException, so the next call tries again.
     */
    private Rect originalImageSize;
    private BroadcastReceiver proUpdateReceiver = new BroadcastReceiver() {
        // Runs initFacebookAdBanner again when the app-wide upgrade broadcast arrives, so the
        // banner hides once UpgradeBannerManager.isShowNow turns false.
        @Override
        public void onReceive(Context context, Intent intent) {
            initFacebookAdBanner();
        }
    };

    /**
     * Which size option is ticked; setSaveSizeNormal selects normal in onCreate.
     */
    private enum SaveSizeType {
        normal, custom, high
    }

    /**
     * Where the saved file goes next; onSuccess dispatches on it, and the social values also fix
     * the output box in startSaveTarget.
     */
    private enum SaveTarget {
        library, instagram, twitter, facebook, other
    }

    /**
     * Serializes the History to JSON so it can travel as a String extra; onCreate parses it back
     * with the same HistoryToJson class.
     */
    public static final void show(final String url, History history, final Context context) {
        final String json = new HistoryToJson().toJson(history);
        final Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_HISTORY, json);
        context.startActivity(intent);
    }

    /**
     * Posts a notification that opens the saved image in a viewer when tapped. Any Throwable is
     * printed and swallowed, so a failed notification never breaks the save flow.
     */
    public static void showNotify(String uri, Bitmap image, final Context context) {
        try {
            if (!uri.startsWith("file://"))
                uri = "file://" + uri;
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(uri), "image/*");

            // A random request code keeps separate PendingIntents from being merged when their
            // intents differ only in data.
            PendingIntent pIntent = PendingIntent.getActivity(context, Utils.randomInt(65000), intent, 0);

            int notificationId = 1;
            String text = context.getString(R.string.edit_share_save_saved_success);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pIntent);
            builder.setContentText(text);
            builder.setContentTitle(Utils.getApplicationName(context));
            builder.setTicker(text);
            builder.setSmallIcon(R.drawable.ic_notify);
            if(false)
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            if (image != null)
                builder.setLargeIcon(image);

            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

            Notification noti = builder.getNotification();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Auto-cancel removes the notification once the user taps it.
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            // The same id of 1 is used every time, and cancelling first means a new save replaces
            // the previous notification instead of stacking.
            notificationManager.cancel(notificationId);
            notificationManager.notify(notificationId, noti);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * May be called from any thread: the log goes to saveErrorsSender directly, but the EditText
     * is only touched on the main looper. The field is hidden in onCreate, so the text is
     * collected without being shown.
     */
    public void addEditText(final String text) {
        saveErrorsSender.addLog(text);
        saveErrorsSender.updateAction();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                editText.append(text);
            }
        });
    }

    /**
     * Full-resolution output size: scales the last crop corners to the original image size and
     * takes the distances from corner 0 to corner 1 as width and from corner 0 to corner 3 as
     * height, rounded. Falls back to the preview size when the history, URL or original size is
     * missing.
     */
    public Rect getMaxSize() {
        if (history != null && url != null) {
            final Rect originalImageSize = getOriginalImageSize();
            if (originalImageSize != null) {
                PointF[] lastData = history.getLastCropData();
                PointF[] matched = UtilsRect.getScaled(lastData, originalImageSize.width(), originalImageSize.height());
                double width = UtilsRect.distance(matched[0], matched[1]);
                double height = UtilsRect.distance(matched[0], matched[3]);
                return new Rect(0, 0, (int) Math.round(width), (int) Math.round(height));
            }
        }
        return getNormalSize();
    }

    /**
     * Jumps the bar to progress and sets the ceiling that progressRunnable may creep toward until
     * the next update.
     */
    public void notifyProgressSave(double progress, double max) {
        progressBarSubprogress = max;
        progressBarProgress = progress;
        progressBar.setProgress((int) (progressBarProgress * 10000));
    }

    /**
     * Back during a save asks for confirmation, because leaving would abandon the running
     * SaveProcessRunnable.
     */
    @Override
    public void onBackPressed() {
        if (saveProcessRunnable != null) {
            showExitDialog();
        } else {
            close();
        }
    }

    /**
     * Only logs on the main thread; the argument is not used.
     */
    public void onCancelProcess(Runnable saveProcessRunnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "saveProcess canceled");
            }
        });
    }

    /**
     * Taps within 500 ms of an accepted tap are ignored, which stops a double tap from starting
     * two saves. Each view is compared by identity, and at most one branch matches.
     */
    @Override
    public void onClick(View v) {
        if (!isClickable)
            return;

        isClickable = false;
        // Re-enables taps after 500 ms on the main looper, whatever the tap did.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                isClickable = true;
            }
        }, 500);


        // Save buttons record the target before startSaveTarget, which reads saveTarget to choose
        // size and format.
        if (saveAsLibrary == v) {
            saveTarget = SaveTarget.library;
            startSaveTarget();
        }
        if (saveAsInstagram == v) {
            saveTarget = SaveTarget.instagram;
            startSaveTarget();
        }
        if (saveAsTwitter == v) {
            saveTarget = SaveTarget.twitter;
            startSaveTarget();
        }
        if (saveAsFacebook == v) {
            saveTarget = SaveTarget.facebook;
            startSaveTarget();
        }
        if (saveAsOther == v) {
            saveTarget = SaveTarget.other;
            startSaveTarget();
        }

        if (choicerCustom == v)
            setSaveSizeCustom();
        if (choicerNormal == v)
            setSaveSizeNormal();
        if (choicerHigh == v)
            setSaveSizeHigh();
        // Same confirm-or-close rule as onBackPressed.
        if (closeView == v) {
            if (saveProcessRunnable != null) {
                showExitDialog();
            } else {
                close();
            }
        }
        if (logoView == v) {
        }
    }

    /**
     * Re-runs updateOrientation on rotation so the preview visibility matches the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOrientation();
    }

    /**
     * Drops ImageLoader's memory cache and requests GC now and again 100 ms later on the main
     * looper, to free memory before large bitmaps are decoded for the save.
     */
    protected void clearMem() {
        ImageLoader.getInstance().clearMemoryCache();
        System.gc();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                System.gc();
            }
        }, 100);
    }

    /**
     * Objects that other methods rely on (saveErrorsSender, ads managers, upgradeBannerManager,
     * progressCounter) are created before super.onCreate and before any view lookups. Every later
     * step depends on url and history, so either one being missing finishes the screen early.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GoogleAnalyticsUtils.getInstance(this).trackScreen("android.camly.ui.share");
        saveErrorsSender = new SaveErrorsSender(this);
        initAds();
        upgradeBannerManager = new UpgradeBannerManager(this);
        progressCounter = new ProgressCounter(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        closeView = findViewById(R.id.close);
        logoView = findViewById(R.id.logo);

        panelProgress = findViewById(R.id.share_progress_view);
        // The progress overlay stays hidden until startSaveTarget shows it.
        panelProgress.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.save_progress_bar);
        editText = (EditText) findViewById(R.id.editText);
        editText.setVisibility(View.GONE);
        previewView = (ImageView) findViewById(R.id.preview);

        choicerCustom = findViewById(R.id.choicer_custom);
        choicerNormal = findViewById(R.id.choicer_normal);
        choicerHigh = findViewById(R.id.choicer_high);

        checkboxCustom = findViewById(R.id.checkbox_custom);
        checkboxNormal = findViewById(R.id.checkbox_normal);
        checkboxHigh = findViewById(R.id.checkbox_high);

        sizeTextCustom = (TextView) findViewById(R.id.size_text_custom);
        sizeTextNormal = (TextView) findViewById(R.id.size_text_normal);
        sizeTextHigh = (TextView) findViewById(R.id.size_text_high);

        saveAsLibrary = findViewById(R.id.save_as_library);
        saveAsInstagram = findViewById(R.id.save_as_instagram);
        saveAsTwitter = findViewById(R.id.save_as_twitter);
        saveAsFacebook = findViewById(R.id.save_as_facebook);
        saveAsOther = findViewById(R.id.save_as_other);

        saveAsLibrary.setOnClickListener(this);
        saveAsInstagram.setOnClickListener(this);
        saveAsTwitter.setOnClickListener(this);
        saveAsFacebook.setOnClickListener(this);
        saveAsOther.setOnClickListener(this);

        choicerCustom.setOnClickListener(this);
        choicerNormal.setOnClickListener(this);
        choicerHigh.setOnClickListener(this);

        closeView.setOnClickListener(this);
        logoView.setOnClickListener(this);

        // progressHandler is bound to the main thread because progressRunnable touches the
        // ProgressBar.
        progressHandler = new Handler();
        saveHandlerThread = new HandlerThread("Save thread");
        // The save thread must be started before getLooper is called, otherwise there is no Looper
        // to bind saveHandler to.
        saveHandlerThread.setPriority(Thread.MAX_PRIORITY);
        saveHandlerThread.start();
        saveHandler = new Handler(saveHandlerThread.getLooper());

        this.url = getIntent().getExtras().getString(KEY_URL);
        if (TextUtils.isEmpty(this.url)) {
            finish();
        } else {
            updateUrlFromCache();
            saveErrorsSender.setUri(url);
            String historyJson = getIntent().getExtras().getString(KEY_HISTORY);
            if (historyJson == null) {
                finish();
            } else {
                // The hash is taken from the raw JSON before parsing, so the same edits always map
                // to the same output file prefix.
                historyJsonMd5 = Utils.md5(historyJson);
                saveErrorsSender.setHistoryJson(historyJson);
                this.history = new HistoryToJson().fromJson(historyJson, this);
                // Does the same cache swap for the History's initial URL; a miss is only logged as
                // a handled exception and the screen carries on.
                boolean isFroCacheLoad = historyUrlUpdated();
                if (!isFroCacheLoad)
                    HandledException.logHandledThrow("ShareActivity cached bitnap not found.", null);
                // Must run after history is parsed, because getNormalSize reads the last preview
                // URL from it.
                setSaveSizeNormal();
                loadPreview();
                hideNotInstalldeViews();
                updateOrientation();
                // Runs on a background thread and fills the high-size label when it finishes.
                updateOriginalSize();

                showBeforeSaveAds();
                initFacebookAdBanner();
                // Registration is wrapped so a failure here does not abort onCreate; onDestroy
                // unregisters with a matching guard.
                try {
                    registerReceiver(proUpdateReceiver, new IntentFilter("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON"));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when the History's initial URL was replaced by an existing disk-cache
     * file; false covers a null history, an empty URL or a cache miss.
     */
    private boolean historyUrlUpdated() {
        boolean r = false;
        if (this.history != null) {
            String url = this.history.innerGetInitUrl();
            if (!TextUtils.isEmpty(url)) {
                File source = ImageLoader.getInstance().getDiskCache().get(url);
                if (source != null && source.exists()) {
                    url = "file://" + source.getAbsolutePath();
                    Log.e(TAG, "history initUrl switched to " + url);
                    this.history.innerSetInitUrl(url);
                    r = true;
                }
            }
        }
        return r;
    }

    /**
     * Leaves url unchanged when the disk cache has no existing file for it.
     */
    private void updateUrlFromCache() {
        if (!TextUtils.isEmpty(this.url)) {
            File source = ImageLoader.getInstance().getDiskCache().get(this.url);
            if (source != null && source.exists()) {
                this.url = "file://" + source.getAbsolutePath();
                Log.e(TAG, "uri switched to " + this.url);
            }
        }
    }

    /**
     * Creates the banner once, only while UpgradeBannerManager.isShowNow is true, and adds it at
     * the bottom of the progress overlay so it is seen during a save. Later calls never create a
     * second view; they only hide the existing one when isShowNow has become false.
     */
    private void initFacebookAdBanner() {
        if (facebookAdView == null) {
            if (UpgradeBannerManager.isShowNow(this)) {
                facebookAdView = new AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                ((FrameLayout) panelProgress).addView(facebookAdView, params);
                facebookAdView.loadAd();
            }
        } else {
            if (!UpgradeBannerManager.isShowNow(this))
                facebookAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Computes the high-size label off the main thread, because reading the original image size
     * may decode file headers. The ImageDecoderUtils.getOptimalImageSize result is clamped to the
     * original: for an original of 4000x3000 and a result of 5000x2000, the width exceeds 4000, so
     * 4000x3000 is used. The crop corners are then scaled to that size, as in getMaxSize.
     */
    private void updateOriginalSize() {
        new Thread() {
            @Override
            public void run() {
                final Rect originalImageSize = getOriginalImageSize();
                if(originalImageSize != null && history != null) {
                    Rect optimalSize = ImageDecoderUtils.getOptimalImageSize(originalImageSize);
                    if (optimalSize != null) {

                        if (optimalSize.width() > originalImageSize.width() || optimalSize.height() > originalImageSize.height())
                            optimalSize.set(0, 0, originalImageSize.width(), originalImageSize.height());

                        PointF[] lastData = history.getLastCropData();
                        PointF[] matched = UtilsRect.getScaled(lastData, optimalSize.width(), optimalSize.height());
                        final int width = (int) Math.round(UtilsRect.distance(matched[0], matched[1]));
                        final int height = (int) Math.round(UtilsRect.distance(matched[0], matched[3]));
                        saveErrorsSender.setOriginalSize(width + "x" + height);
                        // TextView updates must happen on the main looper, so only the final label
                        // text is posted back.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ShareActivity.this.sizeTextHigh.setText(width + "x" + height);
                            }
                        });
                    }
                }
            }
        }.start();

    }

    /**
     * Both managers are built up front so onDestroy can release them whether or not they were
     * shown.
     */
    private void initAds() {
        adsManagerBeforeSave = new AdsManagerFactory().createFroBeforeSave(this);
        adsManagerAfterSave = new AdsManagerFactory().createFroAfterSave(this);
    }

    /**
     * Before-save ads appear only while UpgradeBannerManager.isShowNow is true; any failure is
     * swallowed so the screen still opens.
     */
    private void showBeforeSaveAds() {
        try {
            if (UpgradeBannerManager.isShowNow(this))
                if (adsManagerBeforeSave != null)
                    adsManagerBeforeSave.show(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public AdsManager getAdsManagerAfterSave() {
        return adsManagerAfterSave;
    }

    /**
     * Each release step has its own try/catch so one failure cannot skip the rest.
     * unregisterReceiver throws when onCreate finished early without registering, and that is
     * caught here.
     */
    @Override
    protected void onDestroy() {

        if (saveHandlerThread != null) {
            try {
                saveHandlerThread.quit();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
                saveHandlerThread.quitSafely();
        }
        try {
            if (adsManagerAfterSave != null)
                adsManagerAfterSave.destroyAds();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            if (adsManagerBeforeSave != null)
                adsManagerBeforeSave.destroyAds();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            if (facebookAdView != null)
                facebookAdView.destroy();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(proUpdateReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Clears the pending save-error action on every exit path that goes through finish, including
     * the early finishes in onCreate.
     */
    @Override
    public void finish() {
        if (saveErrorsSender != null)
            saveErrorsSender.clearAction();
        super.finish();
    }

    /**
     * A no-space error only clears the pending report; any other code sends the save error report.
     * saveProcessRunnable is cleared right away so back and close stop asking for confirmation.
     */
    protected void onFail(final int errorCode, Throwable e) {
        if (errorCode == SaveProcessRunnable.ERROR_NO_SPACE_ON_DEVICE) {
            saveErrorsSender.clearAction();
        } else {
            SaveErrorsSender.send(this);
        }
        saveProcessRunnable = null;
        HandledException.logHandledThrow("Share failed ", e);
        // UI clean-up runs on the main looper. A no-space error shows the space dialog,
        // ERROR_ATTEMPTS_END shows the apply-error dialog, and any other code only hides the
        // panel.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressHandler.removeCallbacks(progressRunnable);
                panelProgress.setVisibility(View.GONE);
                if (errorCode == SaveProcessRunnable.ERROR_NO_SPACE_ON_DEVICE) {
                    showSpaceErrorDialog();
                }
                if (errorCode == SaveProcessRunnable.ERROR_ATTEMPTS_END) {
                    showApplayErrorDialog();
                }
            }
        });
    }

    /**
     * Any failure while building or showing the dialog is swallowed.
     */
    private void showApplayErrorDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.share_dialog_error_unable_applay_changes);
            builder.setNeutralButton(R.string.shop_details_request_no_space_error_cancel, null);
            builder.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void showSpaceErrorDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.shop_details_request_no_space_error_message);
            builder.setNeutralButton(R.string.shop_details_request_no_space_error_cancel, null);
            builder.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees image memory each time the screen comes to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        clearMem();
    }

    /**
     * Clears the running-save state and stops the bar animation at once, then does the UI work on
     * the main looper. resultBitmapSize is null when startSave reused an existing file; the size
     * labels are then left unchanged. Labels are also updated only for library and other, because
     * social targets use their own box sizes rather than the chosen size.
     */
    protected void onSuccess(final String resultUrl, final Rect resultBitmapSize) {
        saveErrorsSender.clearAction();
        saveProcessRunnable = null;
        progressHandler.removeCallbacks(progressRunnable);
        // Announces the save to other components with EVENT_IMAGE_SAVE_SUCCESS before the UI work
        // is posted.
        sendBroadcast(new Intent(EVENT_IMAGE_SAVE_SUCCESS));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                saveErrorsSender.clearAction();

                trackScreenApplay();

                if (resultBitmapSize != null && (saveTarget == SaveTarget.other || saveTarget == SaveTarget.library)) {
                    if (saveSizeType == SaveSizeType.custom)
                        sizeTextCustom.setText(resultBitmapSize.width() + "x" + resultBitmapSize.height());
                    if (saveSizeType == SaveSizeType.high)
                        sizeTextHigh.setText(resultBitmapSize.width() + "x" + resultBitmapSize.height());
                }

                panelProgress.setVisibility(View.GONE);
                // Exactly one handler runs, chosen by the saveTarget that was current when the
                // save was started.
                if (saveTarget == SaveTarget.facebook)
                    shareByName("facebook", resultUrl);
                if (saveTarget == SaveTarget.twitter)
                    shareByName("twitter", resultUrl);
                if (saveTarget == SaveTarget.instagram)
                    shareByName("instagram", resultUrl);
                if (saveTarget == SaveTarget.other)
                    shareOther(resultUrl);
                if (saveTarget == SaveTarget.library)
                    shareLibrary(resultUrl);

                showAfterSaveAds();
            }
        });
    }

    /**
     * Maps the size option to the label sent with the apply event: custom gives Custom, high gives
     * Large, and normal gives Medium.
     */
    private void trackScreenApplay() {
        String size = "Medium";
        if (this.saveSizeType == SaveSizeType.custom)
            size = "Custom";

        if (this.saveSizeType == SaveSizeType.high)
            size = "Large";

        if (this.saveSizeType == SaveSizeType.normal)
            size = "Medium";

        GoogleAnalyticsUtils.getInstance(this).trackScreen("android.camly.ui.share." + size + ".Apply");
    }

    private void showAfterSaveAds() {
        upgradeBannerManager.showBanner();
    }

    /**
     * Starting a new save first cancels any running one and removes it from the save queue. The
     * prefix joins the history hash, size, quality, format and size type, plus the target name for
     * social targets. For example, an instagram save at 1080x810 gives
     * "<hash>_1080x810_100JPEGnormalinstagram", and high gives "<hash>_-1x-1_80JPEGhigh".
     */
    protected void startSave(int factor, String uri, Context context, int saveWidth, int saveHeight, History history, Bitmap.CompressFormat dialogCompressFormat, int quality) {
        if (saveProcessRunnable != null) {
            saveProcessRunnable.cancel();
            saveHandler.removeCallbacks(saveProcessRunnable);
            saveProcessRunnable = null;
        }

        String prefix = historyJsonMd5 + "_" + saveWidth + "x" + saveHeight + "_" + quality + dialogCompressFormat.name() + saveSizeType.name();

        if(saveTarget != SaveTarget.library && saveTarget != SaveTarget.other)
            prefix += saveTarget.name();
        Log.e("resultFileName", prefix);

        final File dstFile = Utils.saveImageToGalleryFile(prefix, context, dialogCompressFormat);
        // When a file for this exact prefix already exists, its path goes straight to onSuccess
        // with a null size and nothing is rendered again.
        if (dstFile != null && dstFile.exists()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    panelProgress.setVisibility(View.GONE);
                    onSuccess(dstFile.getAbsolutePath(), null);
                }
            });
        } else {
            // Otherwise the render runs on the save thread.
            saveProcessRunnable = new SaveProcessRunnable(factor, uri, progressCounter, this, history, saveWidth, saveHeight, dialogCompressFormat, quality, prefix);
            saveHandler.post(saveProcessRunnable);
        }
    }

    /**
     * Removing before posting keeps a single progressRunnable chain running; without it, each call
     * would add another 100 ms loop.
     */
    protected void updateProgressAutoincrement() {
        progressHandler.removeCallbacks(progressRunnable);
        progressHandler.post(progressRunnable);
    }

    private void close() {
        finish();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    private Bitmap getBitmapStandard(int factor, String uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inMutable = true;

        options.inSampleSize = factor;
        uri = uri.replaceAll("file://", "");
        return BitmapFactory.decodeFile(uri, options);
    }

    /**
     * Returns a copy of the cached preview size so callers can change it without touching the
     * cache. Any error is printed and null is returned.
     */
    private Rect getNormalSize() {
        Rect r = null;
        try {
            String uri = history.getLastPreviewUrl();

            if(this.normalSaveSize == null)
                this.normalSaveSize = ImageDecoderUtils.getBitmapSize(uri, this);

            r = new Rect(this.normalSaveSize);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Images whose history contains a CollageAction take the size
     * ImageDecoderUtils.getOptimalImageSize gives for a 1000x1000 square; others read the size of
     * the file at url.
     */
    private Rect getOriginalImageSize() {
        if(originalImageSize == null && !TextUtils.isEmpty(this.url)) {
            try {
                if(history != null && history.containsAction(CollageAction.class)){
                    originalImageSize = ImageDecoderUtils.getOptimalImageSize(new Rect(0, 0, 1000, 1000));
                } else {
                    originalImageSize = ImageDecoderUtils.getBitmapSize(this.url, this);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return originalImageSize;
    }

    /**
     * Shows each social button only if some ACTION_SEND image handler has "facebook", "instagram"
     * or "twitter" in its package or activity name. The library and other buttons are never
     * changed here.
     */
    private void hideNotInstalldeViews() {
        try {
            final String facebook = "facebook";
            final String instagram = "instagram";
            final String twitter = "twitter";

            boolean _facebook = false;
            boolean _twitter = false;
            boolean _instagram = false;

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    if (isInfoContains(info, facebook))
                        _facebook = true;
                    if (isInfoContains(info, instagram))
                        _instagram = true;
                    if (isInfoContains(info, twitter))
                        _twitter = true;
                }
            }
            saveAsInstagram.setVisibility(_instagram ? View.VISIBLE : View.GONE);
            saveAsTwitter.setVisibility(_twitter ? View.VISIBLE : View.GONE);
            saveAsFacebook.setVisibility(_facebook ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive substring match on both the package name and the activity class name.
     */
    private boolean isInfoContains(ResolveInfo info, String text) {
        return info.activityInfo.packageName.toLowerCase().contains(text) || info.activityInfo.name.toLowerCase().contains(text);
    }

    /**
     * No memory or disk caching. On failure it retries every second with no limit until a load
     * succeeds or the screen is finishing.
     */
    private void loadPreview() {
        // The preview shows the last preview image, not the original at url.
        String uri = history.getLastPreviewUrl();

        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .showImageOnLoading(new WaiterDrawable(getResources().getDrawable(R.drawable.edit_image_waiter), null))
                .build();

        ImageLoadingListener listener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // Fills the normal-size label only while it still shows the "---x---" placeholder.
                // getNormalSize is called first so that normalSaveSize is filled before it is
                // read.
                if (sizeTextNormal.getText().toString().equals("---x---")) {
                    Rect rect = getNormalSize();
                    if (rect != null)
                        sizeTextNormal.setText(ShareActivity.this.normalSaveSize.width() + "x" + ShareActivity.this.normalSaveSize.height());
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                // Retries after 1000 ms on the main looper; the isFinishing check stops the loop
                // once the screen is closing.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing())
                            loadPreview();
                    }
                }, 1000);
            }
        };

        ImageLoader.getInstance().displayImage(uri, previewView, displayImageOptions, listener);
    }

    /**
     * The dialog starts from the normal size, the maximum size, the last custom size, format and
     * quality. Checkboxes, saveSizeType and the custom fields change only inside onSizeChosen, so
     * until a size is chosen the previous option stays ticked.
     */
    private void setSaveSizeCustom() {
        CustomSizeDialog customSizeDialog = new CustomSizeDialog(getNormalSize(), getMaxSize(), customSize, this, this.compressFormat, this.saveQuality) {
            @Override
            public void onSizeChosen(int width, int height, Bitmap.CompressFormat dialogCompressFormat, int quality) {
                checkboxCustom.setSelected(true);
                checkboxNormal.setSelected(false);
                checkboxHigh.setSelected(false);
                saveSizeType = SaveSizeType.custom;
                customSize = new Rect(0, 0, width, height);
                compressFormat = dialogCompressFormat;
                saveQuality = quality;
                sizeTextCustom.setText(width + "x" + height);
            }
        };
        customSizeDialog.show();
    }

    /**
     * The high label is not set here; updateOriginalSize fills it, and onSuccess may refine it
     * after a save.
     */
    private void setSaveSizeHigh() {
        checkboxCustom.setSelected(false);
        checkboxNormal.setSelected(false);
        checkboxHigh.setSelected(true);
        this.saveSizeType = SaveSizeType.high;
    }

    /**
     * Normal is the preview's own size, so its label can be filled straight from the cached
     * preview size.
     */
    private void setSaveSizeNormal() {
        checkboxCustom.setSelected(false);
        checkboxNormal.setSelected(true);
        checkboxHigh.setSelected(false);
        Rect size = getNormalSize();
        if (size != null)
            sizeTextNormal.setText(this.normalSaveSize.width() + "x" + this.normalSaveSize.height());
        this.saveSizeType = SaveSizeType.normal;
    }

    /**
     * Builds one ACTION_SEND intent for each image handler whose package or activity name contains
     * appName, each fixed to its package. The first becomes the chooser's main intent and the rest
     * go in EXTRA_INITIAL_INTENTS. If nothing matches, remove(0) throws, the catch logs it and no
     * chooser opens.
     */
    private void share(String appName, String subject, String text, Uri uri) {
        try {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShare.setType("image/*");
                    if (info.activityInfo.packageName.toLowerCase().contains(appName) || info.activityInfo.name.toLowerCase().contains(appName)) {
                        targetedShare.putExtra(Intent.EXTRA_SUBJECT, subject);
                        targetedShare.putExtra(Intent.EXTRA_TEXT, text);
                        targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
                        targetedShare.setPackage(info.activityInfo.packageName);
                        targetedShareIntents.add(targetedShare);
                    }
                }
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.edit_share_other_system_title));
                chooserIntent.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            }
        } catch (Exception e) {
            Log.v("VM", "Exception while sending image on" + appName + " " + e.getMessage());
        }
    }

    private void shareByName(String appName, String resultUrl) {
        SettingsApp settingsApp = new SettingsApp(this);
        settingsApp.incSharingsCount();
        Utils.googleActionSend("photo", "post", "social", this);
        if (TextUtils.isEmpty(resultUrl)){
            Toast.makeText(this, R.string.edit_share_save_cant_save_file, Toast.LENGTH_LONG).show();
        } else {
            Uri uri = Uri.parse(resultUrl.startsWith("file://") ? resultUrl : "file://" + resultUrl);
            share(appName, "", getString(R.string.edit_share_text_extra), uri);
        }
    }

    /**
     * Only a null path is treated as a failure here. Otherwise the notification is built in the
     * background and a success toast is shown.
     */
    private void shareLibrary(String resultUrl) {
        Utils.googleActionSend("photo", "save", "lib", this);
        if (resultUrl == null) {
            Toast.makeText(this, R.string.edit_share_save_cant_save_file, Toast.LENGTH_LONG).show();
        } else {
            showNotify(resultUrl);
            Toast.makeText(this, getString(R.string.edit_share_save_saved_success), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike shareByName, this opens the system chooser with every image handler, not a filtered
     * list.
     */
    private void shareOther(String resultUrl) {
        SettingsApp settingsApp = new SettingsApp(this);
        settingsApp.incSharingsCount();
        Utils.googleActionSend("photo", "post", "other", this);
        if (TextUtils.isEmpty(resultUrl)) {
            Toast.makeText(this, R.string.edit_share_save_cant_save_file, Toast.LENGTH_LONG).show();
        } else {
            try {
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                Uri uri = Uri.parse(resultUrl.startsWith("file://") ? resultUrl : "file://" + resultUrl);

                share.setData(uri);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, getString(R.string.edit_share_other_system_title)));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The confirm button cancels and closes only if the save is still running when it is tapped.
     * If the save finished while the dialog was open, the tap does nothing and the screen stays.
     */
    private void showExitDialog() {
        try {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.share_interrupt_dialog_message)
                    .setPositiveButton(R.string.share_interrupt_dialog_button_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (saveProcessRunnable != null) {
                                saveProcessRunnable.cancel();
                                saveProcessRunnable = null;
                                progressHandler.removeCallbacks(progressRunnable);
                                panelProgress.setVisibility(View.GONE);
                                close();
                            }
                        }
                    })
                    .setNegativeButton(R.string.share_interrupt_dialog_button_cancel, null).show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a 50x50 thumbnail off the main thread for the notification's large icon. A thrown
     * error becomes the task's result, so onPostExecute falls back to a notification without an
     * icon.
     */
    private void showNotify(final String resultUrl) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                Object r = null;
                try {
                    String uri = resultUrl;
                    if (!uri.startsWith("file://"))
                        uri = "file://" + uri;

                    r = ImageLoader.getInstance().loadImageSync(uri, new ImageSize(50, 50));
                } catch (Throwable e) {
                    r = e;
                }
                return r;
            }

            @Override
            protected void onPostExecute(Object o) {
                if (o instanceof Bitmap)
                    showNotify(resultUrl, (Bitmap) o, ShareActivity.this);
                else
                    showNotify(resultUrl, null, ShareActivity.this);
            }
        }.execute();
    }

    /**
     * Records size type and target in the error report before starting, so a failed save is
     * reported with its settings.
     */
    private void startSaveTarget() {
        saveErrorsSender.setSizeType(saveSizeType.toString());
        saveErrorsSender.setTarget(saveTarget.toString());
        saveErrorsSender.updateAction();

        panelProgress.setVisibility(View.VISIBLE);
        // Social targets fit the full-resolution size into a fixed square with
        // Matrix.ScaleToFit.CENTER, keeping the aspect ratio. For example, 4000x3000 gives
        // 1080x810 for instagram, 2048x1536 for facebook and 1024x768 for twitter. A smaller
        // source is scaled up, so 800x600 also gives 1080x810 for instagram.
        if (saveTarget == SaveTarget.facebook || saveTarget == SaveTarget.twitter || saveTarget == SaveTarget.instagram) {
            Rect maxSize = getMaxSize();
            if (maxSize != null) {
                RectF contaner = new RectF(0, 0, 1024, 1024);
                if (saveTarget == SaveTarget.instagram)
                    contaner = new RectF(0, 0, 1080, 1080);
                if (saveTarget == SaveTarget.facebook) {
                    contaner = new RectF(0, 0, 2048, 2048);
                }

                if (saveTarget == SaveTarget.twitter) {
                    contaner = new RectF(0, 0, 1024, 1024);
                }
                RectF src = new RectF(maxSize);
                Matrix m = new Matrix();
                m.setRectToRect(src, contaner, Matrix.ScaleToFit.CENTER);
                m.mapRect(src);

                int width = Math.round(src.width());
                int height = Math.round(src.height());
                Rect targetSize = new Rect(0, 0, width, height);
                Log.e(TAG, "share with size " + width + "x" + height);
                // When the target fits inside the preview's size, the already-edited preview is
                // used with an empty History, so no edits are replayed on the original.
                if (this.normalSaveSize != null && this.normalSaveSize.contains(targetSize)) {
                    String uri = history.getLastPreviewUrl();
                    startSave(1, uri, this, targetSize.width(), targetSize.height(), new History(), Bitmap.CompressFormat.JPEG, 100);
                } else {
                    startSave(1, url, this, targetSize.width(), targetSize.height(), history, Bitmap.CompressFormat.JPEG, 100);
                }
                // Social targets skip the size-type branches. If getMaxSize returns null,
                // execution falls through to them instead.
                return;
            }

        }
        // High replays the full history on the original URL at JPEG quality 80.
        if (saveSizeType == SaveSizeType.high)
            startSave(1, url, this, -1, -1, history, Bitmap.CompressFormat.JPEG, 80);
        // Normal re-encodes the preview as it is, with an empty History, at JPEG quality 100.
        if (saveSizeType == SaveSizeType.normal) {
            String uri = history.getLastPreviewUrl();
            startSave(1, uri, this, -1, -1, new History(), Bitmap.CompressFormat.JPEG, 100);
        }
        if (saveSizeType == SaveSizeType.custom) {
            if (customSize == null) {
                startSave(1, url, this, -1, -1, history, compressFormat, saveQuality);
            } else {
                // As with social targets, a custom size no larger than the preview's is rendered
                // from the preview, and a larger one from the original with the full history.
                if (this.normalSaveSize != null && this.normalSaveSize.contains(customSize)) {
                    String uri = history.getLastPreviewUrl();
                    startSave(1, uri, this, customSize.width(), customSize.height(), new History(), compressFormat, saveQuality);
                } else {
                    startSave(1, url, this, customSize.width(), customSize.height(), history, compressFormat, saveQuality);
                }
            }
        }
    }

    /**
     * Only phones in landscape hide the preview; tablets, and any device in portrait, show it.
     */
    private void updateOrientation() {
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                previewView.setVisibility(View.VISIBLE);
            } else {
                previewView.setVisibility(View.GONE);
            }
        } else {
            previewView.setVisibility(View.VISIBLE);
        }
    }

}
