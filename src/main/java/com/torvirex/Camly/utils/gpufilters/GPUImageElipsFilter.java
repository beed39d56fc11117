/*
 * Warps the image inside an ellipse defined by two foci, moving the whole colour sample instead of
 * splitting channels. Coordinates take the same path as in GPUImageAnaglifElipsFilter: setPosition
 * stores them and sends them to the x1, x2, y1 and y2 uniforms, and onInitialized sends them again
 * after onInit has found the uniform locations.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageElipsFilter extends GPUImageFilter {

    /**
     * Uses the same ellipse test and distanceDiff as the anaglyph version, computed with length(),
     * but its single sample takes the doubled offset that version gives to blue. Example: with
     * foci (0.4,0.5) and (0.6,0.5) and pixel (0.5,0.5), the limit is 0.24 and distanceDiff is 0.2,
     * so the pixel shows the colour found at x about 0.467.
     */
    public final static String ELIPS_FRAGMENT_SHADER ="" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +

            "uniform highp float x1;\n" +
            "uniform highp float x2;\n" +
            "uniform highp float y1;\n" +
            "uniform highp float y2;\n" +


            "void main()\n" +
            "{\n" +
            "highp float distance1 = length(vec2((x1-textureCoordinate.x),(y1-textureCoordinate.y)));"+
            "highp float distance2 = length(vec2((x2-textureCoordinate.x),(y2-textureCoordinate.y)));"+
            "highp float distance = distance1+distance2;"+
            "highp float distanceLimit = 1.2*length(vec2((x1-x2),(y1-y2)));"+
            "if (distance>distanceLimit){" +
            "highp vec3 finalSphereColor = texture2D(inputImageTexture, textureCoordinate).rgb;"+
            "gl_FragColor = vec4(finalSphereColor, 1.0) ;" +
            "return;" +
            "}" +
            "highp float distanceDiff = (distanceLimit - distance)/distanceLimit*1.2;"+

            "highp vec2 textureCoordinateToUseB = textureCoordinate;\n" +
            "textureCoordinateToUseB.x+= distanceDiff*(x1-x2)*distance1/distanceLimit*2.0;"+
            "textureCoordinateToUseB.y+= distanceDiff*(y1-y2)*distance1/distanceLimit*2.0;"+
            "highp vec3 finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
            "gl_FragColor = vec4(finalSphereColorB.r,finalSphereColorB.g,finalSphereColorB.b, 1.0) ;" +
            "}\n";


    private int x1Location, x2Location, y1Location, y2Location;
    private float x1,x2,y1,y2;

    public float[] getPosition() {
        return new float[] {x1, y1, x2, y2};
    }

    public GPUImageElipsFilter() {
        super(NO_FILTER_VERTEX_SHADER, ELIPS_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        x1Location = GLES20.glGetUniformLocation(getProgram(), "x1");
        x2Location = GLES20.glGetUniformLocation(getProgram(), "x2");
        y1Location = GLES20.glGetUniformLocation(getProgram(), "y1");
        y2Location = GLES20.glGetUniformLocation(getProgram(), "y2");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Resends the stored values now that the uniform locations are known.
        setPosition(x1, y1, x2, y2);
    }

    /**
     * Parameters come in x1, y1, x2, y2 order, which is also the order getPosition returns.
     */
    public void setPosition(float x1, float y1, float x2, float y2) {
        this.x1=x1;
        this.x2=x2;
        this.y1=y1;
        this.y2=y2;
        setFloat(x1Location, x1);
        setFloat(x2Location, x2);
        setFloat(y1Location, y1);
        setFloat(y2Location, y2);
    }
}
