/*
 * Stand-in for GPUImage's GPUImageFilter (an OpenGL ES shader program). Plain stand-in with no
 * GL: the shaders are taken but never compiled, so the program is 0, onInit/onInitialized are
 * never called by the stand-in GPUImage, and the uniform setters have nothing to send to.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
    }

    public void onInit() {
    }

    public void onInitialized() {
    }

    public int getProgram() {
        return 0;
    }

    protected void setFloat(int location, float floatValue) {
    }

    protected void setFloatArray(int location, float[] arrayValue) {
    }

    protected void setUniformMatrix3f(int location, float[] matrix) {
    }
}
