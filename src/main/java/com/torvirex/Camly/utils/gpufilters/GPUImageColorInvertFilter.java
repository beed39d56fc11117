package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Partial colour inversion: force 0 leaves the pixel, force 1 gives 1 - rgb, and values between
 * mix the two. Alpha is kept.
 */
public class GPUImageColorInvertFilter extends GPUImageFilter {

    public static final String COLOR_INVERT_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float force;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(mix(textureColor.rgb, vec3(1.0) - textureColor.rgb, force), textureColor.a);\n" +
            "}";

    private int forceLocation;
    private float force = 1f;

    public GPUImageColorInvertFilter() {
        super(NO_FILTER_VERTEX_SHADER, COLOR_INVERT_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        forceLocation = GLES20.glGetUniformLocation(getProgram(), "force");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Re-sends the stored value, because calls before onInit passed location 0.
        setForce(force);
    }

    public void setForce(float force) {
        this.force = force;
        setFloat(forceLocation, force);
    }
}
