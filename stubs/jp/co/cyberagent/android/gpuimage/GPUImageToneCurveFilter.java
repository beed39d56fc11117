/*
 * Stand-in for GPUImage's GPUImageToneCurveFilter (a shader that looks colours up in a tone-curve
 * texture). Plain stand-in with no GL: it keeps the control points it is given.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageToneCurveFilter extends GPUImageFilter {

    private PointF[] rgbCompositeControlPoints;
    private PointF[] redControlPoints;
    private PointF[] greenControlPoints;
    private PointF[] blueControlPoints;

    public void setRgbCompositeControlPoints(PointF[] points) {
        rgbCompositeControlPoints = points;
    }

    public void setRedControlPoints(PointF[] points) {
        redControlPoints = points;
    }

    public void setGreenControlPoints(PointF[] points) {
        greenControlPoints = points;
    }

    public void setBlueControlPoints(PointF[] points) {
        blueControlPoints = points;
    }
}
