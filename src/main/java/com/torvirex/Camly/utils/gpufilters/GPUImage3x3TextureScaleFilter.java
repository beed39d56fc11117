package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * 3x3 convolution over the neighbours one texel apart. The kernel is given row by row (top row
 * first) and its weights multiply rgb; alpha is kept. With texel sizes 0 every tap reads the
 * centre, so a kernel summing to 1 leaves the image as it is.
 */
public class GPUImage3x3TextureScaleFilter extends GPUImageFilter {

    /**
     * The row-major kernel reaches the shader column-major, so convolutionMatrix[row][column]
     * holds the weight of that kernel cell.
     */
    public static final String CONVOLUTION_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform mediump mat3 convolutionMatrix;\n" +
            "uniform highp float texelWidth;\n" +
            "uniform highp float texelHeight;\n" +
            "lowp vec3 tap(highp float dx, highp float dy)\n" +
            "{\n" +
            "    return texture2D(inputImageTexture, textureCoordinate + vec2(dx * texelWidth, dy * texelHeight)).rgb;\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 centerColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    mediump vec3 color = tap(-1.0, -1.0) * convolutionMatrix[0][0] + tap(0.0, -1.0) * convolutionMatrix[0][1] + tap(1.0, -1.0) * convolutionMatrix[0][2];\n" +
            "    color += tap(-1.0, 0.0) * convolutionMatrix[1][0] + centerColor.rgb * convolutionMatrix[1][1] + tap(1.0, 0.0) * convolutionMatrix[1][2];\n" +
            "    color += tap(-1.0, 1.0) * convolutionMatrix[2][0] + tap(0.0, 1.0) * convolutionMatrix[2][1] + tap(1.0, 1.0) * convolutionMatrix[2][2];\n" +
            "    gl_FragColor = vec4(color, centerColor.a);\n" +
            "}";

    private int convolutionMatrixLocation;
    private int texelWidthLocation;
    private int texelHeightLocation;
    private float[] convolutionKernel = {
            0f, 0f, 0f,
            0f, 1f, 0f,
            0f, 0f, 0f
    };
    private float texelWidth;
    private float texelHeight;

    public GPUImage3x3TextureScaleFilter() {
        super(NO_FILTER_VERTEX_SHADER, CONVOLUTION_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        convolutionMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "convolutionMatrix");
        texelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidth");
        texelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeight");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Re-sends the stored values, because calls before onInit passed location 0.
        setConvolutionKernel(convolutionKernel);
        setTexelWidth(texelWidth);
        setTexelHeight(texelHeight);
    }

    public void setConvolutionKernel(float[] convolutionKernel) {
        this.convolutionKernel = convolutionKernel;
        setUniformMatrix3f(convolutionMatrixLocation, convolutionKernel);
    }

    public void setTexelWidth(float texelWidth) {
        this.texelWidth = texelWidth;
        setFloat(texelWidthLocation, texelWidth);
    }

    public void setTexelHeight(float texelHeight) {
        this.texelHeight = texelHeight;
        setFloat(texelHeightLocation, texelHeight);
    }
}
