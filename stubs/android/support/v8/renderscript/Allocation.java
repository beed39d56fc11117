// Stand-in for the RenderScript support library: an allocation holds the pixels of a bitmap as
// unpremultiplied ARGB ints, which the CPU scripts read and write.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {

    public static final int USAGE_SCRIPT = 1;

    public enum MipmapControl {
        MIPMAP_NONE
    }

    private final Type type;
    int[] pixels;

    private Allocation(Type type, int[] pixels) {
        this.type = type;
        this.pixels = pixels;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new Allocation(new Type(w, h), pixels);
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return createFromBitmap(rs, bitmap, MipmapControl.MIPMAP_NONE, USAGE_SCRIPT);
    }

    /** A blank allocation of the given size. */
    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type, new int[type.width * type.height]);
    }

    public Type getType() {
        return type;
    }

    /**
     * Writes the pixels into the bitmap, also an immutable one (as real RenderScript does), through
     * a mutable copy of the same config whose raw pixels are copied over.
     */
    public void copyTo(Bitmap bitmap) {
        if (bitmap.getWidth() != type.width || bitmap.getHeight() != type.height) {
            throw new RSRuntimeException("Cannot copy to a bitmap of a different size");
        }
        if (bitmap.isMutable()) {
            bitmap.setPixels(pixels, 0, type.width, 0, 0, type.width, type.height);
            return;
        }
        Bitmap temp = Bitmap.createBitmap(type.width, type.height, bitmap.getConfig());
        temp.setPixels(pixels, 0, type.width, 0, 0, type.width, type.height);
        ByteBuffer buffer = ByteBuffer.allocate(temp.getByteCount());
        temp.copyPixelsToBuffer(buffer);
        buffer.rewind();
        bitmap.copyPixelsFromBuffer(buffer);
        temp.recycle();
    }

    public void destroy() {
    }
}
