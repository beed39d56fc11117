/*
 * Shifts the green and blue channels vertically inside a vertical band of the image to give a
 * split-colour distortion, leaving red, and every pixel outside the band, untouched. The two
 * constructors only choose the band bounds and pass them, together with this fragment shader, to
 * the parent class.
 */
package com.torvirex.Camly.utils.gpufilters;

public class GPUImageAnaglifDistortionTopFilter extends GPUImageAnaglifDistortion {

    /**
     * Band pixels sample red at their own spot, green moved by shiftValue and blue by twice that.
     * The sine term runs from 0 at either band edge to about 1 in the middle, and the first factor
     * shrinks as y moves away from ortogonalCenter*2. Example: areaFrom 0.2, areaTo 0.6 and x 0.4
     * give sin(1.57)≈1; with y 0.5, ortogonalCenter 0.25 and shift 0.05, shiftValue is 0.2, so
     * green reads y 0.7 and blue reads y 0.9. A shifted y below 0 or above 1 wraps by 1, and that
     * channel is inverted.
     */
    public final static String ANAGLIF_FRAGMENT_SHADER ="" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +

            "uniform highp float areaFrom;\n" +
            "uniform highp float areaTo;\n" +

            "uniform highp float ortogonalCenter;\n" +
            "uniform highp float shift;\n" +

            "void main()\n" +
            "{\n" +

            "if (textureCoordinate.x<areaFrom||textureCoordinate.x>areaTo){" +
            "highp vec3 finalSphereColor = texture2D(inputImageTexture, textureCoordinate).rgb;"+
            "gl_FragColor = vec4(finalSphereColor, 1.0) ;" +
            "return;" +
            "}" +
            "highp vec2 textureCoordinateToUseR = textureCoordinate;\n" +
            "highp vec2 textureCoordinateToUseG = textureCoordinate;\n" +
            "highp vec2 textureCoordinateToUseB = textureCoordinate;\n"+
            " highp float sinValue =  sin((textureCoordinateToUseR.x-areaFrom)*3.14/(areaTo-areaFrom)); " +
            "highp float shiftValue =  (1.0-(abs(textureCoordinateToUseG.y-(ortogonalCenter*2.0))))*sinValue*sinValue*sinValue*shift*4.0;" +
            "textureCoordinateToUseG.y+= shiftValue*1.0;\n" +
            "textureCoordinateToUseB.y+= shiftValue*2.0;\n" +

            "highp vec3 finalSphereColorG; " +
            "if (textureCoordinateToUseG.y<0.0){" +
            "textureCoordinateToUseG.y=textureCoordinateToUseG.y+1.0;" +
            "finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;"+
            "finalSphereColorG.g = 1.0-finalSphereColorG.g; " +
            "}else{" +
            "finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;"+
            "}"+

            "highp vec3 finalSphereColorB; " +
            "if (textureCoordinateToUseB.y<0.0){" +
            "textureCoordinateToUseB.y=textureCoordinateToUseB.y+1.0;" +
            "finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;"+
            "finalSphereColorB.b = 1.0-finalSphereColorB.b; " +
            "}else{" +
            "finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;"+
            "}" +

            " if (textureCoordinateToUseG.y>1.0){" +
            "textureCoordinateToUseG.y=textureCoordinateToUseG.y-1.0;" +
            "finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;"+
            "finalSphereColorG.g = 1.0-finalSphereColorG.g; " +
            "}" +

            " if (textureCoordinateToUseB.y>1.0){" +
            "textureCoordinateToUseB.y=textureCoordinateToUseB.y-1.0;" +
            "finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;"+
            "finalSphereColorB.b = 1.0-finalSphereColorB.b; " +
            "}" +

            "highp vec3 finalSphereColorR = texture2D(inputImageTexture, textureCoordinateToUseR).rgb;\n" +
            "gl_FragColor = vec4(finalSphereColorR.r,finalSphereColorG.g,finalSphereColorB.b, 1.0) ;\n" +
            "}\n";

    /**
     * With both bounds at 0, every pixel whose x is above 0 takes the shader's pass-through
     * branch.
     */
    public GPUImageAnaglifDistortionTopFilter() {
        super(0f, 0f, ANAGLIF_FRAGMENT_SHADER);
    }

    public GPUImageAnaglifDistortionTopFilter(float areaFrom, float areaTo) {
        super(areaFrom, areaTo, ANAGLIF_FRAGMENT_SHADER);
    }
}
