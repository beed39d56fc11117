// Stand-in for the RenderScript support library: the base of the generated script classes. The raw
// resource (compiled script bitcode) is not read; each subclass computes its kernel in Java.
package android.support.v8.renderscript;

import android.content.res.Resources;

public class ScriptC extends Script {

    protected ScriptC(RenderScript rs, Resources resources, int resourceID) {
    }

    protected ScriptC(RenderScript rs) {
    }
}
