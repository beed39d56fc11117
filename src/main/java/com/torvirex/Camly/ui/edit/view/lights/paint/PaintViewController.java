/*
 * Drives the mask-painting mode of a lights edit screen. The header buttons choose one of three
 * paint controllers (ellipse, line gradient, finger brush) or none. The chosen controller is
 * installed into the shared PaintView and its sub-panel is shown. initMaskFilter must run before
 * any click handling, because it looks up every view and inflates the header buttons. The current
 * mode decides which controller applay and getMask delegate to, so their results come from the
 * last selected shape. Selecting a shape also shows a pro-only shop notice, which
 * chechShopController consults through checkForApply.
 */
package com.torvirex.Camly.ui.edit.view.lights.paint;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyControllerOnlyPro;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyControllerOnlyProNoHistory;
import com.torvirex.Camly.ui.edit.view.lights.BasePercentViewFragment;
import com.torvirex.Camly.utils.BadgeView;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.torvirex.camlypro.R;

public class PaintViewController implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private Context context;
	private EditActivity activity;

	private final BasePercentViewFragment basePercentViewFragment;

	/**
	 * Records which controller is active; none means no mask, so applay returns its input
	 * unchanged and getMask returns null.
	 */
	private enum Mode {
		none, finger, ellipse, line
	}

	public BasePercentViewFragment getBasePercentViewFragment() {
		return basePercentViewFragment;
	}

	/**
	 * Starts as none, so before any shape is picked both applay and getMask pass through.
	 */
	private Mode mode = Mode.none;

	private PaintView paintView;
	private View paintSubPanelFingerView;
	private View paintSubPanelLinearView;
	private View paintSubPanelEllipseView;
	private View paintSubPanelView;
	private ImageView paintSubPanelEllipseInverseCheckButton;
	private SeekBar paintSubPanelEllipseSeekbar;
	private ImageView fingerMaskView;
	private ImageView fingerEraseMode;
	private ImageView fingerInver;
	private ImageView fingerClearMask;
	private ImageView fingerAreaVisiblility;
	private View fingerSizeChoicer;
	private ShopNotifyControllerOnlyPro shopController;

	/**
	 * The context is cast to EditActivity, so any other Context throws ClassCastException here.
	 * All three controllers are created up front so they are non-null before a shape is picked;
	 * each show method later replaces its controller with a fresh instance.
	 */
	public PaintViewController(Context context, BasePercentViewFragment basePercentViewFragment) {
		this.basePercentViewFragment = basePercentViewFragment;
		this.context = context;
		activity = (EditActivity) context;
		paintControllerEllipse = new ElipsePaintController();
		paintControllerLinear = new LinePaintController();
		paintControllerFinger = new FingerPaintController();
	}

	private View ellipseView;
	private View linearView;
	private View fingerView;
	private View clearView;
	private ImageView originalView;

	/**
	 * Delegates to the controller matching mode, and in none mode returns the same bitmap
	 * untouched; a controller may return a different Bitmap object than the one passed in.
	 */
	public Bitmap applay(Bitmap source) {
		if (mode == Mode.finger) {
			source = paintControllerFinger.applayTo(source);
		} else if (mode == Mode.line) {
			source = paintControllerLinear.applayTo(source);

		} else if (mode == Mode.ellipse) {
			source = paintControllerEllipse.applayTo(source);
		}

		return source;
	}

	/**
	 * The sub-panel controls are searched inside paintSubPanelView, so the activity layout must
	 * already contain it. The mask header layout is then inflated into the header frame and its
	 * buttons are found there. It ends with every sub-panel hidden and the clear button selected.
	 */
	public void initMaskFilter() {

		paintView = (PaintView) activity.findViewById(R.id.paint_view);

		paintSubPanelView = activity.findViewById(R.id.paint_subpanel_view);

		paintSubPanelEllipseView = activity.findViewById(R.id.paint_subpanel_ellipse_view);
		paintSubPanelFingerView = activity.findViewById(R.id.paint_subpanel_finger_view);
		paintSubPanelLinearView = activity.findViewById(R.id.paint_subpanel_gradien_view);
		paintSubPanelEllipseSeekbar = (SeekBar) paintSubPanelView.findViewById(R.id.paint_subpanel_ellipse_seekbar);
		paintSubPanelEllipseInverseCheckButton = (ImageView) paintSubPanelView.findViewById(R.id.paint_subpanel_ellipse_inverse);

		fingerSizeChoicer = paintSubPanelView.findViewById(R.id.size_choicer);
		fingerEraseMode = (ImageView) paintSubPanelView.findViewById(R.id.erase_mode);
		fingerInver = (ImageView) paintSubPanelView.findViewById(R.id.invert);
		fingerClearMask = (ImageView) paintSubPanelView.findViewById(R.id.clear_mask);
		fingerMaskView = (ImageView) paintSubPanelView.findViewById(R.id.mask_view);
		fingerAreaVisiblility = (ImageView) paintSubPanelView.findViewById(R.id.finger_area_view);

		FrameLayout fr = activity.getHeaderLayout();

		// Passing fr as root attaches the inflated layout immediately, which is what lets
		// fr.findViewById below find the mask buttons.
		LayoutInflater.from(context).inflate(R.layout.view_edit_lights_maks, fr);

		BadgeView badge = (BadgeView) activity.findViewById(R.id.badge_masks_controller);
		badge.setBadgeDrawView(activity.findViewById(R.id.badge_masks));

		ellipseView = fr.findViewById(R.id.mask_ellipse);
		linearView = fr.findViewById(R.id.mask_line);
		fingerView = fr.findViewById(R.id.mask_finger);
		clearView = fr.findViewById(R.id.mask_clear);
		originalView = (ImageView) fr.findViewById(R.id.original_view);

		View logo = fr.findViewById(R.id.logo);
		logo.setVisibility(View.GONE);

		linearView.setOnClickListener(this);
		ellipseView.setOnClickListener(this);
		fingerView.setOnClickListener(this);
		clearView.setOnClickListener(this);

		fingerSizeChoicer.setOnClickListener(this);

		fingerMaskView.setOnClickListener(this);
		fingerEraseMode.setOnClickListener(this);
		fingerInver.setOnClickListener(this);
		fingerClearMask.setOnClickListener(this);
		fingerAreaVisiblility.setOnClickListener(this);

		paintSubPanelEllipseInverseCheckButton.setOnClickListener(this);

		fingerMaskView.setOnClickListener(this);
		fingerEraseMode.setOnClickListener(this);
		fingerAreaVisiblility.setOnClickListener(this);

		paintSubPanelEllipseSeekbar.setOnSeekBarChangeListener(this);

		// Hides everything and marks clear as selected without touching mode, which is still none
		// on a first call.
		clearSubPanel();
		setSelectionHeaderPanel(clearView);

	}

	/**
	 * Holds the suffix last given to trackMask, such as ".Radial", or empty for none.
	 */
	private String trackMaskScreenTitle = "";

	public String getTrackMaskScreenTitle() {
		return trackMaskScreenTitle;
	}

	/**
	 * The tracked screen name is the fragment title with the suffix appended, e.g. "Lights" plus
	 * ".Brush" gives "Lights.Brush". The suffix is stored first, so the getter reflects it even if
	 * tracking throws. Any failure is only printed, so analytics cannot interrupt the click
	 * handling.
	 */
	private void trackMask(String mode) {
		try {
			this.trackMaskScreenTitle = mode;

			String screenTitle = getBasePercentViewFragment().getScreenTitleForTrack();
			GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(screenTitle + mode);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only on HONEYCOMB or older and does nothing on newer versions. It requests layout and
	 * redraw on the paint view, its parent and its grandparent so the visibility changes made by
	 * the callers take effect there.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateLayout() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			if (paintView != null) {
				paintView.requestLayout();
				paintView.postInvalidate();
			}
			if (paintView.getParent() != null) {
				paintView.getParent().requestLayout();
				((View) paintView.getParent()).postInvalidate();
			}
			if (paintView.getParent().getParent() != null) {
				paintView.getParent().getParent().requestLayout();
				((View) paintView.getParent().getParent()).postInvalidate();
			}
		}
	}

	/**
	 * Package-private, unlike the other two controllers, so other classes in this package can
	 * reach it.
	 */
	FingerPaintController paintControllerFinger;
	private ElipsePaintController paintControllerEllipse;
	private LinePaintController paintControllerLinear;

	/**
	 * Separate ifs compare the clicked view by identity. Every shape button follows the same
	 * order: cancel the finger help animation, hide all panels, show the new panel (which installs
	 * a new controller and sets mode), relayout, update the selection, track, then show the shop
	 * notice.
	 */
	@Override
	public void onClick(View v) {

		if (ellipseView == v) {

			clearAnimationFinger();

			clearSubPanel();
			showEllipseSubPanel();
			updateLayout();
			setSelectionHeaderPanel(ellipseView);
			trackMask(".Radial");

			showShopController();
		}
		if (linearView == v) {
			clearAnimationFinger();

			clearSubPanel();
			showLinearSubPanel();
			updateLayout();
			setSelectionHeaderPanel(linearView);
			trackMask(".Gradient");

			showShopController();
		}
		if (fingerView == v) {
			clearAnimationFinger();

			clearSubPanel();
			showFingerSubPanel();
			updateLayout();
			setSelectionHeaderPanel(fingerView);
			trackMask(".Brush");

			showShopController();
		}
		// Clear has no sub-panel to show, so it sets mode to none directly and hides the shop
		// notice instead of showing it.
		if (clearView == v) {
			clearAnimationFinger();

			clearSubPanel();

			mode = Mode.none;
			updateLayout();
			setSelectionHeaderPanel(clearView);
			trackMask("");
			hideShopController();

		}
		if (v == fingerMaskView) {
		}

		if (v == fingerEraseMode) {
		}
		if (v == fingerInver) {
		}
		if (v == fingerClearMask) {
		}
		if (v == fingerAreaVisiblility) {
		}
		// Opens a size dialog and hands it this controller.
		if (fingerSizeChoicer == v) {
			FingerSizeDialogController c = new FingerSizeDialogController();
			c.show(this);
		}

		// Toggles the button's selected state and passes the new state to the finger controller;
		// invalidate redraws the paint view so the change shows at once.
		if (v == fingerEraseMode) {
			fingerEraseMode.setSelected(!fingerEraseMode.isSelected());
			if (paintControllerFinger != null) {
				paintControllerFinger.setEraseMode(fingerEraseMode.isSelected());
				paintView.invalidate();
			}
		}
		// Invert and clear act on the finger controller's mask without changing any button state.
		if (v == fingerInver) {
			if (paintControllerFinger != null) {
				paintControllerFinger.invertMask();
				paintView.invalidate();
			}
		}
		if (v == fingerClearMask) {
			if (paintControllerFinger != null) {
				paintControllerFinger.clearMask();
				paintView.invalidate();
			}
		}
		if (v == fingerMaskView) {
			fingerMaskView.setSelected(!fingerMaskView.isSelected());
			if (paintControllerFinger != null) {
				paintControllerFinger.setMaskMode(fingerMaskView.isSelected());
				paintView.invalidate();
			}
		}
		if (v == fingerAreaVisiblility) {
			fingerAreaVisiblility.setSelected(!fingerAreaVisiblility.isSelected());
			if (paintControllerFinger != null) {
				paintControllerFinger.setAreaVisibility(fingerAreaVisiblility.isSelected());
				paintView.invalidate();
			}
		}

		// Flips the inverse button's selected state and copies the result into the ellipse
		// controller's gradient inverse flag.
		if (v == paintSubPanelEllipseInverseCheckButton) {
			paintSubPanelEllipseInverseCheckButton.setSelected(paintSubPanelEllipseInverseCheckButton.isSelected() ? false : true);
			if (paintControllerEllipse != null) {
				paintControllerEllipse.setGradientInverse(paintSubPanelEllipseInverseCheckButton.isSelected());
				paintView.invalidate();
			}
		}
	}

	/**
	 * Hides the paint view and every sub-panel; each show method then makes visible only the views
	 * it needs.
	 */
	private void clearSubPanel() {
		paintView.setVisibility(View.GONE);
		paintSubPanelView.setVisibility(View.GONE);

		paintSubPanelEllipseView.setVisibility(View.GONE);
		paintSubPanelFingerView.setVisibility(View.GONE);
		paintSubPanelLinearView.setVisibility(View.GONE);
	}

	/**
	 * Only the matching header button ends up selected. The fragment gets the activity's current
	 * bitmap and re-renders now, and again after the next global layout because the visibility
	 * changes alter the layout.
	 */
	private void setSelectionHeaderPanel(View selectedView) {
		ellipseView.setSelected(ellipseView == selectedView);
		linearView.setSelected(linearView == selectedView);
		fingerView.setSelected(fingerView == selectedView);
		clearView.setSelected(clearView == selectedView);

		getBasePercentViewFragment().setBitmap(((EditActivity) context).getBitmap());
		getBasePercentViewFragment().getGpuImage().requestRender();

		clearView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// API 16 introduced removeOnGlobalLayoutListener, and older versions only have
				// removeGlobalOnLayoutListener. Removing the listener on its first call limits it
				// to one extra render per selection.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					clearView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					clearView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

				getBasePercentViewFragment().setBitmap(((EditActivity) context).getBitmap());
				getBasePercentViewFragment().getGpuImage().requestRender();
			}
		});
	}

	/**
	 * A new controller each time resets earlier settings: inverse off, power 0.5. The seek bar is
	 * set to max times power, e.g. 100 × 0.5 = 50. Because onProgressChanged stores 1 −
	 * progress/max, the value 50 maps back to 0.5.
	 */
	private void showEllipseSubPanel() {
		paintControllerEllipse = new ElipsePaintController();
		paintControllerEllipse.setGradientInverse(false);
		paintControllerEllipse.setGradientPower(0.5f);
		paintView.switchPaintController(paintControllerEllipse);
		paintView.setVisibility(View.VISIBLE);
		paintSubPanelView.setVisibility(View.VISIBLE);
		paintSubPanelEllipseView.setVisibility(View.VISIBLE);
		paintSubPanelEllipseSeekbar.setProgress((int) (paintSubPanelEllipseSeekbar.getMax() * paintControllerEllipse.getGradientPower()));
		paintSubPanelEllipseInverseCheckButton.setSelected(paintControllerEllipse.getGradientInverse());
		mode = Mode.ellipse;

		switchPercentScrollerToMaxIfNeeded();
	}

	/**
	 * Builds a fresh finger controller with mask mode off, erase off and the area shown. If
	 * activity storage holds a non-recycled "FINGER_MASK" bitmap saved by getMask, it is restored.
	 * Before that, the controller is sized to the paint view's bitmap when the drawable is a
	 * BitmapDrawable. The toggle buttons are then synced from the controller.
	 */
	private void showFingerSubPanel() {
		paintControllerFinger = new FingerPaintController();
		paintControllerFinger.setMaskMode(false);
		paintControllerFinger.setEraseMode(false);
		paintControllerFinger.setAreaVisibility(true);

		Bitmap maskBitmap = (Bitmap) ((EditActivity) getContext()).storage.get("FINGER_MASK");
		if (maskBitmap != null && !maskBitmap.isRecycled()) {

			if (paintView != null && paintView.getDrawable() instanceof BitmapDrawable) {
				Bitmap paintViewBitmap = ((BitmapDrawable) paintView.getDrawable()).getBitmap();
				paintControllerFinger.onSizeChanged(paintViewBitmap.getWidth(), paintViewBitmap.getHeight());
			}

			paintControllerFinger.setBitmapMask(maskBitmap);
		}

		paintControllerFinger.setBasePercentViewFragment(basePercentViewFragment);

		fingerMaskView.setSelected(paintControllerFinger.getMaskMode());
		fingerEraseMode.setSelected(paintControllerFinger.getEraseMode());
		fingerAreaVisiblility.setSelected(paintControllerFinger.getAreaVisiblility());

		paintView.switchPaintController(paintControllerFinger);

		paintView.setVisibility(View.VISIBLE);
		paintSubPanelView.setVisibility(View.VISIBLE);
		paintSubPanelFingerView.setVisibility(View.VISIBLE);
		mode = Mode.finger;

		switchPercentScrollerToMaxIfNeeded();

		// The back-reference is set last, after the controller has been installed and made
		// visible.
		paintControllerFinger.setPaintViewController(this);
	}

	private void showLinearSubPanel() {
		paintControllerLinear = new LinePaintController();
		paintView.switchPaintController(paintControllerLinear);
		paintView.setVisibility(View.VISIBLE);
		paintSubPanelView.setVisibility(View.VISIBLE);
		paintSubPanelLinearView.setVisibility(View.VISIBLE);
		mode = Mode.line;

		switchPercentScrollerToMaxIfNeeded();
	}

	/**
	 * Posted with a 1 ms delay on the main looper, so it runs on the UI thread after the current
	 * work instead of inline. It raises the percent to 1.0 only at the neutral position: 0.0 for a
	 * scroller from zero, 0.5 for a centred one. A centred scroller at 0.5 jumps to 1.0, and at
	 * 0.7 it stays. Errors are only printed.
	 */
	private void switchPercentScrollerToMaxIfNeeded() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (basePercentViewFragment == null) { return; }

				try {

					PercentScroller percentScroller = basePercentViewFragment.getSeekBar();

					double percent = percentScroller.getPercent();
					if (percent == 0.0 && percentScroller.isFromZero() ||
							percent == 0.5 && !percentScroller.isFromZero()) {
						percentScroller.setPercent(1.0);
					}

				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}, 1);
	}

	public ImageView getOriginalView() {
		return originalView;
	}

	/**
	 * Returns null in none mode. In finger mode, once SettingsApp reports the help as shown, the
	 * brush mask is stored as a mutable ARGB_8888 copy under "FINGER_MASK". The previous stored
	 * bitmap is first passed to Utils.resycle. Storing the copy lets showFingerSubPanel restore
	 * the mask next time.
	 */
	public Bitmap getMask(Bitmap bitmap) {
		Bitmap mask = null;
		if (mode == Mode.finger) {

			if (new SettingsApp(getContext()).isMaskFingerHelpShowed()) {
				Bitmap old = (Bitmap) ((EditActivity) getContext()).storage.get("FINGER_MASK");
				Utils.resycle(old);
				((EditActivity) getContext()).storage.put("FINGER_MASK", paintControllerFinger.getBitmapMask()
						.copy(Bitmap.Config.ARGB_8888, true));
			}

			mask = paintControllerFinger.getMask(bitmap);
		} else if (mode == Mode.line) {
			mask = paintControllerLinear.getMask(bitmap);
		} else if (mode == Mode.ellipse) {
			mask = paintControllerEllipse.getMask(bitmap);
		}

		return mask;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Only hides the notice; the reference is kept, so showShopController reuses the same
	 * instance.
	 */
	public void removeShopController() {
		if (shopController != null) shopController.hide();
	}

	private void clearAnimationFinger() {
		if (paintControllerFinger != null) {
			paintControllerFinger.cancelHelpAnimation();
		}
	}

	/**
	 * Returns true when no shape mode is active or no notice has been created yet; otherwise the
	 * notice's checkForApply decides.
	 */
	public boolean chechShopController() {
		if (mode == Mode.ellipse || mode == Mode.finger || mode == Mode.line) {
			if (shopController == null) return true;
			return shopController.checkForApply();
		}

		return true;

	}

	/**
	 * Created lazily once and attached to the activity's centre view; later calls only make it
	 * visible again.
	 */
	public void showShopController() {
		if (shopController == null) {
			shopController = new ShopNotifyControllerOnlyProNoHistory();
			shopController.show(((EditActivity) getContext()).getCenterView());
		}
		shopController.setVisibility(View.VISIBLE);
	}

	public void hideShopController() {
		if (shopController != null) shopController.setVisibility(View.GONE);
	}

	/**
	 * Ignores programmatic changes, so the setProgress in showEllipseSubPanel does not feed back.
	 * The scale is reversed: progress 25 of max 100 gives 0.25 and so power 0.75, so dragging
	 * right lowers the power.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser) return;

		if (seekBar == paintSubPanelEllipseSeekbar) {
			float percent = 1f * progress / seekBar.getMax();
			percent = 1.0f - percent;
			paintControllerEllipse.setGradientPower(percent);
			paintView.invalidate();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Removes the header child with id mask_painter from the header frame.
	 */
	public void clearMaskFilter() {
		FrameLayout fr = activity.getHeaderLayout();
		View maskPanel = fr.findViewById(R.id.mask_painter);
		fr.removeView(maskPanel);
		// initMaskFilter hid the header's logo in the mask panel's place
		fr.findViewById(R.id.logo).setVisibility(View.VISIBLE);

	}
}
