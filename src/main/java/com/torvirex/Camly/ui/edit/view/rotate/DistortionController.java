/*
 * A touch listener for distortion editing, with an init() setup step.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.view.View;

public interface DistortionController extends View.OnTouchListener {
    public void init();
}
