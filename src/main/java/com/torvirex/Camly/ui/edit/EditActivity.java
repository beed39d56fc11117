/*
 * The edit screen gets its picture from one of three sources: an incoming uri, restored state, or
 * the picker. Each source creates or takes a History and then calls loadUndoBitmap. That method
 * decodes the preview of the history's last step on a worker thread and posts the bitmap back
 * through the main-looper handler. Undo and redo move the history, save it through
 * stateRestoreManager and reload the picture. Tools read getBitmap and return results through
 * setBitmap, which stores a preview for the newest step. restoreFromUndoBitmap reloads the picture
 * and then notifies the topmost center-view child that implements IBitmapLoadListener. Tool
 * buttons do nothing until a picture is shown.
 */
package com.torvirex.Camly.ui.edit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.torvirex.Camly.service.managers.StateRestoreManager;
import com.torvirex.Camly.service.managers.ads.AdsManager;
import com.torvirex.Camly.service.managers.ads.AdsManagerFactory;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.actions_history.History;
import com.torvirex.Camly.ui.share.ShareActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.lights.BalanceViewFragmentOld;
import com.torvirex.Camly.ui.edit.view.lights.ClarityViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.FaceBlurViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.CurvesViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.FadeViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.GaussianBlurViewFragmentRs;
import com.torvirex.Camly.ui.edit.view.lights.HDRViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.InvertViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.NoiseViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.NormalLightViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.NormalSaturationViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.SingleToneViewFragment;
import com.torvirex.Camly.ui.edit.view.rotate.ElipseViewFragment;
import com.torvirex.Camly.ui.edit.view.rotate.FingerViewFragment;
import com.torvirex.Camly.ui.edit.view.rotate.SkewViewFragment;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.camlypro.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The edit screen: shows the picture, keeps its edit history and hosts the tools, which add
 * themselves to the center view and their buttons to the header.
 */
