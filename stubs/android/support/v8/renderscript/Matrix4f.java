// Stand-in for the RenderScript support library: a 4x4 float matrix, column-major as in RenderScript.
package android.support.v8.renderscript;

public class Matrix4f {

    final float[] mMat = new float[16];

    public Matrix4f() {
        for (int i = 0; i < 4; i++) {
            mMat[i * 5] = 1f;
        }
    }

    /** x is the column, y the row. */
    public void set(int x, int y, float v) {
        mMat[x * 4 + y] = v;
    }

    public float get(int x, int y) {
        return mMat[x * 4 + y];
    }
}
