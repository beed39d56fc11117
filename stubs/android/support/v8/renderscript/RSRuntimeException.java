// Stand-in for the RenderScript support library: the unchecked error a script run may raise.
package android.support.v8.renderscript;

public class RSRuntimeException extends RuntimeException {

    public RSRuntimeException(String message) {
        super(message);
    }
}
