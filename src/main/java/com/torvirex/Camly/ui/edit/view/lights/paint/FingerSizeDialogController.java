/*
 * Shows a bottom dialog with three seek bars that edit the finger brush's inner radius, outer
 * radius and flow live on paintViewController.paintControllerFinger. show loads the brush's values
 * into the bars before attaching this listener. onProgressChanged then writes all three back and
 * repaints on each change, keeping inner no larger than outer. onDismiss puts back the
 * area-visibility flag that show forced on.
 */
package com.torvirex.Camly.ui.edit.view.lights.paint;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.torvirex.camlypro.R;

public class FingerSizeDialogController implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnDismissListener {
    private View swipeHeaderView;
    /**
     * These fractions run 0 to 1 and mirror the brush's values, with inner kept at or below
     * external.
     */
    private double radiusInnerPercent;
    private double radiusExternalPercent;
    private double flow;
    private SeekBar progressRadiusInner;
    private SeekBar progressRadiusExternal;
    private SeekBar progressFlow;
    private PaintViewController paintViewController;
    /**
     * The brush's area-visibility flag as it was before show, restored on dismiss.
     */
    private boolean areaVisibility;

    public FingerSizeDialogController(){
    }

    /**
     * The try catches the null paintViewController if a dismiss arrives before show, and only logs
     * it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            paintViewController.paintControllerFinger.areaVisibility = areaVisibility;
            paintViewController.paintControllerFinger.invalidate();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is taken as a fraction of the bar's range, so 30 of 100 gives 0.3.
        double p = seekBar.getProgress() * 1.0 / seekBar.getMax();
        if(seekBar == progressRadiusInner) {
            radiusInnerPercent = p;
            // Pushing inner past outer drags outer up with it. The int cast truncates, so 0.305 ×
            // 100 sets 30. setProgress fires this listener again for the other bar, with fromUser
            // false.
            if(radiusExternalPercent < radiusInnerPercent) {
                radiusExternalPercent = radiusInnerPercent;
                progressRadiusExternal.setProgress((int)(progressRadiusExternal.getMax() * 1.0 * p));
            }
        }
        if(seekBar == progressRadiusExternal) {
            radiusExternalPercent = p;
            if(radiusExternalPercent < radiusInnerPercent) {
                radiusInnerPercent = radiusExternalPercent;
                progressRadiusInner.setProgress((int)(progressRadiusInner.getMax() * 1.0 * p));
            }
        }
        if(seekBar == progressFlow) {
            flow = p;
        }

        // All three values are pushed on every call, whichever bar moved, and then the brush
        // repaints.
        paintViewController.paintControllerFinger.radiusPercent = (float)radiusInnerPercent;
        paintViewController.paintControllerFinger.radiusExternalPercent = (float)radiusExternalPercent;
        paintViewController.paintControllerFinger.flow = flow;
        paintViewController.paintControllerFinger.invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Forces the brush's area preview on while the dialog is open, saving the old flag for
     * onDismiss. The bars are set before the listeners are attached, so those first setProgress
     * calls write nothing back. Any failure is caught and logged.
     */
    public void show(PaintViewController paintViewController){
        this.paintViewController = paintViewController;
        final FingerPaintController paintControllerFinger = paintViewController.paintControllerFinger;
        try {
            areaVisibility = paintControllerFinger.areaVisibility;
            paintControllerFinger.areaVisibility = true;
            paintControllerFinger.invalidate();

            View view = LayoutInflater.from(paintViewController.getContext()).inflate(R.layout.view_edit_lights_maks_finger_size, null);
            swipeHeaderView = view.findViewById(R.id.swipe_header);
            progressRadiusInner = (SeekBar) view.findViewById(R.id.seek_bar1);
            progressRadiusExternal = (SeekBar) view.findViewById(R.id.seek_bar2);
            progressFlow = (SeekBar) view.findViewById(R.id.seek_bar_flow);

            radiusInnerPercent = paintViewController.paintControllerFinger.radiusPercent;
            radiusExternalPercent = paintViewController.paintControllerFinger.radiusExternalPercent;
            flow = paintViewController.paintControllerFinger.flow;
            progressRadiusInner.setProgress((int)(radiusInnerPercent * progressRadiusInner.getMax()));
            progressRadiusExternal.setProgress((int)(radiusExternalPercent * progressRadiusExternal.getMax()));
            progressFlow.setProgress((int)(flow * progressFlow.getMax()));
            progressRadiusInner.setOnSeekBarChangeListener(this);
            progressRadiusExternal.setOnSeekBarChangeListener(this);
            progressFlow.setOnSeekBarChangeListener(this);

            final Dialog dlg = new Dialog(paintViewController.getContext(), R.style.ColorDialog);
            dlg.setContentView(view);
            dlg.setCanceledOnTouchOutside(true);
            dlg.setOnDismissListener(this);

            // The window is adjusted after show(): full width, pinned to the bottom, transparent
            // background and no dimming.
            dlg.show();
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dlg.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            dlg.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            try {
                dlg.getWindow().setDimAmount(0);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Tapping the header dismisses the dialog, which runs onDismiss just as an outside tap
            // does.
            swipeHeaderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dlg.dismiss();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
