// Stand-in for the RenderScript support library (android.support.v8.renderscript), which no registry
// serves: a small replacement that runs every script on the CPU, synchronously.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
