/*
 * Blends two input textures per pixel on the GPU, weighting by how far their luminances differ.
 * Large differences or a high shadows value lean the output toward the first texture; matching
 * luminances lean it toward the second. onInit looks up uniform locations once the program exists,
 * and onInitialized then pushes the stored shadows, highlights and lightBarrier, so values given
 * to the constructor reach the shader only after initialization.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

public class GPUImageFaceBlurFilter extends GPUImageTwoInputFilter {
    /**
     * The blend weight is min(|lum1 - lum2| * shadows * 20 + shadows^4, 1), with luminance as the
     * plain RGB average, and the output is mix(texture2, texture1, weight). Example: shadows 0.5
     * and luminances 0.6 and 0.5 give 0.1 * 0.5 * 20 + 0.0625 = 1.0625, clamped to 1, so the first
     * texture is shown; with shadows 0 the weight is 0 and the second texture shows.
     */
    public static final String HIGHLIGHT_SHADOW_FRAGMENT_SHADER = " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            "  \n" +
            " uniform lowp float shadows;\n" +
            " uniform lowp float highlights;\n" +
            " uniform lowp float lightBarrier;\n" +
            " \n" +
            " const mediump vec3 luminanceWeighting = vec3(0.333, 0.333, 0.333);\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            " \thighp float luminance1 = dot(textureColor.rgb, luminanceWeighting);\n" +
            " \thighp float luminance2 = dot(textureColor2.rgb, luminanceWeighting);\n" +
            " \thighp float luminanceDiff = (luminance1-luminance2)*shadows*20.0;\n" +
            "  luminanceDiff=abs(luminanceDiff);\n" +
            "  luminanceDiff+=shadows*shadows*shadows*shadows;\n" +
            "  luminanceDiff=min(luminanceDiff,1.0);\n" +
            " \tgl_FragColor = vec4(luminanceDiff,luminanceDiff,luminanceDiff, 1.0);\n" +
            " \tgl_FragColor = mix(textureColor2,textureColor,luminanceDiff);\n" +
            " }";
    /**
     * Uniform locations, meaningful only after onInit has run against the linked program.
     */
    private int mHighlightsLocation;
    private int mShadowsLocation;
    private int lightBarrierLocation;

    /**
     * Stored uniform values; each setter updates both the field and the shader, and onInitialized
     * replays them, so this 0.76 default reaches the shader at initialization.
     */
    private float lightBarrier = 0.76f;
    private float mHighlights;
    private float mShadows;

    public GPUImageFaceBlurFilter() {
        this(0.0f, 0.0f);
    }

    public GPUImageFaceBlurFilter(float shadows, float highlights) {
        super(HIGHLIGHT_SHADOW_FRAGMENT_SHADER);
        mHighlights = highlights;
        mShadows = shadows;
    }

    @Override
    public void onInit() {
        super.onInit();
        mHighlightsLocation = GLES20.glGetUniformLocation(getProgram(), "highlights");
        mShadowsLocation = GLES20.glGetUniformLocation(getProgram(), "shadows");

        lightBarrierLocation = GLES20.glGetUniformLocation(getProgram(), "lightBarrier");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Replays the stored values now that the locations are known; the no-argument constructor
        // leads here with shadows 0, which makes the blend weight 0.
        setHighlights(mHighlights);
        setShadows(mShadows);
        setLightBarier(lightBarrier);
    }

    /**
     * Keeps the value so a later onInitialized resends it, then hands it to setFloat for the
     * shader.
     */
    public void setLightBarier(final float lightBarrier) {
        this.lightBarrier = lightBarrier;
        setFloat(lightBarrierLocation, lightBarrier);
    }

    public void setHighlights(final float highlights) {
        mHighlights = highlights;
        setFloat(mHighlightsLocation, mHighlights);
    }

    public void setShadows(final float shadows) {
        mShadows = shadows;
        setFloat(mShadowsLocation, mShadows);
    }
}
