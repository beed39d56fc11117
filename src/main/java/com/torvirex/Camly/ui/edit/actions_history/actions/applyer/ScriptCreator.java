/*
 * Runs one stored editing effect as a RenderScript filter. createScript picks a filter from the
 * effect's type string, turns the effect's float value into that filter's parameter, and runs it
 * from the input allocation into the output allocation. Some effects need a second image, which is
 * built first. Blend layers are loaded from a file and reshaped by rotateTexture. Vignette uses a
 * generated overlay bitmap. Clarity, shadows, highlights, noise reduction and HDR use a small
 * blurred copy from createBlurBitmap, and most of these also take a light barrier from
 * countAverageLight. These temporary bitmaps and allocations are recycled or destroyed once the
 * filter has run.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.applyer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

import com.caguilar.android.filters.scripts.ScriptC_anaglifFilter;
import com.caguilar.android.filters.scripts.ScriptC_blendColorBurnFilter;
import com.caguilar.android.filters.scripts.ScriptC_blendColorDodgeFilter;
import com.caguilar.android.filters.scripts.ScriptC_blendDarkenFilter;
import com.caguilar.android.filters.scripts.ScriptC_blendHardLightFilter;
import com.caguilar.android.filters.scripts.ScriptC_blendLightenFilter;
import com.caguilar.android.filters.scripts.ScriptC_blendLinearBurnFilter;
import com.caguilar.android.filters.scripts.ScriptC_blendMultiplayFilter;
import com.caguilar.android.filters.scripts.ScriptC_blendNormalFilter;
import com.caguilar.android.filters.scripts.ScriptC_blendOverlayFilter;
import com.caguilar.android.filters.scripts.ScriptC_blendScreenfilter;
import com.caguilar.android.filters.scripts.ScriptC_brightnessfilter;
import com.caguilar.android.filters.scripts.ScriptC_clarityFilter;
import com.caguilar.android.filters.scripts.ScriptC_contrastfilter;
import com.caguilar.android.filters.scripts.ScriptC_exposurefilter;
import com.caguilar.android.filters.scripts.ScriptC_hdrFilter;
import com.caguilar.android.filters.scripts.ScriptC_hightlightShadowFilter;
import com.caguilar.android.filters.scripts.ScriptC_invertcolorfilter;
import com.caguilar.android.filters.scripts.ScriptC_noiseReduction;
import com.caguilar.android.filters.scripts.ScriptC_noisefilter;
import com.caguilar.android.filters.scripts.ScriptC_saturationfilter;
import com.caguilar.android.filters.scripts.ScriptC_singletonefilter;
import com.caguilar.android.filters.scripts.ScriptC_skewHorizontalDistortionFilter;
import com.caguilar.android.filters.scripts.ScriptC_skewVerticalDistortionFilter;
import com.caguilar.android.filters.scripts.ScriptC_whiteBalanceFilter;
import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.ui.edit.view.lights.Blur;
import com.torvirex.Camly.ui.edit.view.lights.VignetDrawable;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.camlypro.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.tormeren.BulgeDistortionFilter;
import com.tormeren.FishEyeDistortion;
import com.tormeren.SharpFilter;
import com.tormeren.ToneCurveFilter;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class ScriptCreator {
    /**
     * Runs the filter for effect.getType() from mInAllocation into mOutAllocation immediately and
     * returns the script that ran. Type and blend mode are matched case-insensitively and the
     * first match wins. It returns null for an unknown type, a missing or unreadable curve or
     * layer file, a null vignette bitmap or an unmatched blend mode.
     */
    public static ScriptC createScript(Effect effect, Bitmap bitmap, RenderScript mRenderScript, Allocation mInAllocation, Allocation mOutAllocation, Context context){
        // Stays null unless a branch builds a script. The chain is if/else-if, so at most one
        // filter runs per call.
        ScriptC appliedScript = null;
        if ("saturation".equalsIgnoreCase(effect.getType())){
            float percentage = effect.getValueFloat();
            // Shifts the value by 1, so an effect value of 0 gives 1.0, -1 gives 0.0 and 0.5 gives
            // 1.5.
            percentage += 1;

            ScriptC_saturationfilter script = new ScriptC_saturationfilter(mRenderScript, context.getResources(), R.raw.saturationfilter);
            script.set_saturationValue(percentage);
            appliedScript = script;
            script.invoke_filter(script, mInAllocation, mOutAllocation);
        }
        else if ("grayscale".equalsIgnoreCase(effect.getType())){
            // Grayscale reuses the saturation script with a fixed value of 0 and ignores the
            // effect's own value.
            float percentage = 0.0f;


            ScriptC_saturationfilter script = new ScriptC_saturationfilter(mRenderScript, context.getResources(), R.raw.saturationfilter);
            script.set_saturationValue(percentage);
            appliedScript = script;
            script.invoke_filter(script, mInAllocation, mOutAllocation);
        }
        else if ("brightness".equalsIgnoreCase(effect.getType())){
            float percentage = effect.getValueFloat();
            // The two steps together scale by 0.125, so 1.0 becomes 0.125 and -0.4 becomes -0.05.
            percentage *= 0.25f;
            percentage /= 2.0f;

            ScriptC_brightnessfilter script = new ScriptC_brightnessfilter(mRenderScript, context.getResources(), R.raw.brightnessfilter);
            appliedScript = script;
            script.set_brightnessValue(percentage);
            script.invoke_filter(script, mInAllocation, mOutAllocation);
        }
        else if ("contrast".equalsIgnoreCase(effect.getType())){
            float percentage = effect.getValueFloat();
            // Maps -1..1 onto 0..1, then onto -0.225..0.225, then adds 1. So -1 gives 0.775, 0
            // gives 1.0 and 1 gives 1.225.
            percentage = (percentage + 1.0f) / 2.0f;
            percentage = percentage * 0.45f - 0.45f / 2;
            percentage += 1;

            ScriptC_contrastfilter script = new ScriptC_contrastfilter(mRenderScript, context.getResources(), R.raw.contrastfilter);
            appliedScript = script;
            script.set_contrastValue(percentage);
            script.invoke_filter(script, mInAllocation, mOutAllocation);
        }
        else if ("exposure".equalsIgnoreCase(effect.getType())){
            // Exposure passes the effect value to the script unchanged.
            float percentage = effect.getValueFloat();

            ScriptC_exposurefilter script = new ScriptC_exposurefilter(mRenderScript, context.getResources(), R.raw.exposurefilter);
            appliedScript = script;
            script.set_exposureValue(percentage);
            script.invoke_filter(script, mInAllocation, mOutAllocation);
        }
        else if ("singletone".equalsIgnoreCase(effect.getType())){
            // Singletone passes the raw value as the script's angle.
            float percentage = effect.getValueFloat();

            ScriptC_singletonefilter script = new ScriptC_singletonefilter(mRenderScript, context.getResources(), R.raw.singletonefilter);
            appliedScript = script;
            script.set_angle(percentage);
            script.invoke_filter(script, mInAllocation, mOutAllocation);
        }
        else if ("inversion".equalsIgnoreCase(effect.getType())){

            // The raw value goes straight to the inversion script.
            float percentage = effect.getValueFloat();

            ScriptC_invertcolorfilter script = new ScriptC_invertcolorfilter(mRenderScript, context.getResources(), R.raw.invertcolorfilter);
            appliedScript = script;
            script.set_invertionValue(percentage);
            script.invoke_filter(script, mInAllocation, mOutAllocation);
        }
        else if ("fade".equalsIgnoreCase(effect.getType())){
            float percentage = effect.getValueFloat();
            ArrayList<PointF> points = new ArrayList<PointF>();

            // Only the first point of the three-point curve moves: its output at input 0 becomes
            // 64*v/255. v=1 gives about 0.251, and v=0 puts it at the origin. The other two points
            // stay on the identity line.
            points.add(new PointF(0, 64 * percentage / 255));
            points.add(new PointF(.375f, .375f));
            points.add(new PointF(1, 1));

            ToneCurveFilter script = new ToneCurveFilter(mRenderScript, context.getResources(), R.raw.tonecurvefilter);
            appliedScript = script;
            script.setRgbCompositeControlPoints(points);
            // Called after the points are set and before the filter runs. The curves branch uses
            // the same order.
            script.updateToneCurveTexture();
            script.invoke_filter(script, mInAllocation, mOutAllocation);
        }
        else if ("curves".equalsIgnoreCase(effect.getType())){
            try {
                // The curve file is resolved from the effect's acv name. A null file skips the
                // block, so the method returns null.
                File file = FilterStorage.getFilterFile(effect.getAcv(), context);
                if (file != null) {
                    ToneCurveFilter script = new ToneCurveFilter(mRenderScript, context.getResources(), R.raw.tonecurvefilter);
                    script.setFromCurveFileInputStream(new FileInputStream(file));
                    script.updateToneCurveTexture();
                    script.invoke_filter(script, mInAllocation, mOutAllocation);
                    // Set only once the curve has run, so a failed read returns null.
                    appliedScript = script;
                    return appliedScript;
                }
            } catch ( OutOfMemoryError error ) {
                throw error;
            } catch ( Throwable e) {
                e.printStackTrace();
            }
        }
        else if ("sharpness".equalsIgnoreCase(effect.getType())){
            // Doubles the value, so 0.5 becomes 1.0.
            float percentage = effect.getValueFloat();
            percentage *= 2.0f;

            SharpFilter script = new SharpFilter(mRenderScript, context.getResources(), R.raw.sharpfilter);
            appliedScript = script;
            script.setSharp(percentage);
            script.invoke_filter(script, mInAllocation, mOutAllocation);
        }
        else if ("blend".equalsIgnoreCase(effect.getType())){
            // With no layer file the method returns before loading anything or creating an
            // allocation.
            File file = FilterStorage.getFilterFile(effect.getLayer(), context);
            if (file == null) {
                return null;
            }
            String path = "file://"+file.getAbsolutePath();
            Bitmap texture = null;
            // With no usable bitmap the layer loads at the loader's default size. Otherwise the
            // bitmap's width and height are passed as the target size.
            if (bitmap == null || bitmap.isRecycled()) {
                texture = ImageLoader.getInstance().loadImageSync(path);

            } else {
                texture = ImageLoader.getInstance().loadImageSync(path, new ImageSize(bitmap.getWidth(), bitmap.getHeight()));
            }
            Rotation layerRotate = effect.getLayerRotation();
            boolean flipHorizontal = effect.isLayerFlipHorizontal();
            boolean flipVertical = effect.isLayerFlipVertical();

            boolean cropable = effect.isCropable();
            // the layer's vertical flip flag is inverted before applying
            flipVertical = !flipVertical;

            if (texture != null) {
                // rotateTexture may recycle the loaded bitmap and return a new one, so only the
                // returned reference is used after this.
                texture = rotateTexture(texture, layerRotate, flipHorizontal, flipVertical, cropable, bitmap);

            }

            // A failed load leaves texture null, and the method returns null without running any
            // blend.
            if (texture == null) {
                return null;
            }
            // Each matched mode destroys this allocation after its filter runs. The final else
            // destroys it without running anything, so an unknown mode returns null.
            Allocation texAllocation = Allocation.createFromBitmap(mRenderScript, texture,Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

            // Every mode branch follows the same order: build the script, bind the layer texture,
            // run it, destroy the allocation.
            if ("screen".equalsIgnoreCase(effect.getMode())) {
                ScriptC_blendScreenfilter script = new ScriptC_blendScreenfilter(mRenderScript, context.getResources(), R.raw.blendscreenfilter);
                appliedScript = script;
                script.set_texture(texAllocation);
                script.invoke_filter(script, mInAllocation, mOutAllocation);
                texAllocation.destroy();
            } else if ("multiply".equalsIgnoreCase(effect.getMode())){
                ScriptC_blendMultiplayFilter script = new ScriptC_blendMultiplayFilter(mRenderScript, context.getResources(), R.raw.blendmultiplayfilter);
                appliedScript = script;
                script.set_texture(texAllocation);
                script.invoke_filter(script, mInAllocation, mOutAllocation);
                texAllocation.destroy();
            } else if ("overlay".equalsIgnoreCase(effect.getMode())) {
                ScriptC_blendOverlayFilter script = new ScriptC_blendOverlayFilter(mRenderScript, context.getResources(), R.raw.blendoverlayfilter);
                appliedScript = script;
                script.set_texture(texAllocation);
                script.invoke_filter(script, mInAllocation, mOutAllocation);
                texAllocation.destroy();
            } else if ("darken".equalsIgnoreCase(effect.getMode())) {
                ScriptC_blendDarkenFilter script = new ScriptC_blendDarkenFilter(mRenderScript, context.getResources(), R.raw.blenddarkenfilter);
                appliedScript = script;
                script.set_texture(texAllocation);
                script.invoke_filter(script, mInAllocation, mOutAllocation);
                texAllocation.destroy();
            } else if ("lighten".equalsIgnoreCase(effect.getMode())) {
                ScriptC_blendLightenFilter script = new ScriptC_blendLightenFilter(mRenderScript, context.getResources(), R.raw.blendlightenfilter);
                appliedScript = script;
                script.set_texture(texAllocation);
                script.invoke_filter(script, mInAllocation, mOutAllocation);
                texAllocation.destroy();
            }else if ("normal".equalsIgnoreCase(effect.getMode())) {
                ScriptC_blendNormalFilter script = new ScriptC_blendNormalFilter(mRenderScript, context.getResources(), R.raw.blendnormalfilter);
                appliedScript = script;
                script.set_texture(texAllocation);
                script.invoke_filter(script, mInAllocation, mOutAllocation);
                texAllocation.destroy();
            } else if ("colorburn".equalsIgnoreCase(effect.getMode())) {
                ScriptC_blendColorBurnFilter script = new ScriptC_blendColorBurnFilter(mRenderScript, context.getResources(), R.raw.blendcolorburnfilter);
                appliedScript = script;
                script.set_texture(texAllocation);
                script.invoke_filter(script, mInAllocation, mOutAllocation);
                texAllocation.destroy();
            } else if ("colordodge".equalsIgnoreCase(effect.getMode())) {
                ScriptC_blendColorDodgeFilter script = new ScriptC_blendColorDodgeFilter(mRenderScript, context.getResources(), R.raw.blendcolordodgefilter);
                appliedScript = script;
                script.set_texture(texAllocation);
                script.invoke_filter(script, mInAllocation, mOutAllocation);
                texAllocation.destroy();
            } else if ("hardlight".equalsIgnoreCase(effect.getMode())) {
                ScriptC_blendHardLightFilter script = new ScriptC_blendHardLightFilter(mRenderScript, context.getResources(), R.raw.blendhardlightfilter);
                appliedScript = script;
                script.set_texture(texAllocation);
                script.invoke_filter(script, mInAllocation, mOutAllocation);
                texAllocation.destroy();
            } else if ("linearburn".equalsIgnoreCase(effect.getMode())) {
                ScriptC_blendLinearBurnFilter script = new ScriptC_blendLinearBurnFilter(mRenderScript, context.getResources(), R.raw.blendlinearburnfilter);
                appliedScript = script;
                script.set_texture(texAllocation);
                script.invoke_filter(script, mInAllocation, mOutAllocation);
                texAllocation.destroy();
            } else {
                texAllocation.destroy();
            }
            // The layer bitmap is recycled after its allocation is gone, whether or not a mode
            // matched.
            texture.recycle();

        }
        else if ("vignette".equalsIgnoreCase(effect.getType())){
            float percentage = effect.getValueFloat();
            // Only the magnitude counts. For example, -0.6 becomes 0.6, which gives alpha
            // (int)(255*0.6) = 153.
            percentage = Math.abs(percentage);
            int alpha = (int)(255 * percentage);

            Bitmap vignetBitmap = VignetDrawable.createVignetBitmap(bitmap, alpha, context);
            // If no vignette bitmap is made, no filter runs and the method returns null.
            if (vignetBitmap != null) {
                Allocation texAllocation = Allocation.createFromBitmap(mRenderScript, vignetBitmap,Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

                // The vignette is applied with the overlay blend script, the same one the blend
                // branch uses for "overlay".
                ScriptC_blendOverlayFilter script = new ScriptC_blendOverlayFilter(mRenderScript, context.getResources(), R.raw.blendoverlayfilter);
                appliedScript = script;
                script.set_texture(texAllocation);
                script.invoke_filter(script, mInAllocation, mOutAllocation);
                texAllocation.destroy();
                vignetBitmap.recycle();
            }
        }
        else if ("noise".equalsIgnoreCase(effect.getType())){
            float percentage = effect.getValueFloat();
            // Noise uses the magnitude, so -0.3 and 0.3 give the same amount.
            percentage = Math.abs(percentage);


            ScriptC_noisefilter script = new ScriptC_noisefilter(mRenderScript, context.getResources(), R.raw.noisefilter);
            appliedScript = script;
            script.set_noiseValue(percentage);
            script.invoke_filter(script, mInAllocation, mOutAllocation);
        }
        else if ("warmth".equalsIgnoreCase(effect.getType())){
            float temperature = effect.getValueFloat();
            // Maps -1..1 to a value in 3750..6250 centred on 5000. Above 5000 the excess is then
            // made four times larger, so 6250 becomes 10000.
            temperature = (temperature + 1.0f) / 2.0f;
            temperature = temperature * 2500.0f - 2500.0f / 2 + 5000.0f;
            if (temperature > 5000.0f){
                temperature += (temperature - 5000.0f) * 3.0f;
            }
            // Below 5000 the factor is 0.0004, above it 0.00006. Traced: -1 → 3750 → -0.5, 0 →
            // 5000 → 0, 1 → 6250 → 10000 → 0.3.
            if(temperature < 5000.0f )
            {
                temperature = (float) (0.0004 * (temperature - 5000.0));
            }
            else
            {
                temperature = (float) (0.00006 * (temperature - 5000.0));
            }

            ScriptC_whiteBalanceFilter script = new ScriptC_whiteBalanceFilter(mRenderScript, context.getResources(), R.raw.whitebalancefilter);
            appliedScript = script;
            script.set_temperature(temperature);
            // Tint is fixed at 0, so this branch only changes temperature.
            script.set_tint(0f);
            script.invoke_filter(script, mInAllocation, mOutAllocation);
        }
        else if ("clarity".equalsIgnoreCase(effect.getType())){
            float percent = effect.getValueFloat();
            // The blur source is a 100x100 copy of the bitmap at blur level 3, stretched to that
            // square whatever its aspect ratio. This blurred copy is bound as the script's
            // texture.
            Bitmap bBlur = createBlurBitmap(bitmap, 100, 100, 3);

            Allocation texture = Allocation.createFromBitmap(mRenderScript, bBlur, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            ScriptC_clarityFilter script = new ScriptC_clarityFilter(mRenderScript, context.getResources(), R.raw.clarityfilter);
            appliedScript = script;
            script.set_texture(texture);
            script.set_force(percent);
            script.invoke_filter(script, mInAllocation, mOutAllocation);
            texture.destroy();
            bBlur.recycle();
        }
        else if ("shadows".equalsIgnoreCase(effect.getType())){
            float shadows = effect.getValueFloat();
            Bitmap bBlur = createBlurBitmap(bitmap, 100, 100, 10);
            // The brightness of the blurred copy becomes the script's light barrier. Darker images
            // give a higher barrier.
            double avLight = countAverageLight(bBlur);

            Allocation texture = Allocation.createFromBitmap(mRenderScript, bBlur,Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            ScriptC_hightlightShadowFilter script = new ScriptC_hightlightShadowFilter(mRenderScript, context.getResources(), R.raw.hightlightshadowfilter);
            appliedScript = script;
            script.set_texture(texture);
            // Shadows run with highlights fixed at 1.0 and the raw value as shadows.
            script.set_highlights(1.0f);
            script.set_shadows(shadows);
            script.set_lightBarrier((float)(avLight));
            script.invoke_filter(script, mInAllocation, mOutAllocation);
            texture.destroy();
            bBlur.recycle();
        }
        else if ("highlights".equalsIgnoreCase(effect.getType())){
            float highlights = effect.getValueFloat();
            // Maps -1..1 to 0..0.95. Values up to 0.5 are doubled. Values above 0.5 become -(1 -
            // (h-0.5)*2). So v=0 → 0.475 → 0.95, and v=1 → 0.95 → -0.1.
            highlights = (float) ((highlights + 1) / 2.0);
            highlights = (float) (highlights*0.95);
            if (highlights > 0.5){
                highlights = (highlights - 0.5f) * 2.0f;
                highlights = (1 - highlights);
                highlights = -1 * highlights;
            }
            else if (highlights <= 0.5){
                highlights = highlights * 2.0f;
            }
            // An exact zero, as from v=-1, is replaced by 0.05, so the script is never given zero
            // highlights.
            if (highlights == 0.0f){
                highlights = (float) (0.0f + 0.05);
            }

            Bitmap bBlur = createBlurBitmap(bitmap, 100, 100, 10);
            double avLight = countAverageLight(bBlur);

            Allocation texture = Allocation.createFromBitmap(mRenderScript, bBlur,Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            ScriptC_hightlightShadowFilter script = new ScriptC_hightlightShadowFilter(mRenderScript, context.getResources(), R.raw.hightlightshadowfilter);
            appliedScript = script;
            script.set_texture(texture);
            script.set_highlights(highlights);
            // Highlights run with shadows fixed at 0, the reverse of the shadows branch.
            script.set_shadows(0.0f);
            script.set_lightBarrier((float)(avLight));
            script.invoke_filter(script, mInAllocation, mOutAllocation);
            texture.destroy();
            bBlur.recycle();
        }
        else if ("noisereduction".equalsIgnoreCase(effect.getType())){
            float percent = effect.getValueFloat();
            // Force is 1 - 0.85v, so 0 gives 1.0, 1 gives 0.15 and -1 gives 1.85.
            percent = percent * 0.85f;
            percent = 1 - percent;
            // Noise reduction blurs a larger 200x200 copy at level 3. No light barrier is computed
            // here.
            Bitmap bBlur = createBlurBitmap(bitmap, 200, 200, 3);

            Allocation texture = Allocation.createFromBitmap(mRenderScript, bBlur, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            ScriptC_noiseReduction script = new ScriptC_noiseReduction(mRenderScript, context.getResources(), R.raw.noisereduction);
            appliedScript = script;
            script.set_texture(texture);
            script.set_force(percent);
            script.invoke_filter(script, mInAllocation, mOutAllocation);
            texture.destroy();
            bBlur.recycle();
        }
        else if ("hdr".equalsIgnoreCase(effect.getType())){
            float percent = effect.getValueFloat();
            // HDR uses the same 100x100, level-3 blur as clarity, and also sets a light barrier
            // from its average light.
            Bitmap bBlur = createBlurBitmap(bitmap, 100, 100, 3);
            double avLight = countAverageLight(bBlur);

            Allocation texture = Allocation.createFromBitmap(mRenderScript, bBlur,Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            ScriptC_hdrFilter script = new ScriptC_hdrFilter(mRenderScript, context.getResources(), R.raw.hdrfilter);
            appliedScript = script;
            script.set_texture(texture);
            script.set_force(percent);
            script.set_lightBarrier((float)(avLight));
            script.invoke_filter(script, mInAllocation, mOutAllocation);
            texture.destroy();
            bBlur.recycle();
        }
        else if ("anaglifDistortion".equalsIgnoreCase(effect.getType())){
            float percent = effect.getValueFloat();

            // The value is passed through Utils.range with bounds ±0.03. The anaglyph branch below
            // scales the value instead.
            percent = (float) Utils.range(percent, -0.03f, 0.03f);

            ScriptC_anaglifFilter script = new ScriptC_anaglifFilter(mRenderScript, context.getResources(), R.raw.anagliffilter);
            appliedScript = script;
            script.set_shift(percent);
            script.set_angle(0.8f);
            script.invoke_filter(script, mInAllocation, mOutAllocation);
        }
        else if ("anaglyph".equalsIgnoreCase(effect.getType())){
            float percent = effect.getValueFloat();

            // Scales instead of bounding, so 1 gives a shift of 0.03 and -0.5 gives -0.015. Both
            // anaglyph branches fix the angle at 0.8.
            percent = 0.03f * percent;

            ScriptC_anaglifFilter script = new ScriptC_anaglifFilter(mRenderScript, context.getResources(), R.raw.anagliffilter);
            appliedScript = script;
            script.set_shift(percent);
            script.set_angle(0.8f);
            script.invoke_filter(script, mInAllocation, mOutAllocation);
        }
        else if ("bulgeDistortion".equalsIgnoreCase(effect.getType())){
            float percent = effect.getValueFloat();
            percent = (float) Utils.range(percent, -1, 1);

            BulgeDistortionFilter script = new BulgeDistortionFilter(mRenderScript, context.getResources(), R.raw.bulgedistortionfilter);
            appliedScript = script;
            script.setForce(percent);
            // The input allocation is bound as inTexture and also passed to invoke_filter. The two
            // skew branches do the same.
            script.set_inTexture(mInAllocation);
            script.invoke_filter(script, mInAllocation, mOutAllocation);
        }
        else if ("skewVerticalDistortion".equalsIgnoreCase(effect.getType())){
            float percent = effect.getValueFloat();
            // Both skew branches pass the value through Utils.range with bounds 0 and 2 and use
            // the result as the angle.
            percent = (float) Utils.range(percent, 0, 2);

            ScriptC_skewVerticalDistortionFilter script = new ScriptC_skewVerticalDistortionFilter(mRenderScript, context.getResources(), R.raw.skewverticaldistortionfilter);
            appliedScript = script;
            script.set_inTexture(mInAllocation);
            script.set_angle(percent);
            script.invoke_filter(script, mInAllocation, mOutAllocation);
        }
        else if ("skewHorizontalDistortion".equalsIgnoreCase(effect.getType())){
            float percent = effect.getValueFloat();
            percent = (float) Utils.range(percent, 0, 2);

            ScriptC_skewHorizontalDistortionFilter script = new ScriptC_skewHorizontalDistortionFilter(mRenderScript, context.getResources(), R.raw.skewhorizontaldistortionfilter);
            appliedScript = script;
            script.set_inTexture(mInAllocation);
            script.set_angle(percent);
            script.invoke_filter(script, mInAllocation, mOutAllocation);
        }
        else if ("fishEyeDistortion".equalsIgnoreCase(effect.getType())){
            float percent = effect.getValueFloat();
            // Takes the square root before the range call, so 0.25 becomes 0.5. A negative value
            // makes Math.sqrt return NaN.
            percent = (float) Utils.range(Math.sqrt(percent), 0, 0.9f);

            FishEyeDistortion script = new FishEyeDistortion(mRenderScript, context.getResources(), R.raw.fisheyedistortionfilter);
            appliedScript = script;
            script.set_inTexture(mInAllocation);
            script.setForce(percent);
            script.invoke_filter(script, mInAllocation, mOutAllocation);
        }
        // The successful curves branch and the blend branch's early exits return earlier. Every
        // other path ends here.
        return appliedScript;
    }

    /**
     * Averages (r+g+b)/3/255 over all pixels, ignoring alpha, to get a mean brightness in 0..1. It
     * returns 1 - mean + 0.14, clamped to 0..1. A mean of 0.5 gives 0.64, 0.9 gives 0.24, and 0.05
     * gives 1.09, clamped to 1.0. A null bitmap gives 0.0.
     */
    private static double countAverageLight(Bitmap bitmap){
        if (bitmap == null){
            return 0.0;
        }
        double light = 0.0f;
        for (int x = 0; x < bitmap.getWidth(); x++){
            for (int y = 0; y < bitmap.getHeight(); y++){
                // Reads one pixel per call, so a 100x100 blur takes 10,000 getPixel calls.
                int pixel = bitmap.getPixel(x, y);
                int average = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel));
                light += average * 1.0 / 3.0 / 255.0;
            }
        }
        light = light / (bitmap.getWidth()*bitmap.getHeight());
        // Inverts the mean so darker images give larger values. The 0.14 raises every result
        // before the clamp.
        light = 1 - light + 0.14;
        return Math.min(Math.max(0.0, light), 1.0);
    }

    /**
     * Scales the source to exactly width by height, ignoring aspect ratio and filtering the scaled
     * pixels, then blurs that copy. A null source gives null.
     */
    private static Bitmap createBlurBitmap(Bitmap bitmap, int width, int height, int blur){
        if (bitmap == null){
            return null;
        }
        Bitmap bitmapTemp = Bitmap.createScaledBitmap(bitmap, width, height, true);
        Bitmap bBlur = Blur.blur(bitmapTemp, blur);
        // The scaled copy is recycled only when the blur returned a different bitmap. If the blur
        // returned the copy itself or null, the copy is not recycled.
        if (bBlur != null && bBlur != bitmapTemp){
            bitmapTemp.recycle();
        }
        return bBlur;
    }

    /**
     * Returns the layer rotated, flipped and optionally cropped. The input bitmap is recycled
     * whenever a new bitmap replaces it, so callers must use only the returned bitmap afterwards.
     * layerRotate must be non-null because the switch dereferences it. The crop needs bitmap's
     * size, so with a null bitmap a cropable layer is kept whole.
     */
    public static Bitmap rotateTexture(Bitmap textureTemp, Rotation layerRotate, boolean flipHorizontal, boolean flipVertical, boolean cropable, Bitmap bitmap) {
        Matrix m = new Matrix();
        // ROTATION_90 turns 270 degrees and ROTATION_270 turns 90 degrees, opposite to the enum's
        // value. ROTATION_180 and NORMAL are unchanged.
        switch (layerRotate){
            case ROTATION_90:
                m.postRotate(270);
                break;
            case ROTATION_180:
                m.postRotate(180);
                break;
            case ROTATION_270:
                m.postRotate(90);
                break;
            case NORMAL:
                break;
        }
        // Flips are added after the rotation, so they apply to the already rotated image.
        if (flipHorizontal){
            m.postScale(-1, 1);
        }
        if (flipVertical) {
            m.postScale(1, -1);
        }

        // An identity matrix means no rotation or flip, so no copy is made.
        if (!m.isIdentity()){
            Bitmap lastTextureTemp = textureTemp;
            textureTemp = Bitmap.createBitmap(textureTemp, 0, 0, textureTemp.getWidth(), textureTemp.getHeight(), m, true);

            // Recycles the old bitmap only when createBitmap made a new one, so the returned
            // bitmap is never recycled here.
            if (textureTemp != lastTextureTemp){
                lastTextureTemp.recycle();
            }
        }

        if (cropable && bitmap != null){
            // crop the texture to the bitmap's aspect ratio, centered
            RectF textureRect = new RectF(0, 0, textureTemp.getWidth(), textureTemp.getHeight());
            RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Matrix lastMatrix = new Matrix();
            // CENTER scales the bitmap's rectangle evenly to fit inside the texture and centres
            // it. For a 1000x1000 texture and an 800x400 bitmap, the scale is 1.25 and the mapped
            // rectangle is 0,250 to 1000,750.
            lastMatrix.setRectToRect(bitmapRect, textureRect, Matrix.ScaleToFit.CENTER);
            lastMatrix.mapRect(bitmapRect);

            Rect cropRect = new Rect();
            // Rounding the left and top up and the right and bottom down keeps float error from
            // pushing the crop outside the texture.
            cropRect.left = (int) Math.ceil(bitmapRect.left);
            cropRect.top = (int) Math.ceil(bitmapRect.top);
            cropRect.right = (int) Math.floor(bitmapRect.right);
            cropRect.bottom = (int) Math.floor(bitmapRect.bottom);

            Bitmap lastTextureTemp = textureTemp;
            textureTemp = Bitmap.createBitmap(textureTemp, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());

            // Recycles the uncropped texture only when the crop produced a separate bitmap.
            if (textureTemp != lastTextureTemp){
                lastTextureTemp.recycle();
            }
        }
        return textureTemp;
    }
}
