/*
 * Resamples the input texture through a 3x3 matrix on the GPU: each output coordinate (x, y, 1) is
 * multiplied by the matrix and the input is sampled at the xy of the result. An
 * android.graphics.Matrix holds the transform on the CPU; onInit finds the uniform, onInitialized
 * uploads the current matrix, and setMatrix uploads again on every change.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.graphics.Matrix;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageSkewFilter extends GPUImageFilter {

    /**
     * The shader computes row vector times matrix; the row-major values from Matrix.getValues,
     * read by GLSL as column-major, are transposed, and the two transposes cancel, so the matrix
     * applied here is the same one as on the CPU. Only xy of the product is used.
     */
    public static final String SKEW_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp mat3 matrix;\n" +
            "void main(){\n" +
            "highp vec2 textureCoordinateToUse = textureCoordinate;\n" +
            "highp vec3 textureCoordinateToUse2 = vec3(textureCoordinate.x,textureCoordinate.y,1.0);\n" +
            "highp vec3 textureCoordinateToUse3 = textureCoordinateToUse2*matrix;\n" +
            "gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse3.xy );\n" +
            "}\n";

    private int mMatrixLocation;
    private Matrix mMatrix = new Matrix();

    public GPUImageSkewFilter() {
        super(NO_FILTER_VERTEX_SHADER, SKEW_FRAGMENT_SHADER);
        mMatrix = new Matrix();
    }

    @Override
    public void onInit() {
        super.onInit();
        mMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "matrix");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setMatrix(mMatrix);
    }

    /**
     * Matrix.getValues writes the nine entries row by row into a fresh array on each call.
     */
    public float[] getMatrixValues() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values;
    }

    public void setMatrix(Matrix m) {
        // Stores the reference itself, so later edits to m reach the shader only on the next
        // setMatrix or onInitialized.
        mMatrix = m;
        setUniformMatrix3f(mMatrixLocation, getMatrixValues());
    }

}
