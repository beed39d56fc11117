// Stand-in for the RenderScript support library: every allocation holds RGBA 8888 pixels.
package android.support.v8.renderscript;

public class Element {

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
