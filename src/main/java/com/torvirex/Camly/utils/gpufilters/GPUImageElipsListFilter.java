/*
 * Applies the ellipse warp for several ellipses at once. Each ellipse is four floats in a shared
 * 100-float array that is uploaded as a single uniform. setPosition writes the current four-float
 * slot and uploads the whole array, and next moves to the following slot, wrapping back to the
 * first.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;
import android.util.Log;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageElipsListFilter extends GPUImageFilter {

    /**
     * The loop visits i = 0, 4, … 48, which is thirteen groups. Offsets from every ellipse that
     * contains the pixel add up, while distances are always measured from the unshifted
     * coordinate. A group left all zero has a limit of 0, so it fails the distance<distanceLimit
     * test and adds nothing.
     */
    public final static String ELIPS_FRAGMENT_SHADER ="" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +

            "uniform highp float vertices[100];\n" +

            "void main()\n" +
            "{\n" +
            "highp vec2 textureCoordinateToUseB = textureCoordinate;\n" +
            " for (int i =0 ; i<50; i+= 4){" +
            "highp float x1=vertices[i+0];"+
            "highp float y1=vertices[i+1];"+
            "highp float x2=vertices[i+2];"+
            "highp float y2=vertices[i+3];"+
            "highp float distance1 = sqrt((x1-textureCoordinate.x)*(x1-textureCoordinate.x)+(y1-textureCoordinate.y)*(y1-textureCoordinate.y));"+
            "highp float distance2 = sqrt((x2-textureCoordinate.x)*(x2-textureCoordinate.x)+(y2-textureCoordinate.y)*(y2-textureCoordinate.y));"+
            "highp float distance = distance1+distance2;"+
            "highp float distanceLimit = 1.2*sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2));"+
            "if (distance<distanceLimit){" +
            "highp float distanceDiff = (distanceLimit - distance)/distanceLimit*1.2;"+
            "textureCoordinateToUseB.x+= distanceDiff*(x1-x2)*distance1/distanceLimit*2.0;"+
            "textureCoordinateToUseB.y+= distanceDiff*(y1-y2)*distance1/distanceLimit*2.0;"+
            "}"+
            "}"+

            "highp vec3 finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
            "gl_FragColor = vec4(finalSphereColorB.r,finalSphereColorB.g,finalSphereColorB.b, 1.0) ;" +
            "}\n";


    private int verticesLocation;
    /**
     * The array starts all zero, so unused slots have no effect in the shader.
     */
    private float[] vertices = new float[100];
    private int position=0;


    public GPUImageElipsListFilter() {
        super(NO_FILTER_VERTEX_SHADER, ELIPS_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        verticesLocation = GLES20.glGetUniformLocation(getProgram(), "vertices");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setVertices(vertices);
    }

    private void setVertices(float[] vertices) {
        this.vertices=vertices;
        setFloatArray(verticesLocation, vertices);
    }

    public void next() {
        // Slots start at 0, 4, … 44. From 44 the step reaches 48, where 48+3 ≥ 50 resets position
        // to 0, so there are twelve usable slots.
        position+=4;
        if (position+3>=50){
            position=0;
        }

    }
    /**
     * Overwrites the current slot without advancing, so call next first to keep the previous
     * ellipse.
     */
    public void setPosition(float x1, float y1, float x2, float y2) {
        Log.e("TAG","setPosition "+position);
        vertices[position+0]=x1;
        vertices[position+1]=y1;
        vertices[position+2]=x2;
        vertices[position+3]=y2;
        setFloatArray(verticesLocation, vertices);
    }

}
