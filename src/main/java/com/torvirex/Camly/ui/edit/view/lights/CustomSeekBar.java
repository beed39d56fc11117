package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The blur tool's slider. isFromCenter tells whether its value counts from the middle.
 */
public class CustomSeekBar extends SeekBar {

    public boolean isFromCenter = false;

    public CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
