package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Tints the picture to one hue: each pixel keeps its HSV saturation and value and takes the hue
 * angle, a 0..1 fraction of the hue circle (0 red, 1/3 green, 2/3 blue). Greys stay grey.
 */
public class GPUImageSingleToneFilter extends GPUImageFilter {

    /**
     * The hue ramp k gives each channel's share for the angle, e.g. angle 0 gives (1,0,0), and the
     * result is value * mix(1, k, saturation).
     */
    public static final String SINGLE_TONE_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float angle;\n" +
            "void main()\n" +
            "{\n" +
            "    highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    highp float maxC = max(textureColor.r, max(textureColor.g, textureColor.b));\n" +
            "    highp float minC = min(textureColor.r, min(textureColor.g, textureColor.b));\n" +
            "    highp float saturation = maxC > 0.0 ? (maxC - minC) / maxC : 0.0;\n" +
            "    highp vec3 k = clamp(abs(fract(angle + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0) - 1.0, 0.0, 1.0);\n" +
            "    gl_FragColor = vec4(maxC * mix(vec3(1.0), k, saturation), textureColor.a);\n" +
            "}";

    private int angleLocation;
    private float angle;

    public GPUImageSingleToneFilter() {
        super(NO_FILTER_VERTEX_SHADER, SINGLE_TONE_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        angleLocation = GLES20.glGetUniformLocation(getProgram(), "angle");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Re-sends the stored value, because calls before onInit passed location 0.
        setAngle(angle);
    }

    public void setAngle(float angle) {
        this.angle = angle;
        setFloat(angleLocation, angle);
    }
}
