/*
 * Wraps its children in a clickable frame that can show a one-time badge view, which is hidden for
 * good once tapped. The badge is either inflated in init, when XML attributes give both a layout
 * and a settings key whose stored flag is still false, or handed in through setBadgeDrawView. A
 * tap anywhere in the frame stores true under the key through SettingsApp and hides the badge, and
 * onDraw widens the clip so the badge can draw past the frame's bounds.
 */
package com.torvirex.Camly.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.torvirex.camlycore.R;

public class BadgeView extends FrameLayout implements View.OnClickListener {

    /**
     * Without attributes these stay 0 and empty, so init inflates nothing and setBadgeDrawView
     * hides whatever view it is given.
     */
    private int layoutBudgeId = 0;
    private String settingsKeyShowed = "";

    private View badgeDrawView;

    public BadgeView(Context context) {
        super(context);
        init(null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    @Override
    public void onClick(View v) {
        if (badgeDrawView != null) {
            if (!TextUtils.isEmpty(settingsKeyShowed)) {
                SettingsApp settingsApp = new SettingsApp(this.getContext());
                settingsApp.setBoolean(settingsKeyShowed, true);

                badgeDrawView.setVisibility(GONE);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Feeds every event to this frame's own touch handling first, so a tap reaches onClick
        // even when a child under the finger consumes it; super then still dispatches to the
        // children.
        onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Returns false after super has handled the event, so the click is detected without the
        // frame claiming the gesture from its children.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (badgeDrawView != null && badgeDrawView.getVisibility() == VISIBLE) {
            Rect newRect = canvas.getClipBounds();
            // A negative inset grows the clip by the badge's size on each side: a 40x20 badge
            // widens it 40 left and right and 20 top and bottom. REPLACE makes this the new clip
            // instead of intersecting it with the old one.
            newRect.inset(-badgeDrawView.getMeasuredWidth(), -badgeDrawView.getMeasuredHeight());
            canvas.clipRect(newRect, Region.Op.REPLACE);
        }
        super.onDraw(canvas);
    }

    private void init(AttributeSet attrs) {
        readAttributes(attrs);

        // onDraw only runs on a FrameLayout after setWillNotDraw(false).
        setWillNotDraw(false);
        setClipToPadding(false);
        setClickable(true);
        setOnClickListener(this);

        // Must come after readAttributes, because it reads the id and key set there.
        createBadgeLayout();
    }

    private void createBadgeLayout() {
        if (layoutBudgeId != 0 && !TextUtils.isEmpty(settingsKeyShowed)) {
            SettingsApp settingsApp = new SettingsApp(this.getContext());
            if (!settingsApp.getBoolean(settingsKeyShowed, false)) {
                badgeDrawView = LayoutInflater
                        .from(this.getContext())
                        .inflate(layoutBudgeId, this, false);
                this.addView(badgeDrawView);
            }
        }
    }

    public void setBadgeDrawView(View badgeDrawView){
        this.badgeDrawView = badgeDrawView;
        if (TextUtils.isEmpty(settingsKeyShowed)
                || new SettingsApp(this.getContext()).getBoolean(settingsKeyShowed, false)) {
            if (badgeDrawView != null) {
                badgeDrawView.setVisibility(GONE);
            }
        }
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.BadgeView,
                    0, 0);

            try {
                // index 0: badge layout resource, index 1: settings key
                layoutBudgeId = typedArray.getResourceId(R.styleable.BadgeView_badgeLayout, 0);
                // getString returns null when the attribute is absent; every later check uses
                // TextUtils.isEmpty, which treats null as empty.
                settingsKeyShowed = typedArray.getString(R.styleable.BadgeView_badgeSettingsKey);
            } finally {
                typedArray.recycle();
            }
        }
    }

}
