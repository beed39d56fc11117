/*
 * Custom View that owns one CurveModel, shared by a CurveController for touch edits and a
 * CurveDrawer for rendering; every constructor builds all three through init. Touches are mapped
 * into the 0–1 area inside the padding, with y flipped and clamped, then handed to the controller.
 * A handled event triggers a redraw and the change listener. onMeasure keeps the view square, and
 * a cycle over grid densities feeds the drawer's section count and hides the view when the count
 * is 1.
 */
package com.torvirex.Camly.ui.edit.view.curves.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torvirex.camlypro.R;

public class CurveEditorView extends View {
    private CurveController curveController;
    private CurveModel curveModel;
    private CurveDrawer curveDrawer;

    private OnCurveChangeListener listener;

    /**
     * Parallel to sections: entry i is the icon for sections[i], and sectionsPosition indexes both
     * arrays.
     */
    private int[] iconsList = new int[] { R.drawable.edit_tool_mask_greed_on, R.drawable.edit_tool_mask_greed_on, R.drawable.edit_tool_mask_greed_on, R.drawable.edit_tool_mask_greed_off};
    private int[] sections = new int[] {3, 6, 12, 1};
    private int sectionsPosition = 0;


    public CurveEditorView(Context context) {
        super(context);
        init();
    }

    public CurveEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CurveEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CurveEditorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public int getIconResId() {
        return iconsList[sectionsPosition];
    }

    public CurveModel getModel(){
        return curveModel;
    }

    /**
     * Wraps after the last entry, cycling 3, 6, 12, 1, then 3 again.
     */
    public void switchSectionsCount() {
        sectionsPosition++;
        if (sectionsPosition >= sections.length)
            sectionsPosition = 0;
        invalidate();
        updateSectionsCount();
    }

    public void updateSectionsCount() {
        // A count of 1 hides the whole view, not just its grid.
        if (sections[sectionsPosition] == 1)
            setVisibility(GONE);
        else
            setVisibility(VISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The current grid count, size and padding are pushed to the drawer every frame, so
        // changing any of them needs only an invalidate.
        curveDrawer.setSectionCount(sections[sectionsPosition]);
        curveDrawer.setViewWidth(getWidth());
        curveDrawer.setViewHeight(getHeight());
        curveDrawer.setPaddingTop(getPaddingTop());
        curveDrawer.setPaddingBottom(getPaddingBottom());
        curveDrawer.setPaddingLeft(getPaddingLeft());
        curveDrawer.setPaddingRight(getPaddingRight());
        curveDrawer.draw(canvas);
    }

    private void init() {
        curveModel = new CurveModel();
        curveController = new CurveController(curveModel);
        curveDrawer = new CurveDrawer(curveModel, getContext());
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int originalWidth = MeasureSpec.getSize(widthSpec);
        int originalHeight = MeasureSpec.getSize(heightSpec);

        // A scale of 1 makes the view square at its smaller side: width 1080 and height 800 give
        // 800 by 800.
        float mScale = 1.0f;


        int calculatedHeight = originalHeight;
        int calculatedWidth = originalWidth;


        boolean isWidthTooBig = calculatedWidth > (int) (calculatedHeight * mScale + 0.5);


        if (isWidthTooBig) {
            calculatedWidth = (int) (calculatedHeight * mScale + 0.5);
        } else {
            calculatedHeight = (int) (calculatedWidth / mScale + 0.5);
        }

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(calculatedWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        boolean isApplyed = false;
        if (event == null){
            return true;
        }

        // convert to 0-1 range inside paddings

        float x01 = (event.getX() - getPaddingLeft()) / ((float) getWidth() - getPaddingLeft() - getPaddingRight());

        float y01 = (event.getY() - getPaddingTop()) / ((float) getHeight() - getPaddingTop() - getPaddingBottom());
        int action = event.getAction();
        y01 = 1 - y01; // bottom - is 0

        // check is in bounds
        y01 = Math.max(0, y01);
        // Clamping pins touches beyond the frame to its edge, so a drag past the frame holds the
        // point at 0 or 1.
        y01 = Math.min(1, y01);

        x01 = Math.max(0, x01);
        x01 = Math.min(1, x01);

        // call event
        isApplyed = curveController.onTouch(x01, y01, action);

        if (isApplyed) {
            notifyUpdate();
        }

        // Returning the controller's answer means a press that hits nothing drops the rest of the
        // gesture.
        return isApplyed;
    }

    private void notifyUpdate(){
        // redraw
        invalidate();
        // call listener
        if (listener != null
                && curveModel != null
                && curveModel.getCurveLinePoints() != null) {
            // The listener gets the live model, whose lists the controller keeps rewriting in
            // place.
            listener.onCurveChanged(curveModel);
        }

    }

    public void setOnCurveChangeListener(OnCurveChangeListener listener){
        this.listener = listener;
    }

    public void setModel(CurveModel model) {
        this.curveModel = model;
        // The controller resamples the new model's curve at once; the drawer only stores the
        // model.
        curveController.setModel(model);
        curveDrawer.setModel(model);
    }

    public interface OnCurveChangeListener{
        void onCurveChanged(CurveModel curveModel);
    }
}
