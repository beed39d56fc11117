/*
 * Stand-in for GPUImage's GPUImageRenderer (the GLSurfaceView renderer) in the modified form this
 * app was written against, with runOnDrawGl. Plain stand-in with no GL: the queued tasks run when
 * GPUImage.requestRender stands for a drawn frame, and get no GL (null).
 */
package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GPUImageRenderer {

    public interface RunnableGl {
        void run(GL10 gl);
    }

    private final List<RunnableGl> runOnDrawGl = new ArrayList<RunnableGl>();

    /**
     * Queues the task for the next frame; it runs once.
     */
    public void runOnDrawGl(RunnableGl runnable) {
        synchronized (runOnDrawGl) {
            runOnDrawGl.add(runnable);
        }
    }

    void drawFrame() {
        List<RunnableGl> tasks;
        synchronized (runOnDrawGl) {
            tasks = new ArrayList<RunnableGl>(runOnDrawGl);
            runOnDrawGl.clear();
        }
        for (RunnableGl task : tasks) {
            task.run(null);
        }
    }
}
