/*
 * Turns save-pipeline events into progress pairs and a timing log for a ShareActivity. Progress
 * runs from 0 to 1 in three bands: loading up to 0.25, rendering history actions up to 0.75, and
 * saving up to 1.0. Each event sends two values to notifyProgressSave on the main thread: the part
 * already completed and the point where the running step ends. Each event also writes a line to
 * Log and to the activity through addEditText. onRenderStart has to come before the per-action
 * events, because it sets the total weight they divide by.
 */
package com.torvirex.Camly.ui.share;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torvirex.Camly.ui.edit.actions_history.actions.Action;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class ProgressCounter {

    public final static double PROGRESS_WEIGHT_LOAD = 0.25;
    public final static double PROGRESS_WEIGHT_RENDER = 0.5;
    /**
     * Clock mark for getTime. Each getTime call measures from the previous call and moves the
     * mark, so calls that ignore the result, such as in onBitmapLoadStart, only reset it.
     */
    private long time = System.currentTimeMillis();
    /**
     * A separate mark for onRenderEnd's total, so the per-step getTime calls do not affect it.
     */
    private long renderTime = System.currentTimeMillis();
    private ShareActivity shareActivity;
    /**
     * Sum of getProgressWeight over all actions of the current render; the next field holds the
     * part finished so far.
     */
    private int actionsWeight;
    private int actionsWeightComplete;

    public ProgressCounter(ShareActivity shareActivity) {
        this.shareActivity = shareActivity;
    }

    public void onFail(Throwable e) {
        if (e != null) {
            logText("\n attempt fail reason=" + e.toString());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String text = sw.toString();
            logText("\n" + text);
        }
    }

    public void onStart(int attempt) {
        // Load step: nothing is done yet, and the step ends at 0.25.
        notifyProgress(0.0, PROGRESS_WEIGHT_LOAD);
        logText("\n imageLoad attempt=" + attempt);
    }

    public void onBitmapRectRead(Rect bitmapRect) {
        logText(" originalSize=" + bitmapRect.width() + "x" + bitmapRect.height());
    }

    public void onBitmapLoadStart() {
        logText(" ...");
        getTime();
    }

    public void onBitmapLoaded(Bitmap bitmap) {
        logText(" bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight() + " time= " + getTime());
        notifyProgress(PROGRESS_WEIGHT_LOAD, PROGRESS_WEIGHT_LOAD);
    }

    public void onRenderStart(List<Action> actions) {
        actionsWeight = 0;
        for(Action action : actions) {
            actionsWeight += action.getProgressWeight();
        }
        actionsWeightComplete = 0;
        notifyActionsProgress(0.0);

        renderTime = System.currentTimeMillis();
        logText("\n start render actions=" + actions.size());
        getTime();
    }

    public void onRenderActionStart(Action action) {
        logText("\n      " + action.toString());
        getTime();
        // The sub-progress reaches past this action's own weight, while the completed part stays
        // where it was.
        notifyActionsProgress(action.getProgressWeight());
    }

    public void onRenderActionEnd(Action action, Bitmap bitmap) {
        actionsWeightComplete += action.getProgressWeight();
        notifyActionsProgress(0.0);

        logText(" time=" + getTime());
    }

    public void onRenderEnd(Bitmap bitmap) {
        long timeTotale = System.currentTimeMillis() - renderTime;
        logText("\n total render time=" + timeTotale);
        notifyProgress((PROGRESS_WEIGHT_LOAD + PROGRESS_WEIGHT_RENDER), (PROGRESS_WEIGHT_LOAD + PROGRESS_WEIGHT_RENDER));
    }

    public void onSaveStart(Bitmap bitmap) {
        notifyProgress((PROGRESS_WEIGHT_LOAD + PROGRESS_WEIGHT_RENDER), 1.0);
        logText("\n start save  bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight());
        getTime();
    }

    public void onSaveEnd(Bitmap bitmap, String url) {
        notifyProgress(1.0, 1.0);
        logText(" time = " + getTime());
    }

    private void notifyActionsProgress(double additionalProgress) {
        // Maps finished action weight into the render band. Example: weights 2 and 6 (total 8)
        // with the first done give progress = 0.25 + 0.5 * 2 / 8 = 0.375. While the second runs,
        // subprogress = 0.25 + 0.5 * (2 + 6) / 8 = 0.75.
        double progress = PROGRESS_WEIGHT_LOAD + (PROGRESS_WEIGHT_RENDER * actionsWeightComplete / actionsWeight);
        double subprogress = PROGRESS_WEIGHT_LOAD + (PROGRESS_WEIGHT_RENDER * (actionsWeightComplete + additionalProgress) / actionsWeight);

        notifyProgress(progress, subprogress);
    }

    private long getTime() {
        final long now = System.currentTimeMillis();
        final long value = now - time;
        time = now;
        return value;
    }

    private void logText(String text) {
        Log.e("TAG  ", "" + text);
        shareActivity.addEditText(text);
    }

    private void notifyProgress(final double progress, final double subProgress) {
        // Posted to the main looper so notifyProgressSave runs on the main thread, whichever
        // thread reports the event.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                shareActivity.notifyProgressSave(progress, subProgress);
            }
        });
    }

}
