/*
 * Runs a GPUImage filter with a pass-through vertex shader and a fragment shader supplied by the
 * caller, feeding it four float uniforms: areaFrom, areaTo, shift and ortogonalCenter. Values are
 * kept in fields so they can be set before the GL program exists. onInit looks up the uniform
 * locations and onInitialized pushes the stored values; after that, each setter updates both the
 * field and its uniform.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageAnaglifDistortion extends GPUImageFilter {
    /**
     * Returns the stored values in the order areaFrom, areaTo, shift, ortogonalCenter.
     */
    public float[] getPosition() {
		return new float[]{areaFrom, areaTo, mShift, ortogonalCenter };
	}

	private int areaFromLocation;
    private float areaFrom;
    
    private int areaToLocation;
    private float areaTo;

    private int mShiftLocation;
    private float mShift;

	private int ortogonalCenterLocation;
	private float ortogonalCenter;
    
    public GPUImageAnaglifDistortion(String anaglifFragmentShader) {
        // The default area covers 0.25 to 0.75; ortogonalCenter starts at 0.
        this(0.25f, 0.75f, anaglifFragmentShader);
    }

    public GPUImageAnaglifDistortion(float areaFrom, float areaTo, String anaglifFragmentShader) {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", anaglifFragmentShader);
        this.areaFrom = areaFrom;
        this.areaTo = areaTo;
        mShift = 0;
    }

    @Override
    public void onInit() {
        super.onInit();
        areaFromLocation = GLES20.glGetUniformLocation(getProgram(), "areaFrom");
        areaToLocation = GLES20.glGetUniformLocation(getProgram(), "areaTo");
        mShiftLocation = GLES20.glGetUniformLocation(getProgram(), "shift");
        ortogonalCenterLocation = GLES20.glGetUniformLocation(getProgram(), "ortogonalCenter");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setArea(areaFrom, areaTo);
        setShift(mShift);
        setOrtogonalCenter(ortogonalCenter);
    }

    /**
     * The bounds are swapped when reversed, so (0.8, 0.2) is stored as 0.2 and 0.8.
     */
    public void setArea(float areaFrom, float areaTo) {
    	float temp;
    	if(areaFrom>areaTo){
    		temp = areaTo;
    		areaTo = areaFrom;
    		areaFrom = temp;
    	}
        this.areaFrom = areaFrom;
        this.areaTo = areaTo;
        setFloat(areaFromLocation, this.areaFrom);
        setFloat(areaToLocation, this.areaTo);
    }	

	public void setOrtogonalCenter(float center) {
		ortogonalCenter = center;
		setFloat(ortogonalCenterLocation, ortogonalCenter);
	}
    
    public void setShift(float shift) {
        mShift = shift;
        setFloat(mShiftLocation, mShift);
    }  
    
    /**
     * Flips the sign of the shift; a zero shift stays zero.
     */
    public void changeShift() {
    	mShift = -mShift;
        setFloat(mShiftLocation, mShift);
    }

	

	public void changeOrtogonal() {
		ortogonalCenter = -ortogonalCenter;
		setFloat(ortogonalCenterLocation, ortogonalCenter);
	}
    
}
