package com.torvirex.Camly.utils.gpufilters;

/**
 * Inside [areaFrom, areaTo] in x, red stays in place while green and blue are sampled shifted in
 * y, blue twice as far. Samples past 0 or 1 wrap by 1 and that channel is inverted.
 */
public class GPUImageAnaglifDistortionBotomFilter extends GPUImageAnaglifDistortion {

    
    /**
     * With both bounds at 0, every pixel with x > 0 is copied unchanged until setArea is called.
     */
    public GPUImageAnaglifDistortionBotomFilter() {
        super(0f, 0f, ANAGLIF_FRAGMENT_SHADER);
    }
    
    public GPUImageAnaglifDistortionBotomFilter(float areaFrom, float areaTo) {
        super(areaFrom, areaTo, ANAGLIF_FRAGMENT_SHADER);
    }
    
    /**
     * Example: area 0.25-0.75, x=0.5 gives sin(1.57)≈1. ortogonalCenter 0.5 makes the reference y
     * 1.0, so y=0.5 with shift 0.1 gives shiftValue 0.5*1*0.4=0.2. Green is then sampled at 0.7
     * and blue at 0.9.
     */
    public static final String ANAGLIF_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float areaFrom;\n" +
            "uniform highp float areaTo;\n" +
            "uniform highp float ortogonalCenter;\n" +
            "uniform highp float shift;\n" +            
            "void main()\n" +
            "{\n" +
				"if (textureCoordinate.x<areaFrom"+
				"||textureCoordinate.x>areaTo){"+
					"highp vec3 finalSphereColor = texture2D(inputImageTexture, textureCoordinate).rgb;" +
					"gl_FragColor = vec4(finalSphereColor, 1.0) ;" +
					"return;"+
				"}"+
				
// Вот в этот момент мы понимаем что попали в зону расстройства
				
				"highp vec2 textureCoordinateToUseR = textureCoordinate;\n" +
				"highp vec2 textureCoordinateToUseG = textureCoordinate;\n" +
				"highp vec2 textureCoordinateToUseB = textureCoordinate;\n" +
				
				// То на сколько сместим зеленый и синий цвет

				" highp float sinValue =  sin((textureCoordinateToUseR.x-areaFrom)*3.14/(areaTo-areaFrom));" +
				" highp float shiftValue =  (abs(textureCoordinateToUseG.y-(1.0-(ortogonalCenter-0.5)*2.0)))"
								+ "*sinValue*sinValue*sinValue"
										+ "*shift*4.0;" +
								
				//смещаем зеленый и синий цвет на РАЗНЫЕ значения, но в одну сторону		
				"textureCoordinateToUseG.y+= shiftValue*1.0;\n" +
				"textureCoordinateToUseB.y+= shiftValue*2.0;\n" +
				"highp vec3 finalSphereColorG; " +
				// если у нас значения отрицательное - то отодвигаем в геометрическом пространстве
				// и в цветовом пространстве - инвертируем - как и положено при добавлении из зона за дисплеем
				"if (textureCoordinateToUseG.y<0.0){" +
				"textureCoordinateToUseG.y=textureCoordinateToUseG.y+1.0;" +
				"finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;" +
				"finalSphereColorG.g = 1.0-finalSphereColorG.g; " +
				"}else{" +
				"finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;" +
				"}" +
				"highp vec3 finalSphereColorB; " +
				// если у нас значения отрицательное - то отодвигаем в геометрическом пространстве
				// и в цветовом пространстве - инвертируем - как и положено при добавлении из зона за дисплеем
				"if (textureCoordinateToUseB.y<0.0){" +
				"textureCoordinateToUseB.y=textureCoordinateToUseB.y+1.0;" +
				"finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
				"finalSphereColorB.b = 1.0-finalSphereColorB.b; " +
				"}else{" +
				"finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
				"} "+ 

				// если у нас значения больше единицы - то перемещаемся с 1 на 0 - геометрия аналогично предыдущему пункту
				"if (textureCoordinateToUseG.y>1.0){"+
					"textureCoordinateToUseG.y=textureCoordinateToUseG.y-1.0;"+
					"finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;"+
					"finalSphereColorG.g = 1.0-finalSphereColorG.g; "+
				"} "+
				
				"if (textureCoordinateToUseB.y>1.0){"+
					"textureCoordinateToUseB.y=textureCoordinateToUseB.y-1.0;"+
					"finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;"+
					"finalSphereColorB.b = 1.0-finalSphereColorB.b; "+
				"}"+
				
				"highp vec3 finalSphereColorR = texture2D(inputImageTexture, textureCoordinateToUseR).rgb;\n" +
				
				"gl_FragColor = vec4(finalSphereColorR.r,finalSphereColorG.g,finalSphereColorB.b, 1.0) ;\n" +
            
            "}\n";

}
