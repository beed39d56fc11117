/*
 * Hosts an editable tone curve. It owns a CurveModel that is shared with a CurveController, which
 * turns touches into model edits, and with a CurveDrawer, which paints the model. Touches are
 * mapped into the padded content area as 0..1 fractions, with y flipped so values grow upward, and
 * passed to the controller. When the controller reports a change, the view redraws and notifies
 * the listener. Each onDraw first pushes the current size, padding, aspect ratio, line colour and
 * section count into the drawer, and setModel keeps all three objects on one model instance.
 */
package com.torvirex.Camly.ui.edit.view.curves2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torvirex.camlypro.R;

public class CurveEditorView extends View {

    /**
     * Width-to-height ratio; onMeasure sizes the view from it and onDraw passes it to the drawer.
     */
    private float aspectRation;

    /**
     * iconsList and sections are parallel arrays indexed by sectionsPosition: entry 0 pairs an
     * icon with a 5-section grid, and entry 1 pairs an icon with a single section, which hides the
     * view.
     */
    private int[] iconsList = {R.drawable.edit_tool_mask_greed_on, R.drawable.edit_tool_mask_greed_off};
    private int[] sections = {5, 1};
    private int sectionsPosition = 0;

    private CurveController curveController;
    private CurveModel curveModel;
    private CurveDrawer curveDrawer;

    private int lineColor = Color.parseColor("#ffffffff");

    public void setCurveController(CurveController curveController) {
        this.curveController = curveController;
    }

    public void setCurveDrawer(CurveDrawer curveDrawer) {
        this.curveDrawer = curveDrawer;
    }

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

    public float getAspectRation() {
        return aspectRation;
    }

    /**
     * Returns the icon paired with the current sections entry, so it changes whenever
     * switchSectionsCount advances the position.
     */
    public int getIconResId() {
        return iconsList[sectionsPosition];
    }

    public CurveModel getModel() {
        return curveModel;
    }

    public void setAspectRation(float aspectRation) {
        this.aspectRation = aspectRation;
    }

    /**
     * Advances sectionsPosition and wraps it to 0 past the end; with two entries this alternates
     * between 5 and 1.
     */
    public void switchSectionsCount() {
        sectionsPosition++;
        if (sectionsPosition >= sections.length) {
            sectionsPosition = 0;
        }
        this.invalidate();
        updateSectionsCount();
    }

    /**
     * Only a count of exactly 1 sets GONE; any other count sets VISIBLE.
     */
    public void updateSectionsCount() {
        if (sections[sectionsPosition] == 1) {
            this.setVisibility(GONE);
        } else {
            this.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawer state is refreshed on every frame, so changes to size, padding, colour or section
        // count since the last draw take effect without separate notifications.
        curveDrawer.setSectionCount(sections[sectionsPosition]);
        curveDrawer.setViewWidth(getWidth());
        curveDrawer.setViewHeight(getHeight());
        curveDrawer.setPaddingTop(getPaddingTop());
        curveDrawer.setPaddingBottom(getPaddingBottom());
        curveDrawer.setPaddingLeft(getPaddingLeft());
        curveDrawer.setPaddingRight(getPaddingRight());
        curveDrawer.setAspectRation(aspectRation);
        curveDrawer.setLineColor(lineColor);
        curveDrawer.draw(canvas);
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * Creates a fresh model and wires a new controller and drawer to it. Later setters may replace
     * the controller or drawer, while setModel keeps all of them on the same model.
     */
    private void init() {
        curveModel = new CurveModel();
        curveController = new CurveController(curveModel);
        curveDrawer = new CurveDrawer(curveModel, getContext());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        float mScale = aspectRation;
        int width;
        int height;
        // Fits the largest box with the aspectRation shape inside the parent size, rounding to
        // nearest. For example, a 1000x600 parent with ratio 1.5 gives 600*1.5+0.5 = 900.5,
        // truncated to 900 < 1000, so the view is 900x600. An 800x600 parent gives 900 > 800, so
        // the width is 800 and the height is (int)(800/1.5+0.5) = 533.
        if (parentWidth > (int) (parentHeight * mScale + 0.5)) {
            width = (int) (parentHeight * mScale + 0.5);
            height = parentHeight;
        } else {
            width = parentWidth;
            height = (int) (parentWidth / mScale + 0.5);
        }
        // Both dimensions are forced with EXACTLY, so the modes of the incoming measure specs are
        // not used.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        super.onTouchEvent(e);

        if (e == null) {
            return true;
        }

        final float paddingLeft = getPaddingLeft();
        final float paddingRight = getPaddingRight();

        final float width = getWidth() - paddingLeft - paddingRight;


        final float paddingTop = getPaddingTop();
        final float paddingBottom = getPaddingBottom();

        final float height = getHeight() - paddingTop - paddingBottom;

        // Gives fractions of the padded content box, 0 at the left or top padding edge and 1 at
        // the far edge. Touches outside that box produce values below 0 or above 1, and they are
        // passed on unclamped.
        final float mappedX = (e.getX() - paddingLeft) / width;
        final float mappedY = (e.getY() - paddingTop) / height;


        final int action = e.getAction();

        // Notice that these are flipped
        final boolean applied = curveController.onTouch(mappedX, 1.0f - mappedY, action);

        // Only accepted edits trigger a redraw and a listener call. The controller's result is
        // also returned, so a false result on ACTION_DOWN stops delivery of the rest of that
        // gesture to this view.
        if (applied) {
            notifyUpdate();
        }

        return applied;
    }

    /**
     * The listener fires only when one is set and the model has a non-null line point list.
     */
    private void notifyUpdate() {
        invalidate();
        if (listener != null) {
            if (curveModel != null && curveModel.getCurveLinePoints() != null) {
                listener.onCurveChanged(curveModel);
            }
        }
    }

    private OnCurveChangeListener listener;

    public void setOnCurveChangeListener(OnCurveChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Replacing the model on only one of the three objects would let touches edit a model other
     * than the one being drawn.
     */
    public void setModel(CurveModel model) {
        this.curveModel = model;
        this.curveController.setModel(model);
        this.curveDrawer.setModel(model);
    }

    public interface OnCurveChangeListener {
        void onCurveChanged(CurveModel curveModel);
    }
}
