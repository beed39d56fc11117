/*
 * Builds a fragment shader that splits the colour channels inside a horizontal band of the image
 * and passes it, with the band limits, to the GPUImageAnaglifDistortion base class. Pixels above
 * or below the band are passed through unchanged. Inside it, red is read at the pixel's own
 * position and green and blue are read further along x, blue twice as far as green. A sample
 * pushed past either side wraps to the opposite side with that channel inverted.
 */
package com.torvirex.Camly.utils.gpufilters;

public class GPUImageAnaglifDistortionLeftFilter extends GPUImageAnaglifDistortion {

    /**
     * sinValue goes from 0 at areaFrom to about 1 halfway through the band and back to near 0 at
     * areaTo, and cubing it keeps the band edges almost still. With ortogonalCenter 0.5 the weight
     * 1-|x-1.0| equals x, so the split grows toward the right edge. Example with shift 0.1 at mid
     * band and x 0.9: 0.9*1*0.1*4 = 0.36, so green samples 1.26, wrapped to 0.26 and inverted, and
     * blue samples 1.62, wrapped to 0.62 and inverted.
     */
    public static final String ANAGLIF_FRAGMENT_SHADER = "" +
            "" + "" +
            "varying highp vec2 textureCoordinate;\n" +
            "" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float areaFrom;\n" +
            "uniform highp float areaTo;\n" +
            "uniform highp float ortogonalCenter;\n" +
            "uniform highp float shift;\n" +
            "" +
            "void main()\n" +
            "{\n" +
            //outside the area: pass the pixel through unchanged
            "if (textureCoordinate.y<areaFrom||textureCoordinate.y>areaTo){" +
            "highp vec3 finalSphereColor = texture2D(inputImageTexture, textureCoordinate).rgb;" +
            "gl_FragColor = vec4(finalSphereColor, 1.0) ;" +
            "return;" +
            "}" +
            //end area

            "highp vec2 textureCoordinateToUseR = textureCoordinate;\n" +
            "highp vec2 textureCoordinateToUseG = textureCoordinate;\n" +
            "highp vec2 textureCoordinateToUseB = textureCoordinate;\n" +

            //horizontal shift of the green and blue channels inside the area
            " highp float sinValue =  sin((textureCoordinateToUseR.y-areaFrom)*3.14/(areaTo-areaFrom)); " +

            " highp float shiftValue =  " +
            "(1.0-(abs(textureCoordinateToUseG.x-(ortogonalCenter*2.0))))" +
            "*sinValue*sinValue*sinValue*shift*4.0;" +



            "textureCoordinateToUseG.x+= shiftValue*1.0;\n" +
            "textureCoordinateToUseB.x+= shiftValue*2.0;\n" +

            "highp vec3 finalSphereColorG; " +
            "if (textureCoordinateToUseG.x>1.0){" +
            "textureCoordinateToUseG.x=textureCoordinateToUseG.x-1.0;" +
            "finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;" +
            "finalSphereColorG.g = 1.0-finalSphereColorG.g; " +
            "}else{" +
            "finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;" +
            "}" +

            "highp vec3 finalSphereColorB; " +
            "if (textureCoordinateToUseB.x>1.0){" +
            "textureCoordinateToUseB.x=textureCoordinateToUseB.x-1.0;" +
            "finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
            "finalSphereColorB.b = 1.0-finalSphereColorB.b; " +
            "}else{" +
            "finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
            "}" +

            " if (textureCoordinateToUseG.x<0.0){" +
            "textureCoordinateToUseG.x=textureCoordinateToUseG.x+1.0;" +
            "finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;" +
            "finalSphereColorG.g = 1.0-finalSphereColorG.g; " +
            "}" +
            " if (textureCoordinateToUseB.x<0.0){" +
            "textureCoordinateToUseB.x=textureCoordinateToUseB.x+1.0;" +
            "finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
            "finalSphereColorB.b = 1.0-finalSphereColorB.b; " +
            "}" +


            "highp vec3 finalSphereColorR = texture2D(inputImageTexture, textureCoordinateToUseR).rgb;\n" +
            "gl_FragColor = vec4(finalSphereColorR.r,finalSphereColorG.g,finalSphereColorB.b, 1.0) ;\n" +
            "}\n";

    public GPUImageAnaglifDistortionLeftFilter() {
        // With both limits at 0, every pixel with y above 0 takes the pass-through branch.
        super(0f,0f,ANAGLIF_FRAGMENT_SHADER);

    }

    /**
     * Only the band limits are passed on here; the shader also reads ortogonalCenter and shift.
     */
    public GPUImageAnaglifDistortionLeftFilter(float areaFrom, float areaTo)  {
        super(areaFrom, areaTo, ANAGLIF_FRAGMENT_SHADER);
    }

}
