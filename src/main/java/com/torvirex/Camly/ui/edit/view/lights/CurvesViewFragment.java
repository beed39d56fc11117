/*
 * Lays a curves editor over the edit activity's center view. The user picks one of four channel
 * curves (composite, red, green, blue) with the selector images and edits it in a CurveEditorView.
 * Each change is turned into control points for one GPUImageToneCurveFilter, which is rendered
 * live on a GLSurfaceView. show() must run before anything else, since it sets the activity, the
 * first bitmap, the header switches and the shop controller that later calls rely on. Applying
 * goes from onClick to onApplay, then to CachedGlApply or applayGalexy, and ends in
 * applayStandart's background thread. The isClickable and isCanceled flags are shared between the
 * UI thread and that thread.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustColorBalanceAction;
import com.torvirex.Camly.ui.edit.view.curves2.view.CurveController;
import com.torvirex.Camly.ui.edit.view.curves2.view.CurveControllerDots;
import com.torvirex.Camly.ui.edit.view.curves2.view.CurveDrawer;
import com.torvirex.Camly.ui.edit.view.curves2.view.CurveDrawerDots;
import com.torvirex.Camly.ui.edit.view.curves2.view.CurveEditorView;
import com.torvirex.Camly.ui.edit.view.curves2.view.CurveModel;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyControllerOnlyPro;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyControllerOnlyProNoHistory;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.torvirex.Camly.utils.CachedGlApply;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.torvirex.Camly.utils.view.SimpleOnTouchListener;
import com.torvirex.camlypro.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

public class CurvesViewFragment extends FrameLayout 
							implements View.OnClickListener, 
									   IBitmapLoadListener,
                                       PercentScroller.Listener,
                                       CurveEditorView.OnCurveChangeListener
{

    /**
     * Gate for onClick and for the original-preview touch. It is cleared while an apply or close
     * runs, so repeated taps are ignored, and only some failure paths of applayStandart set it
     * back to true.
     */
    private boolean isClickable = true;
	private ImageView rgbView;
	private ImageView redView;
	private ImageView greenView;
	private ImageView blueView;
	
	/**
	 * One curve model per channel. onCurveChanged replaces the one that matches state with the
	 * editor's model, and all four are read together whenever the filter or the saved action is
	 * built.
	 */
	private CurveModel percentageRgb = new CurveModel();
	private CurveModel percentageRed = new CurveModel();
	private CurveModel percentageGreen = new CurveModel();
	private CurveModel percentageBlue = new CurveModel();

    /**
     * Channel shown in the editor. It decides which of the four models onCurveChanged overwrites,
     * and it starts at rgb.
     */
    private State state = State.rgb;

   	private enum State {
   		rgb,
   		red,
   		green,
   		blue
   	}

   	private GLSurfaceView glSurfaceView;
	
	private LinearLayout subPanelView;
	private View toolbarView;
    private CurveEditorView curveEditor;

	/**
	 * Renders the current bitmap through the live filter into glSurfaceView. Its source bitmap is
	 * also what applayStandart copies to build the result.
	 */
	protected GPUImage gpuImage;

    /**
     * Built in init with applyWithoutCache routed to applayStandart. onApplay passes it apply
     * requests, and onApplayFinished tells it when an apply path ends.
     */
    private CachedGlApply cachedGlApply;
	
	private View cancelView;
	private View applayView;
	private View sizeCenterView;

	/**
	 * All three constructors end in init(), so views and the GPUImage exist right after
	 * construction. activity stays null until show() or setActivity() runs.
	 */
	public CurvesViewFragment(Context context,
			AttributeSet attrs, 
			int defStyle)
	{
		super(context, attrs, defStyle);

		init();
	}

	public CurvesViewFragment(Context context,
			AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}

	public CurvesViewFragment(Context context)
	{
		super(context);

		init();
	}

	/**
	 * After the default measure, re-measures the GL surface and its cached image view to the
	 * largest size with the source bitmap's aspect ratio that fits the surface's measured size.
	 * Example: a 1000x500 surface and a 400x400 bitmap give a width scale of 2.5 and a height
	 * scale of 1.25. The scaled width is 500 and the scaled height is 1000, so only the width fits
	 * and both views get 500x500.
	 */
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed)
	{
		super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);

		if (gpuImage != null && gpuImage.getBitmapSrc() != null)
		{
			Bitmap bitmap = gpuImage.getBitmapSrc();



				int parentWidthMeasure = glSurfaceView.getMeasuredWidth();
				int parentHeightMeasure = glSurfaceView.getMeasuredHeight();

				int imageWidth = bitmap.getWidth(); 
				int imageHeight = bitmap.getHeight(); 
				
				int viewWidth = parentWidthMeasure;
				int viewHeight = parentHeightMeasure;
				
				double widthImageScale = 1.0 * parentWidthMeasure / imageWidth;
				double heightImageScale = 1.0 * parentHeightMeasure / imageHeight;
				
				int width  = (int)(imageWidth * heightImageScale);
				int height = (int)(imageHeight * widthImageScale);
				
				// One of the two always fits. If the image is relatively taller than the surface,
				// the height-scaled width fits; otherwise the width-scaled height does. The other
				// axis keeps the surface size, and the int truncation only makes the result
				// smaller.
				if (height <= parentHeightMeasure) viewHeight = height;
				if (width <= parentWidthMeasure) viewWidth = width;
				
				
				int widthMeasureSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY );
				int heightMeasureSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY );

				// A failure measuring either child is printed and swallowed, so layout carries on.
				try{
					findViewById(R.id.gl_surface_view).measure(widthMeasureSpec, heightMeasureSpec);

                    findViewById(R.id.cache_gl_view).measure(widthMeasureSpec, heightMeasureSpec);

				}catch(Throwable e){
					e.printStackTrace();
				}
        }
    }

    /**
     * Apply path used when GPUImage.needsGalaxyYHack() is true. It covers the center with a black
     * view and sizes the GL surface to the bitmap's pixel size with zero margins. After 500 ms it
     * sets the image again; after 1000 ms it runs applayStandart, restores the saved layout size
     * and removes the cover.
     */
    public void applayGalexy()
	{
		View view = new View(getContext());
		view.setBackgroundColor(Color.BLACK);
		
		final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.size_center);

		frameLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				
		Bitmap bitmap = activity.getBitmap();
		
		LayoutParams layout = (LayoutParams) glSurfaceView.getLayoutParams();
		// Saved so the second delayed task can put the surface back to its earlier layout size
		// after the full-size render.
		final int width = layout.width;
		final int height = layout.height;
		
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();
		
		int viewWidth = imageWidth;
		int viewHeight = imageHeight;
		
		layout.width = viewWidth;
		layout.height = viewHeight;
		
		layout.topMargin = 0;
		layout.bottomMargin = 0;
		layout.rightMargin = 0;
		layout.leftMargin = 0;
		
		glSurfaceView.requestLayout();
		glSurfaceView.getParent().requestLayout();
		
		// Clicks stay off through both delayed steps. new Handler() binds to the calling thread's
		// looper, so this has to run on a looper thread, as it does when reached from onClick.
		isClickable = false;
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() 
			{
				gpuImage.setImage(activity.getBitmap());
			}
		}, 500);
		
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() 
			{
				applayStandart();


                ViewGroup.LayoutParams params = glSurfaceView.getLayoutParams();

                params.width = width;
                params.height = height;

                glSurfaceView.requestLayout();
                glSurfaceView.getParent().requestLayout();

                frameLayout.removeView(view);
			}
		}, 1000);
	}
	
	
	/**
	 * Shows the wait indicator, then runs the apply on a new background thread. Results are posted
	 * to the main looper before they reach setBitmap and close.
	 */
	public void applayStandart()
	{
		GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Curves.Apply");
		
		activity.showWater();



        Runnable runnableApply = new Runnable() {
			
			@Override
			public void run() {
				
				try{
					isClickable = false;


                    // Each curve becomes the same 0-255 point array that onCurveChanged gives the
                    // live filter, so the action is built from the curves the user saw.
                    PointF[] dotsRgb = getDotsPercentage(percentageRgb);
                    PointF[] dotsBlue = getDotsPercentage(percentageBlue);
                    PointF[] dotsGreen = getDotsPercentage(percentageGreen);
                    PointF[] dotsRed = getDotsPercentage(percentageRed);

                    final AdjustColorBalanceAction action = new AdjustColorBalanceAction(
                            dotsRgb,
                            dotsRed,
                            dotsGreen,
                            dotsBlue,
                            CurvesViewFragment.this.getContext()
                    );
					
					// The action works on a copy of gpuImage's source bitmap, the shown picture,
					// which it would recycle, and is added to history only with a result; without
					// one the view closes.
					final Bitmap bitmap = action.apply(gpuImage.getBitmapSrc().copy(Bitmap.Config.ARGB_8888, true));


                    // On success the action is added to history on this thread, before the
                    // main-thread post. That post then sets the bitmap, hides the water, closes,
                    // and finally notifies CachedGlApply.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        activity.getHistory().addAction(action);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                activity.setBitmap(bitmap);
                                activity.hideWater();
                                close();

                                onApplayFinished();
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                activity.hideWater();
                                onApplayFinished();
                                close();
                            }
                        });
                    }
				}
				catch (OutOfMemoryError t){
					// Out of memory: frees the image loader cache, the SvgHash map and the
					// activity's current bitmap. It then renders the preview filter onto a
					// reloaded, smaller copy of the undo image instead of building the action, so
					// this path adds nothing to history.
					isClickable = true;
					ImageLoader.getInstance().clearMemoryCache();
            		SvgHash.getInstance().getMap().clear();
            		
            		Utils.resycle(activity.getBitmap());
	                System.gc();
	                
	    			isClickable = false;
		    		activity.showWater();
					
		    		DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
	        		.considerExifParams(true)
	        		.imageScaleType(ImageScaleType.EXACTLY)
					.build();

		    		
	                // Reload the undo image at ever smaller sizes until the filter fits in memory
	                Bitmap sampleBitmap = null;
	                // i runs from 6 to 29, so maxSize is the device maximum times 5, divided by i.
	                // With a maximum of 2048, the tries go 1706, 1462 and so on down to 353
	                // pixels, 24 attempts in all.
	                for (int i=6; i < 30; i++){
		                
		                // The previous attempt's bitmap is released before each new load; on the
		                // first pass sampleBitmap is still null.
		                Utils.resycle(sampleBitmap);
		                ImageLoader.getInstance().clearMemoryCache();
		            	System.gc();
		            	try{
			            	EditActivity activity = (EditActivity) getContext();
			        		String undoBitmapUrl = activity.getUndoBitmapUrl();
			        		final int maxSize = Utils.getImageMaxSize(CurvesViewFragment.this.getContext())*5 / i;
			        		sampleBitmap = ImageLoader.getInstance().loadImageSync(undoBitmapUrl, new ImageSize(maxSize,maxSize), options);
		                    
		                    // A close during the load drops the reloaded image and ends the thread
		                    // without posting anything, so onApplayFinished is not called.
		                    if (isCanceled){
		                    	Utils.resycle(sampleBitmap);
		                    	sampleBitmap = null;
		                    	return;
		                    }
		                    
		                    if (sampleBitmap != null && !sampleBitmap.isRecycled()){
		                    	
		                    	// The filter set by onCurveChanged is rendered onto the reduced
		                    	// image. If a different bitmap comes back, the sample is recycled,
		                    	// leaving only finalBitmap alive.
		                    	final Bitmap finalBitmap = gpuImage.getBitmapWithFilterApplied(sampleBitmap);
		                    	
		                    	if (finalBitmap != sampleBitmap && sampleBitmap != null) {
		                			sampleBitmap.recycle();
		                			sampleBitmap = null;
		                		}
		                    	
	
			        			Handler handler = new Handler(Looper.getMainLooper());
								handler.post(new Runnable() 
								{	
									@Override public void run() 
									{								
										// Checked again on the main thread, because a cancel can
										// land between the post and its run.
										if (!isCanceled){
											activity.setBitmap(finalBitmap);

		                                    isClickable = true;
			                                activity.hideWater();
			                                onApplayFinished();
			                                close();
										}
									}
								});
	                    
			        			return;
		                    }
		                }
		            	catch(OutOfMemoryError e){
		            		// An OutOfMemoryError in one attempt only frees caches and lets the
		            		// loop try the next, smaller size.
		            		e.printStackTrace();
		            		ImageLoader.getInstance().clearMemoryCache();
		            		SvgHash.getInstance().getMap().clear();
		            		
		            		System.gc();
		            	} catch (Throwable e){

                            // Any other error in an attempt stops the retries at once and closes
                            // the view rather than trying a smaller size.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    isClickable = true;
                                    activity.hideWater();
                                    onApplayFinished();
                                    close();
                                    // the picture was recycled above: show it again
                                    activity.restoreFromUndoBitmap();
                                }
                            });
                            return;
		            	}
	                }
	    		         
	    		    
					// Reached only when all 24 reduced loads failed with OutOfMemoryError. The
					// water is hidden and clicks are re-enabled, but close() is not called, so the
					// view stays open; the recycled picture is loaded again.
					isClickable = true;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            activity.hideWater();
                            onApplayFinished();
                            activity.restoreFromUndoBitmap();
                        }
                    });
				} catch (Throwable e){
                    // Errors outside the memory fallback end the apply by hiding the water and
                    // closing. This includes a NullPointerException when gpuImage has no source
                    // bitmap.
                    e.printStackTrace();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            activity.hideWater();
                            onApplayFinished();
                            close();
                        }
                    });
                }
			}
		};
		
		// Nothing keeps a handle to the thread. A close can only stop it through isCanceled, which
		// only the memory fallback reads.
		Thread th = new Thread(runnableApply);
		th.start();

    }

    /**
     * Notifies cachedGlApply that an apply ended. Every end of applayStandart calls it, except
     * where a cancel cuts the memory fallback short.
     */
    private void onApplayFinished() {
        if (cachedGlApply!=null) {
            cachedGlApply.onApplyFinished();
        }
    }


	/**
	 * Creates the tone curve filter on the first change and stores the passed model under the
	 * current channel. It then sets all four channels' points and re-renders. updatePercentage and
	 * switchCurveTypes also use it as their refresh path.
	 */
	@Override
    public void onCurveChanged(CurveModel curveModel) {
        if(filter==null){
            filter = new GPUImageToneCurveFilter();
        }
        if(state==State.rgb){
            percentageRgb = curveModel;
        }
        if(state==State.red){
            percentageRed = curveModel;
        }
        if(state==State.green){
            percentageGreen = curveModel;
        }
        if(state==State.blue){
            percentageBlue = curveModel;
        }

        filter.setRedControlPoints(getDotsPercentage(percentageRed));
        filter.setGreenControlPoints(getDotsPercentage(percentageGreen));
        filter.setBlueControlPoints(getDotsPercentage(percentageBlue));
        filter.setRgbCompositeControlPoints(getDotsPercentage(percentageRgb));
        gpuImage.setFilter(filter);
        gpuImage.requestRender();
    }

    /**
     * Refreshes the filter only while isClickable is false, which is during an apply or a close;
     * otherwise the call does nothing.
     */
    @Override
	public void onPercentChanged(double percent) {
		if (!isClickable){
			updatePercentage();
		}
	}
		
	private void clearColors(){
		
		rgbView.setImageResource(R.drawable.edit_tool_lights_balance_rgb_free);
		redView.setImageResource(R.drawable.edit_tool_lights_balance_red_free_curves);
		greenView.setImageResource(R.drawable.edit_tool_lights_balance_green_free_curves);
		blueView.setImageResource(R.drawable.edit_tool_lights_balance_blue_free_curves);
	}

    /**
     * Set once by closeSmooth and never cleared, so a second back press or cancel tap does not
     * start another close.
     */
    private boolean isCloseInProcess = false;
	
	private void close()
	{
        onCancel();
	}
	
	/**
	 * Back on key-down starts a smooth close and consumes the event. Every other key returns false
	 * without calling super, so child views get no key events through this view.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		boolean isBackPressed = false;
		if ( event.getAction() == KeyEvent.ACTION_DOWN )
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)	{
				closeSmooth();
				isBackPressed = true;
			}
		
		return isBackPressed;	
	}

    /**
     * Copies the model's getCurveLinePoints255() list into an array of the same size, the form
     * that both the tone curve filter and AdjustColorBalanceAction take. An empty list gives an
     * empty array.
     */
    private PointF[] getDotsPercentage(CurveModel percentageCurve) {
        List<PointF> points = percentageCurve.getCurveLinePoints255();
        PointF[] rgbDots = new PointF[points.size()];
        rgbDots = points.toArray(rgbDots);
        return rgbDots;
    }

    /**
     * Maps a percentage p to (1 - 2.55p) / 2. For example, 0 gives 0.5 and 10 gives (1 - 25.5) / 2
     * = -12.25.
     */
    private double getProgressByPercentage(float percentage) {
    	double percent = -1.f*percentage*2.55f;
    	percent = 1 + percent;
    	percent = percent / 2.f;
    	return percent;
	}

	/**
	 * Inflates the layout into this view and connects the GL surface to a new GPUImage with
	 * CENTER_INSIDE scaling. It sends clicks from each subpanel child, apply, cancel and the four
	 * channel views to onClick, and gives the subpanel a SimpleOnTouchListener.
	 */
	protected void init()
	{
		LayoutInflater
			.from(getContext())
			.inflate(R.layout.view_edit_lights_curves, this);

		glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
		subPanelView = (LinearLayout) findViewById(R.id.toolbar_subpanel);
		toolbarView = findViewById(R.id.toolbar);
		cancelView = findViewById(R.id.tool_cancel);
		applayView = findViewById(R.id.tool_applay);
		sizeCenterView = findViewById(R.id.size_center);

		rgbView = (ImageView) findViewById(R.id.balance_rgb);
		redView = (ImageView) findViewById(R.id.balance_red);
		greenView = (ImageView) findViewById(R.id.balance_green);
		blueView = (ImageView) findViewById(R.id.balance_blue);


        curveEditor = (CurveEditorView) findViewById(R.id.curve_editor);

        ((EditActivity)getContext()).getBitmap();
        curveEditor.setAspectRation(1);


		gpuImage = new GPUImage(getContext());
		gpuImage.setGLSurfaceView(glSurfaceView);
		gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        ImageView imageView = (ImageView) findViewById(R.id.cache_gl_view);

        // The normal apply route: when CachedGlApply falls back to applyWithoutCache, the real
        // work runs in applayStandart.
        cachedGlApply = new CachedGlApply(gpuImage, glSurfaceView, imageView, true) {
            @Override
            protected void applyWithoutCache() {
                applayStandart();
            }
        };
		
        for (int i = 0; i < subPanelView.getChildCount(); i++)
		{
			View view = subPanelView.getChildAt(i);
			view.setOnClickListener(this);
		}

		applayView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		
		rgbView.setOnClickListener(this);
		redView.setOnClickListener(this);
		greenView.setOnClickListener(this);
		blueView.setOnClickListener(this);

        curveEditor.setOnCurveChangeListener(this);

		subPanelView.setOnTouchListener(new SimpleOnTouchListener(true));
		
		toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));
	}

    /**
     * Closes through a one-off CachedGlApply built without the waiter. Its applyWithoutCache
     * closes the view and then calls that helper's own onApplyFinished, not this class's
     * onApplayFinished.
     */
    private void closeSmooth() {
        if (!isCloseInProcess){
            isCloseInProcess = true;
            isClickable = false;

            ImageView imageView = (ImageView) findViewById(R.id.cache_gl_view);

            CachedGlApply closeGlApply = new CachedGlApply(gpuImage, glSurfaceView, imageView, false) {
                @Override
                protected void showWaiter() {}

                @Override
                protected void applyWithoutCache() {
                    close();
                    onApplyFinished();
                }
            };

            closeGlApply.onApplay();
        }
    }

    /**
     * Needs show() to have run first, because shopController is created there. Nothing happens
     * unless checkForApply() returns true.
     */
    private void onApplay() {
		
		if (shopController.checkForApply()){
			if (GPUImage.needsGalaxyYHack()){
				applayGalexy();
			}else {
                if (cachedGlApply!=null) {
                    cachedGlApply.onApplay();
                }
            }
		}
	}
	
	/**
	 * Loads the activity's current bitmap into the renderer and hides the wait indicator that
	 * show() raises when no bitmap is ready yet.
	 */
	@Override
	public void onBitmapLoadedComplete()
	{
		setBitmap(activity.getBitmap());
		activity.hideWater();
	}

	/**
	 * Sets isCanceled so a running fallback drops its result. It frees the GPUImage image and
	 * detaches this view if it has a ViewGroup parent. It then restores back/share, removes the
	 * three header views added by initGridSwitcher, hides the water and hides the shop notice.
	 */
	private void onCancel()
	{
		isClickable = false;
		isCanceled = true;
		if (getParent() instanceof ViewGroup)
		{
			gpuImage.deleteImage();
			
			glSurfaceView.setVisibility(View.GONE);
			sizeCenterView.setVisibility(View.GONE);
			
			((ViewGroup)getParent()).removeView(CurvesViewFragment.this);
		}

		activity.setBackAndShareVisibility(View.VISIBLE);
		
		activity.getHeaderLayout().removeView(gridView);
		activity.getHeaderLayout().removeView(originalView);
        activity.getHeaderLayout().removeView(sectionsSwitchView);
		activity.hideWater();
		
		if (shopController != null){
			shopController.hide();
		}
	}
	
	/**
	 * Every branch is ignored while isClickable is false. Picking a channel marks its icon, sets
	 * state, and gives the editor that channel's model and line color. The live filter is not
	 * re-rendered until the next curve change.
	 */
	@Override
	public void onClick(View view)
	{
		if (isClickable){
			if (applayView == view)
				onApplay();
			
			if (cancelView == view)
				closeSmooth();

			if (rgbView == view) {
				clearColors();
				rgbView.setImageResource(R.drawable.edit_tool_lights_balance_rgb_select);
				
				state = State.rgb;

                curveEditor.setModel(percentageRgb);

                curveEditor.setLineColor(Color.parseColor("#ffffffff"));

                curveEditor.invalidate();
			}
			
			if (redView == view) {
				clearColors();
				redView.setImageResource(R.drawable.edit_tool_lights_balance_red_select_curves);
				
				state = State.red;

                curveEditor.setModel(percentageRed);
                curveEditor.setLineColor(Color.parseColor("#ffF2665E"));
                curveEditor.invalidate();
			}
			
			if (blueView == view) {
				clearColors();
				blueView.setImageResource(R.drawable.edit_tool_lights_balance_blue_select_curves);
				
				state = State.blue;

                curveEditor.setModel(percentageBlue);
                curveEditor.setLineColor(Color.parseColor("#ff5EB0F2"));
                curveEditor.invalidate();
			}
			
			if (greenView == view) {
				clearColors();
				greenView.setImageResource(R.drawable.edit_tool_lights_balance_green_select_curves);
				
				state = State.green;

                curveEditor.setModel(percentageGreen);
                curveEditor.setLineColor(Color.parseColor("#ff8DF25E"));
                curveEditor.invalidate();
			}
			
			// The header views are compared here too, because initGridSwitcher points their click
			// listeners at this method.
			if (gridView == view) {
                switchGreed();
			}

            if (sectionsSwitchView == view) {
                switchCurveTypes();
            }
		}


	}

    /**
     * Toggles the header switch. When selected, the editor gets a dot-style drawer and controller
     * on its current model. When deselected, all four channel curves are reset, the plain drawer
     * and controller are installed, each channel model goes through setModel, and the editor's
     * previous model is set back. Both branches end in onCurveChanged so the render follows.
     */
    private void switchCurveTypes() {
        sectionsSwitchView.setSelected(!sectionsSwitchView.isSelected());

        CurveModel model = curveEditor.getModel();
        if(sectionsSwitchView.isSelected()){
            curveEditor.setCurveDrawer(new CurveDrawerDots(model, getContext()));
            curveEditor.setCurveController(new CurveControllerDots(model));

            curveEditor.invalidate();
            onCurveChanged(model);
        } else {
            percentageRgb.reset();
            percentageRed.reset();
            percentageGreen.reset();
            percentageBlue.reset();
            
            curveEditor.setCurveDrawer(new CurveDrawer(model, getContext()));
            curveEditor.setCurveController(new CurveController(model));

            curveEditor.setModel(percentageRgb);
            curveEditor.setModel(percentageRed);
            curveEditor.setModel(percentageGreen);
            curveEditor.setModel(percentageBlue);

            curveEditor.setModel(model);

            curveEditor.invalidate();
            onCurveChanged(model);
        }
    }

    /**
     * Cycles the editor's section count and shows the icon the editor reports for the new count.
     */
    private void switchGreed() {
        curveEditor.switchSectionsCount();

        gridView.setImageResource(curveEditor.getIconResId());
    }


    /**
     * On every layout change the activity's current bitmap is set again, so the renderer follows
     * size changes. This needs activity set, meaning show() has to run before the first layout.
     */
    @Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		if (changed)
		{
			gpuImage.setImage(activity.getBitmap());
		}
	}

	/**
	 * Consumes every touch that reaches this view, so it does not pass through to the views under
	 * the overlay.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		return true;
	}
	
	private EditActivity activity;
	private GPUImageToneCurveFilter filter;
    private boolean isCanceled = false;

    public void setActivity(EditActivity activity)
	{
		this.activity = activity;
	}
	
	public void setBitmap(Bitmap bitmap)
	{
		gpuImage.setImage(bitmap);
	}
	private ShopNotifyControllerOnlyPro shopController;
    private ImageView gridView;
    private ImageView originalView;
    private ImageView sectionsSwitchView;

    /**
     * First call after construction. It sets the activity and bitmap, adds this view to the center
     * view and hides back/share. It takes focus so dispatchKeyEvent sees the back key, shows the
     * water if no bitmap is ready, adds the header switches, and creates the shop controller that
     * onApplay and onCancel use.
     */
    public void show(EditActivity activity)
	{
		setActivity(activity);
		setBitmap(activity.getBitmap());

		FrameLayout centerView = activity.getCenterView();



		centerView.addView(this);

		activity.setBackAndShareVisibility(View.GONE);
		
		setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        
        if (activity.getBitmap() == null) {
            activity.showWater();
        }
        
        initGridSwitcher(activity);

        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Curves");
        
        shopController = new ShopNotifyControllerOnlyProNoHistory();
        shopController.show(activity.getCenterView());
	}

	/**
	 * Inflates three layouts straight into the activity's header and looks each view up there by
	 * id. onCancel removes these same three views.
	 */
	private void initGridSwitcher(EditActivity activity) {
		LayoutInflater
		.from(getContext())
		.inflate(R.layout.view_edit_curves_sections, activity.getHeaderLayout());
        sectionsSwitchView = (ImageView) activity.getHeaderLayout().findViewById(R.id.curves_sections);
        sectionsSwitchView.setOnClickListener(this);

		LayoutInflater
		.from(getContext())
		.inflate(R.layout.view_edit_mask_grid, activity.getHeaderLayout());
		
		gridView = (ImageView) activity.getHeaderLayout().findViewById(R.id.grid_switcher); 
		
		gridView.setOnClickListener(this);
		
        LayoutInflater
		.from(getContext())
		.inflate(R.layout.view_edit_mask_original, activity.getHeaderLayout());
		
        originalView = (ImageView) activity.getHeaderLayout().findViewById(R.id.curves_original); 
		
        // Pressing shows the image through a plain GPUImageFilter and hides the editor. Release,
        // cancel or outside restores the tone curve through updatePercentage. Returning true keeps
        // the rest of the gesture coming to this listener.
        originalView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (isClickable){
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						gpuImage.setFilter(new GPUImageFilter());
						gpuImage.requestRender();
                        curveEditor.setVisibility(GONE);

					}
					if (event.getAction() == MotionEvent.ACTION_UP ||
							event.getAction() == MotionEvent.ACTION_CANCEL ||
							event.getAction() == MotionEvent.ACTION_OUTSIDE){
                        curveEditor.updateSectionsCount();
                        updatePercentage();
					}
				}
				return true;
			}
		});
	}

    /**
     * Re-applies the editor's current model as the current channel's curve, which rebuilds the
     * filter from all four models.
     */
    private void updatePercentage() {
        onCurveChanged(curveEditor.getModel());
    }

}
