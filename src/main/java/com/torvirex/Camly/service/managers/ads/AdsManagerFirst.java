/*
 * Shows an interstitial from whichever configured network loads first. showInterstital asks every
 * network to load at once. The first load that finishes while the screen is resumed calls
 * showLater, which walks adsList and shows the first loaded ad; isShowed then blocks any further
 * show. If the screen is paused, the ad waits for the resume listener registered at construction.
 * If every network fails, the manager listener gets null.
 */
package com.torvirex.Camly.service.managers.ads;

import android.content.Context;
import android.util.Log;

import com.torvirex.Camly.service.model.Config;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.EditActivity;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdsManagerFirst extends AdsManager {

    private static final String TAG = "AdsManagerFirst";
    private Context context;
    /**
     * isShowed is never reset, so each instance shows at most one ad.
     */
    private boolean isLoaded = false, isShowed = false;
    /**
     * Counts load failures of the current round; reaching the list size means every network has
     * failed.
     */
    private int failCount = 0;

    public AdsManagerFirst(Context context, List<Config.AdConfig> adNetworks, Map<String, String> keys) {
        super(context, adNetworks, keys);

        this.context = context;

        registerToRessume(context);
    }

    public boolean isShowed() {
        return isShowed;
    }

    private void registerToRessume(Context context) {

        if (context instanceof BaseActivity) {

            // On resume, showLater(false) skips the resumed-screen check, so an ad that loaded
            // while paused is shown as soon as the activity returns.
            EditActivity.OnActivityResumeListener listener = new EditActivity.OnActivityResumeListener() {
                @Override
                public void onResume() {
                    showLater(false);
                }
            };

            ((BaseActivity) context).addOnActivityResumeListener(listener);
        }
    }

    protected void show() {
        showInterstital();
    }

    public void showInterstital() {

        isLoaded = false;
        // The counter restarts from zero for each round of loads.
        failCount = 0;

        for (final IAdsManager adsManager : adsList) {
            try {

                final String ident = adsManager.getIdent();

                Log.i(TAG, "try show " + ident);

                adsManager.load(new IAdsManager.Listener() {
                    @Override
                    public void onFail() {

                        Log.i(TAG, "try show " + ident + "  fail");

                        failCount++;

                        // For example, with three networks the third failure notifies null; a
                        // network that loaded but could not be shown also counts, through the
                        // onFail call below.
                        if (failCount >= adsList.size()) {
                            notifyManagerListener(null);
                        }
                    }

                    @Override
                    public void onLoaded() {

                        // Each load tries a show until one succeeds; loads after that are only
                        // logged. A load whose show fails on a resumed screen counts as a failure.
                        if (!isShowed) {
                            isLoaded = true;

                            // onFail is called only when showLater showed nothing and the screen
                            // counts as resumed; on a paused screen the loaded ad is kept for the
                            // resume listener.
                            if (!showLater() && !(context instanceof BaseActivity && !((BaseActivity) context).isRessumedNow())) {
                                onFail();
                            }

                            Log.i(TAG, "try show " + ident + " loaded");
                        } else {
                            Log.i(TAG, "try show " + ident + " too slow");
                        }
                    }
                });

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    public boolean showLater() {
        return showLater(true);
    }

    public boolean showLater(boolean isScreenResumeNecessary) {
        boolean result = false;


        // With the check on, a paused BaseActivity cancels the show; a context that is not a
        // BaseActivity is always treated as resumed.
        if (isScreenResumeNecessary && context instanceof BaseActivity && !((BaseActivity) context).isRessumedNow()) {
            Log.i(TAG, "try show canceled (screen paused)");
        } else if (isShowed) {
            Log.i(TAG, "try show canceled (already showed)");
        } else {
            Iterator<IAdsManager> it = adsList.iterator();

            while (it.hasNext()) {
                IAdsManager adsManager = it.next();

                // Networks are tried in list order, and one whose show fails is passed over for
                // the next loaded one.
                if (adsManager.isLoaded() && !isShowed) {
                    boolean isShowSucess = adsManager.show();

                    if (isShowSucess) {

                        isShowed = true;

                        notifyManagerListener(adsManager);

                        Log.i(TAG, "try show " + adsManager.getIdent() + " showed");

                        result = true;
                        break;
                    } else {
                        Log.i(TAG, "try show " + adsManager.getIdent() + " show failed self");
                    }
                }
            }
        }

        return result;
    }


}