public class EditActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_PICK_IMAGE = 1;
    /**
     * Key in storage under which the brush mask is kept; clearFingerMaskCache removes it.
     */
    private static final String KEY_FINGER_MASK = "FINGER_MASK";

    /**
     * What the tools keep between their visits, such as the brush mask.
     */
    public Map<String, Object> storage = new HashMap<>();

    /**
     * The screen loads one picture at a time: the image loader drops one of two loads of the same
     * uri that overlap, such as an undo tapped while a tool reloads the picture.
     */
    private final Object pictureLoadLock = new Object();

    /**
     * Bound to the main looper, so both the worker thread's result and setWaterVisibility touch
     * views only on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The disk cache keeps a full-size copy of the picture, which ShareActivity renders from.
    private final DisplayImageOptions loadOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .build();
    /**
     * Told of every history change (start, undo, redo, new preview), so restore data matches the
     * history.
     */
    private StateRestoreManager stateRestoreManager;
    private History history;
    /**
     * Stays null until the first load succeeds; onClick ignores tool buttons while it is null.
     */
    private Bitmap bitmap;

    private FrameLayout mainLayout;
    private FrameLayout headerLayout;
    private FrameLayout centerView;
    private ImageView imageView;
    private View water;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        mainLayout = (FrameLayout) findViewById(R.id.main_layout);
        headerLayout = (FrameLayout) findViewById(R.id.header);
        centerView = (FrameLayout) findViewById(R.id.center);
        imageView = (ImageView) findViewById(R.id.image);
        water = findViewById(R.id.water);
        // The header buttons share this listener, and onClick tells them apart by id.
        for (int id : new int[]{R.id.back, R.id.undo, R.id.redo, R.id.share}) {
            findViewById(id).setOnClickListener(this);
        }
        // Every child of the tool bar gets the same listener; an id that onToolClick does not
        // match does nothing.
        ViewGroup tools = (ViewGroup) findViewById(R.id.tools);
        for (int i = 0; i < tools.getChildCount(); i++) {
            tools.getChildAt(i).setOnClickListener(this);
        }

        stateRestoreManager = new StateRestoreManager(this);
        // Sources are tried in order: the incoming picture first, then saved restore data, then
        // the picker.
        Uri uri = getImageUri(getIntent());
        if (uri != null) {
            startHistory(uri.toString());
        } else if (stateRestoreManager.isRestoreDataNeed(getIntent())) {
            // The restored history is used as is; its last preview loads like any other.
            history = stateRestoreManager.getRestoreData();
            loadUndoBitmap(null);
        } else {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            // The result arrives in onActivityResult, and a cancelled pick closes the screen.
            startActivityForResult(pick, REQUEST_PICK_IMAGE);
        }
        // savedInstanceState is null only on first creation, so the launch ad is not shown again
        // after a recreation such as a rotation.
        if (savedInstanceState == null) {
            AdsManager launchAds = new AdsManagerFactory().createFroLaunch(this);
            if (launchAds != null) {
                launchAds.show(null);
            }
        }
    }

    private static Uri getImageUri(Intent intent) {
        if (intent == null) {
            return null;
        }
        // A share intent carries the image in EXTRA_STREAM; any other intent carries it as data.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            return intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        return intent.getData();
    }

    private void startHistory(String url) {
        // Called with the previously stored history before onUndoListChanged records the new one,
        // so getRestoreData still returns the older data here.
        stateRestoreManager.clearUndoDirectory(stateRestoreManager.getRestoreData());
        history = new History(url);
        stateRestoreManager.onUndoListChanged(history);
        loadUndoBitmap(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, so result listeners registered through BaseActivity also get this
        // result.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                startHistory(data.getData().toString());
            } else {
                // A cancelled pick, or one without a uri, leaves nothing to edit, so the screen
                // closes.
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            onBackPressed();
        } else if (id == R.id.undo) {
            // hasUndo is checked first, and the picture reloads only when undo reports that it
            // moved.
            if (history != null && history.hasUndo() && history.undo()) {
                onHistoryMoved();
            }
        } else if (id == R.id.redo) {
            if (history != null && history.hasRedo() && history.redo()) {
                onHistoryMoved();
            }
        } else if (id == R.id.share) {
            onShareClick();
        } else if (bitmap != null) {
            onToolClick(v);
        }
    }

    private void onShareClick() {
        if (history != null) {
            // Passes the history's initial url and the history itself.
            ShareActivity.show(history.innerGetInitUrl(), history, this);
        }
    }

    /**
     * Opens the tool of a tool bar button.
     */
    private void onToolClick(View v) {
        // Ids without a case fall through and open nothing.
        switch (v.getId()) {
            case R.id.tool_brightness:
                new NormalLightViewFragment(this).show(this);
                break;
            case R.id.tool_contrast:
                new NormalSaturationViewFragment(this).show(this);
                break;
            case R.id.tool_fade:
                new FadeViewFragment(this).show(this);
                break;
            case R.id.tool_invert:
                new InvertViewFragment(this).show(this);
                break;
            case R.id.tool_noise:
                new NoiseViewFragment(this).show(this);
                break;
            case R.id.tool_reduce_noise:
                new FaceBlurViewFragment(this).show(this);
                break;
            case R.id.tool_clarity:
                new ClarityViewFragment(this).show(this);
                break;
            case R.id.tool_hdr:
                new HDRViewFragment(this).show(this);
                break;
            case R.id.tool_curves:
                new CurvesViewFragment(this).show(this);
                break;
            case R.id.tool_single_tone:
                new SingleToneViewFragment(this).show(this);
                break;
            case R.id.tool_balance:
                new BalanceViewFragmentOld(this).show(this);
                break;
            case R.id.tool_blur:
                new GaussianBlurViewFragmentRs(this).show(this);
                break;
            case R.id.tool_smudge:
                new FingerViewFragment(this).show(this);
                break;
            case R.id.tool_shift:
                new ElipseViewFragment(this).show(this);
                break;
            case R.id.tool_skew:
                new SkewViewFragment(this).show(this);
                break;
        }
    }

    /**
     * The history is saved first, then the picture of the new last step is loaded.
     */
    private void onHistoryMoved() {
        stateRestoreManager.onUndoListChanged(history);
        loadUndoBitmap(null);
    }

    private void updateHistoryButtons() {
        boolean ready = history != null;
        // Both buttons stay disabled until a history exists; this runs after every shown picture.
        findViewById(R.id.undo).setEnabled(ready && history.hasUndo());
        findViewById(R.id.redo).setEnabled(ready && history.hasRedo());
    }

    /**
     * Loads the picture of the history's last step off the main thread, shows it and then tells
     * the waiting tool, if one is open.
     */
    private void loadUndoBitmap(final IBitmapLoadListener listener) {
        // showWater posts to the handler, so the overlay appears on the next main-loop pass even
        // when called on the main thread.
        showWater();
        // url and size are read here, before the thread starts, so the load uses the step that is
        // current at the call.
        final String url = getUndoBitmapUrl();
        final int size = Utils.getImageMaxSize(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded;
                synchronized (pictureLoadLock) {
                    // loadImageSync blocks this worker thread and yields null when the image
                    // cannot be loaded.
                    loaded = ImageLoader.getInstance().loadImageSync(url, new ImageSize(size, size), loadOptions);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideWater();
                        if (loaded == null) {
                            // A failure with no steps means the starting picture itself did not
                            // load, so the dialog closes the screen; with steps the screen stays
                            // open on the old picture.
                            showNoSpaceDialog(history.getActions().isEmpty(), null, null);
                            return;
                        }
                        showBitmap(loaded);
                        if (listener != null) {
                            // The waiting tool is told only after a successful load.
                            listener.onBitmapLoadedComplete();
                        }
                    }
                });
            }
        }).start();
    }

    private void showBitmap(Bitmap newBitmap) {
        bitmap = newBitmap;
        imageView.setImageBitmap(newBitmap);
        updateHistoryButtons();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Shows the result of a tool. When the history's newest step has no preview yet, the picture
     * becomes that preview, so undo, redo and a later start can load it.
     */
    public void setBitmap(Bitmap newBitmap) {
        // history is set before any picture is shown, and tools open only after that, so it is not
        // null here.
        List<Action> actions = history.getActions();
        Action last = actions.isEmpty() ? null : actions.get(actions.size() - 1);
        // Only the first result for a step is written; later calls for the same step just show the
        // picture.
        if (last != null && last.getPreviewUri() == null && newBitmap != null) {
            try {
                last.setPreviewUri(Utils.saveBitmapForUndo(newBitmap, this));
            } catch (IOException e) {
                // A failed write shows the dialog without closing the screen, and the new picture
                // is still displayed.
                showNoSpaceDialog(false, null, e);
            }
            stateRestoreManager.onUndoListChanged(history);
        }
        showBitmap(newBitmap);
    }

    public History getHistory() {
        return history;
    }

    public String getUndoBitmapUrl() {
        return history.getLastPreviewUrl();
    }

    /**
     * Reloads the working picture from the history's last step and hands it to the open tool.
     */
    public void restoreFromUndoBitmap() {
        // The open tool receives onBitmapLoadedComplete once the reload has been shown.
        loadUndoBitmap(getOpenTool());
    }

    private IBitmapLoadListener getOpenTool() {
        // Searched from the last child, the one added most recently and drawn on top.
        for (int i = centerView.getChildCount() - 1; i >= 0; i--) {
            if (centerView.getChildAt(i) instanceof IBitmapLoadListener) {
                return (IBitmapLoadListener) centerView.getChildAt(i);
            }
        }
        return null;
    }

    public void clearFingerMaskCache() {
        Object mask = storage.remove(KEY_FINGER_MASK);
        if (mask instanceof Bitmap) {
            // Only a Bitmap under the key is recycled; the entry is removed in every case.
            Utils.resycle((Bitmap) mask);
        }
    }

    public FrameLayout getMainLayout() {
        return mainLayout;
    }

    public FrameLayout getHeaderLayout() {
        return headerLayout;
    }

    public FrameLayout getCenterView() {
        return centerView;
    }

    /**
     * Tools hide the screen's own controls while they are open, so only the tool's controls are
     * there and no second tool opens over it.
     */
    public void setBackAndShareVisibility(int visibility) {
        for (int id : new int[]{R.id.back, R.id.share, R.id.undo, R.id.redo, R.id.tool_bar}) {
            findViewById(id).setVisibility(visibility);
        }
    }

    public void showWater() {
        setWaterVisibility(View.VISIBLE);
    }

    public void hideWater() {
        setWaterVisibility(View.GONE);
    }

    private void setWaterVisibility(final int visibility) {
        // Posted, so showWater and hideWater may be called from any thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                water.setVisibility(visibility);
            }
        });
    }

    /**
     * Tells that a picture could not be loaded or written; with closeScreen the screen closes
     * with the dialog.
     */
    public void showNoSpaceDialog(final boolean closeScreen, final DialogInterface.OnDismissListener onDismiss, Throwable error) {
        // No dialog is shown on a screen that is already finishing.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.edit_no_space)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The caller's listener runs before the screen closes.
                        if (onDismiss != null) {
                            onDismiss.onDismiss(dialog);
                        }
                        if (closeScreen) {
                            finish();
                        }
                    }
                })
                .show();
    }
}
