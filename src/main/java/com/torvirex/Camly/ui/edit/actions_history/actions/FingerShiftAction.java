/*
 * Applies a user-built chain of distortion passes. Each FilterItem holds a filter name and four
 * float parameters. applyWithOOM runs one RenderScript kernel per item over two allocations of the
 * same type. After each pass they swap roles, so every pass reads the previous pass's output.
 * getGPUImageFilter builds the matching GPUImage filter from the same item's data. The progress
 * weight is the item count.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionBotomFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionLeftFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionRightlFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionTopFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifElipsFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageElipsFilter;
import com.tormeren.FingerAnagliphElipseDistortion;
import com.tormeren.FingerAnagliphLinearBottomDistortion;
import com.tormeren.FingerAnagliphLinearLeftDistortion;
import com.tormeren.FingerAnagliphLinearRightDistortion;
import com.tormeren.FingerAnagliphLinearTopDistortion;
import com.tormeren.FingerElipseDistortion;
import com.tormeren.IFingerShiftFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class FingerShiftAction extends BaseAction{
    /**
     * Transient: must be set through setContext before apply, because RenderScript and every
     * kernel are created from it.
     */
    private transient Context context;

    /**
     * List order is application order; each pass distorts the previous pass's output.
     */
    private List<FilterItem> filterItems = new ArrayList<FingerShiftAction.FilterItem>();

    public FingerShiftAction(){
    }

    public FingerShiftAction(List<FilterItem> filterItems, Context context){
        this.filterItems = filterItems;
        this.context = context;
    }

    public void setContext(Context context){
        this.context = context;
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap bitmap) throws OutOfMemoryError {
        // Work happens on an ARGB_8888 copy, so the input bitmap is left for BaseAction.apply to
        // recycle.
        Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        RenderScript mRS = RenderScript.create(context);
        Allocation mInAllocation = Allocation.createFromBitmap(mRS, newBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        // Same type as the input allocation, so the two can swap roles after every pass.
        Allocation mOutAllocation = Allocation.createTyped(mRS, mInAllocation.getType());

        Iterator<FilterItem> it = filterItems.iterator();
        while(it.hasNext()) {
            FilterItem filterItem = it.next();
            // An unknown filter name yields null; that item is skipped with no swap, so the next
            // pass reads the same pixels.
            IFingerShiftFilter fingerFilter = filterItem.getFilter(mRS, mInAllocation, mOutAllocation, context);
            if (fingerFilter != null){
                fingerFilter.setValues(filterItem.points);
                fingerFilter.invoke_filter((ScriptC)fingerFilter, mInAllocation, mOutAllocation);
                ((ScriptC)fingerFilter).destroy();
                // output of this pass becomes input of the next
                Allocation previousIn = mInAllocation ;
                mInAllocation = mOutAllocation;
                mOutAllocation = previousIn;
            }
        }

        // After the last swap the newest pixels sit in mInAllocation; with no usable items it
        // still holds the unchanged copy.
        mInAllocation.copyTo(newBitmap);
        mOutAllocation.destroy();
        mInAllocation.destroy();
        mRS.destroy();
        return newBitmap;
    }

    @Override
    public int getProgressWeight(){
        // A null list counts as no work; an empty list also gives 0.
        return filterItems == null? 0: filterItems.size();
    }

    public static class FilterItem{
        /**
         * Filter names are compared ignoring case in both factory methods.
         */
        public static final String FILTER_FINGER = "FILTER_FINGER";
        public static final String FILTER_ANAGLIF_ELLIPSE = "FILTER_ANAGLIF_ELLIPSE";
        public static final String FILTER_ANAGLIF_LINE_LEFT = "FILTER_ANAGLIF_LINE_LEFT";
        public static final String FILTER_ANAGLIF_LINE_RIGHT = "FILTER_ANAGLIF_LINE_RIGHT";
        public static final String FILTER_ANAGLIF_LINE_TOP = "FILTER_ANAGLIF_LINE_TOP";
        public static final String FILTER_ANAGLIF_LINE_BOTTOM = "FILTER_ANAGLIF_LINE_BOTTOM";

        /**
         * Four parameters. The ellipse filters take all four as a position. The linear filters
         * read points[0] and points[1] as the area, points[2] as the shift and points[3] as the
         * orthogonal center.
         */
        private float points[] = new float[4];
        private String filterName = FILTER_ANAGLIF_ELLIPSE;

        public FilterItem(){

        }

        public FilterItem(float points[], String filterName){
            this.points = points;
            this.filterName = filterName;
        }

        public void setPoints(float[] points) {
            this.points = points;
        }

        public void setFilterName(String filterName) {
            this.filterName = filterName;
        }

        /**
         * Builds a new RenderScript kernel on each call from the context's resources; the caller
         * destroys it after its pass. A name with no match returns null.
         */
        public IFingerShiftFilter getFilter(RenderScript mRS, Allocation inAllocation, Allocation outAllocation, Context context){
            if (FILTER_FINGER.equalsIgnoreCase(filterName))
                return new FingerElipseDistortion(mRS, context.getResources());

            else if (FILTER_ANAGLIF_ELLIPSE.equalsIgnoreCase(filterName))
                return new FingerAnagliphElipseDistortion(mRS, context.getResources());

            else if (FILTER_ANAGLIF_LINE_LEFT.equalsIgnoreCase(filterName))
                return new FingerAnagliphLinearLeftDistortion( mRS,   context.getResources());

            else if (FILTER_ANAGLIF_LINE_RIGHT.equalsIgnoreCase(filterName))
                return new FingerAnagliphLinearRightDistortion( mRS,  context.getResources());

            else if (FILTER_ANAGLIF_LINE_TOP.equalsIgnoreCase(filterName))
                return new FingerAnagliphLinearTopDistortion( mRS,  context.getResources());

            else if (FILTER_ANAGLIF_LINE_BOTTOM.equalsIgnoreCase(filterName))
                return new FingerAnagliphLinearBottomDistortion( mRS,  context.getResources());

            else return null;
        }

        /**
         * Unlike getFilter, an unknown name gives a plain GPUImageFilter rather than null, so the
         * caller always gets a filter.
         */
        public GPUImageFilter getGPUImageFilter(){
            if (FILTER_ANAGLIF_ELLIPSE.equalsIgnoreCase(filterName)){
                GPUImageAnaglifElipsFilter filter = new GPUImageAnaglifElipsFilter();
                filter.setPosition(points[0], points[1], points[2], points[3]);
                return filter;

            }else if (FILTER_FINGER.equalsIgnoreCase(filterName)){
                GPUImageElipsFilter filter = new GPUImageElipsFilter();
                filter.setPosition(points[0], points[1], points[2], points[3]);
                return filter;

            }else if (FILTER_ANAGLIF_LINE_LEFT.equalsIgnoreCase(filterName)){
                GPUImageAnaglifDistortionLeftFilter filter = new GPUImageAnaglifDistortionLeftFilter();
                filter.setArea(this.points[0], this.points[1]);
                filter.setShift(this.points[2]);
                filter.setOrtogonalCenter(this.points[3]);
                return filter;

            }else if (FILTER_ANAGLIF_LINE_RIGHT.equalsIgnoreCase(filterName)){
                GPUImageAnaglifDistortionRightlFilter filter = new GPUImageAnaglifDistortionRightlFilter();
                filter.setArea(this.points[0], this.points[1]);
                filter.setShift(this.points[2]);
                filter.setOrtogonalCenter(this.points[3]);
                return filter;

            }else if (FILTER_ANAGLIF_LINE_TOP.equalsIgnoreCase(filterName)){
                GPUImageAnaglifDistortionTopFilter filter = new GPUImageAnaglifDistortionTopFilter();
                filter.setArea(this.points[0], this.points[1]);
                filter.setShift(this.points[2]);
                filter.setOrtogonalCenter(this.points[3]);
                return filter;

            }else if (FILTER_ANAGLIF_LINE_BOTTOM.equalsIgnoreCase(filterName)){
                GPUImageAnaglifDistortionBotomFilter filter = new GPUImageAnaglifDistortionBotomFilter();
                filter.setArea(this.points[0], this.points[1]);
                filter.setShift(this.points[2]);
                filter.setOrtogonalCenter(this.points[3]);
                return filter;

            }else{
                return new GPUImageFilter();
            }
        }
    }
}
