package com.torvirex.Camly.ui.edit.view.filter.applay;

import android.content.Context;
import android.graphics.Bitmap;

import com.torvirex.Camly.storage.model.Effect;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The GPU filter for an effect that RenderScript does not compute (ScriptCreator returned no
 * script). Every effect type the app knows runs on RenderScript, so what reaches the GPU keeps
 * the picture as it is.
 */
public class FilterApplayer {

    public static GPUImageFilter createFilter(Effect effect, Bitmap bitmap, Context context) {
        return new GPUImageFilter();
    }
}
