package com.tormeren;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

import com.caguilar.android.filters.scripts.ScriptC_tonecurvefilter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tone curves like GPUImageToneCurveFilter: control points in 0..1 per channel and for the RGB
 * composite, each turned into a 256-step curve by a natural cubic spline. A channel's output is
 * its input moved by both its own curve and the composite one.
 */
public class ToneCurveFilter extends ScriptC_tonecurvefilter {

    private final RenderScript rs;
    private List<PointF> rgbCompositeControlPoints = identity();
    private List<PointF> redControlPoints = identity();
    private List<PointF> greenControlPoints = identity();
    private List<PointF> blueControlPoints = identity();
    private Allocation toneCurveTexture;

    public ToneCurveFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        this.rs = rs;
        updateToneCurveTexture();
    }

    private static List<PointF> identity() {
        List<PointF> points = new ArrayList<>();
        points.add(new PointF(0f, 0f));
        points.add(new PointF(0.5f, 0.5f));
        points.add(new PointF(1f, 1f));
        return points;
    }

    public void setRgbCompositeControlPoints(List<PointF> points) {
        rgbCompositeControlPoints = points;
    }

    public void setRedControlPoints(List<PointF> points) {
        redControlPoints = points;
    }

    public void setGreenControlPoints(List<PointF> points) {
        greenControlPoints = points;
    }

    public void setBlueControlPoints(List<PointF> points) {
        blueControlPoints = points;
    }

    /**
     * Reads a Photoshop .acv file: big-endian shorts version and curve count, then for each curve
     * a point count and (output, input) pairs in 0..255. The first four curves are the composite,
     * red, green and blue.
     */
    public void setFromCurveFileInputStream(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        try {
            in.readShort();
            int count = in.readShort();
            List<List<PointF>> curves = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int n = in.readShort();
                List<PointF> points = new ArrayList<>();
                for (int j = 0; j < n; j++) {
                    float y = in.readShort() / 255f;
                    float x = in.readShort() / 255f;
                    points.add(new PointF(x, y));
                }
                curves.add(points);
            }
            if (curves.size() < 4) {
                throw new IOException("A curve file needs 4 curves, found " + curves.size());
            }
            rgbCompositeControlPoints = curves.get(0);
            redControlPoints = curves.get(1);
            greenControlPoints = curves.get(2);
            blueControlPoints = curves.get(3);
        } finally {
            in.close();
        }
    }

    /** Rebuilds the 256x1 curve texture from the control points; call it after changing them. */
    public void updateToneCurveTexture() {
        float[] composite = curveOffsets(rgbCompositeControlPoints);
        float[] red = curveOffsets(redControlPoints);
        float[] green = curveOffsets(greenControlPoints);
        float[] blue = curveOffsets(blueControlPoints);
        int[] colors = new int[256];
        for (int i = 0; i < 256; i++) {
            colors[i] = Color.argb(255, level(i + red[i] + composite[i]),
                    level(i + green[i] + composite[i]), level(i + blue[i] + composite[i]));
        }
        Bitmap texture = Bitmap.createBitmap(colors, 256, 1, Bitmap.Config.ARGB_8888);
        if (toneCurveTexture != null) {
            toneCurveTexture.destroy();
        }
        toneCurveTexture = Allocation.createFromBitmap(rs, texture);
        texture.recycle();
        set_toneCurveTexture(toneCurveTexture);
    }

    private static int level(float v) {
        return (int) Math.min(Math.max(v, 0f), 255f);
    }

    /**
     * For each level 0..255, how far the curve moves it (curve(i) - i, in levels). Left of the
     * first point and right of the last the curve keeps that point's value.
     */
    private static float[] curveOffsets(List<PointF> controlPoints) {
        float[] offsets = new float[256];
        if (controlPoints == null || controlPoints.isEmpty()) {
            return offsets;
        }
        List<PointF> points = new ArrayList<>(controlPoints);
        Collections.sort(points, (a, b) -> Float.compare(a.x, b.x));
        int n = points.size();
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = points.get(i).x * 255.0;
            y[i] = points.get(i).y * 255.0;
        }
        double[] m = secondDerivatives(x, y);
        int k = 0;
        for (int i = 0; i < 256; i++) {
            double value;
            if (n == 1 || i <= x[0]) {
                value = y[0];
            } else if (i >= x[n - 1]) {
                value = y[n - 1];
            } else {
                while (x[k + 1] < i) {
                    k++;
                }
                double h = x[k + 1] - x[k];
                double a = (x[k + 1] - i) / h;
                double b = (i - x[k]) / h;
                value = a * y[k] + b * y[k + 1]
                        + ((a * a * a - a) * m[k] + (b * b * b - b) * m[k + 1]) * h * h / 6.0;
            }
            offsets[i] = (float) (Math.min(Math.max(value, 0.0), 255.0) - i);
        }
        return offsets;
    }

    /** Second derivatives of the natural cubic spline (zero at both ends) through the points. */
    private static double[] secondDerivatives(double[] x, double[] y) {
        int n = x.length;
        double[] m = new double[n];
        if (n < 3) {
            return m;
        }
        double[] u = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double sig = (x[i] - x[i - 1]) / (x[i + 1] - x[i - 1]);
            double p = sig * m[i - 1] + 2.0;
            m[i] = (sig - 1.0) / p;
            double d = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1]) / (x[i] - x[i - 1]);
            u[i] = (6.0 * d / (x[i + 1] - x[i - 1]) - sig * u[i - 1]) / p;
        }
        m[n - 1] = 0.0;
        for (int i = n - 2; i >= 0; i--) {
            m[i] = m[i] * m[i + 1] + u[i];
        }
        return m;
    }
}
