/*
 * Lets the user choose one of eleven filter settings and one of eleven frame settings for the
 * image named by the intent's "imageUri", previews the choice, and on confirm stores the result in
 * the media store and returns its URI. filter() applies a row of (patch, blend mode, opacity)
 * triples from FILTER_COMMANDS to a resized copy; frame() then draws an overlay chosen by aspect
 * ratio. GetFilterThumbTask builds all thumbnails, PreviewImageFilterTask renders 480-pixel
 * previews through a per-filter PNG cache, and UploadImageFilterTask renders the 640-pixel output.
 * Click listeners update the shared current filter and frame fields that the tasks read.
 */
package jp.ne.calmebex.twipple.tweet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;

/** 画像にフィルタとフレームを適用するActivity */
public class ImageFilterActivity extends Activity {
	// パッチ画像
	private static final int[] FILTER_PATCHES = {
		R.drawable.b5,
		R.drawable.a1,
		R.drawable.a2,
		R.drawable.a3,
		R.drawable.a4,
		R.drawable.a5,
		R.drawable.a6,
		R.drawable.a7,
		R.drawable.a9
	};
	// フレーム画像配列
	private static final int[] FRAME_PICTURE_SORTS = {
		R.array.frame_wide,
		R.array.frame_square,
		R.array.frame_high
	};
	// 合成モード
	private static final int BLEND_MODE_kCGBlendModeSoftLight   = 1;
	/**
	 * Blend modes 1 through 7 each select the asset lookup table at the same index in filter()'s
	 * file list; mode 8 (Color) uses a luminance formula and loads no table.
	 */
	private static final int BLEND_MODE_kCGBlendModeOverlay     = 2;
	private static final int BLEND_MODE_kCGBlendModeScreen      = 3;
	private static final int BLEND_MODE_kCGBlendModeExclusion   = 4;
	private static final int BLEND_MODE_kCGBlendModeHardLight   = 5;
	private static final int BLEND_MODE_kCGBlendModeDifference  = 6;
	private static final int BLEND_MODE_kCGBlendModeColorDodge  = 7;
	private static final int BLEND_MODE_kCGBlendModeColor       = 8;
	// フィルタ
	private static final int FILTER_COMMAND_ORIGINAL = 0;
	/**
	 * Filter command values index the FILTER_COMMANDS rows, the thumbnail array and the cache file
	 * names, so the rows of FILTER_COMMANDS must stay in this order.
	 */
	private static final int FILTER_COMMAND_TOYCAM   = 1;
	private static final int FILTER_COMMAND_BIHAKU   = 2;
	private static final int FILTER_COMMAND_BISHOKU  = 3;
	private static final int FILTER_COMMAND_XPRO     = 4;
	private static final int FILTER_COMMAND_DAYDREAM = 5;
	private static final int FILTER_COMMAND_SEVEN    = 6;
	private static final int FILTER_COMMAND_LEMON    = 7;
	private static final int FILTER_COMMAND_BERRY    = 8;
	private static final int FILTER_COMMAND_PALE     = 9;
	private static final int FILTER_COMMAND_MONOCHRO = 10;

	// フレーム
	private static final int FRAME_COMMAND_ORIGINAL     = -1;
	/**
	 * Frame commands 0 to 9 are item indexes within whichever frame TypedArray matches the image's
	 * shape, so each of those arrays must list its frames in this order; -1 means no overlay is
	 * drawn.
	 */
	private static final int FRAME_COMMAND_SHIROKASUMI  = 0;
	private static final int FRAME_COMMAND_KUROKASUMI   = 1;
	private static final int FRAME_COMMAND_KUROKAKU     = 2;
	private static final int FRAME_COMMAND_KUROMARU     = 3;
	private static final int FRAME_COMMAND_KUROCURVE    = 4;
	private static final int FRAME_COMMAND_SHIROKAKU    = 5;
	private static final int FRAME_COMMAND_KAGE         = 6;
	private static final int FRAME_COMMAND_EIGA         = 7;
	private static final int FRAME_COMMAND_ANALOG       = 8;
	private static final int FRAME_COMMAND_SHIROMARU    = 9;

	// コマンドテーブル
	// 3要素ずつ: パッチID(-1は元画像), 合成モード, 不透明度(256で100%)
	private static final int[][] FILTER_COMMANDS = {
		// Original ////////////////////////////////////////////////////////////////////////
		{},
		// ToyCam ////////////////////////////////////////////////////////////////////////
		{							
			4, BLEND_MODE_kCGBlendModeSoftLight, 256,   
			4, BLEND_MODE_kCGBlendModeSoftLight, 256/2,        
			-1, BLEND_MODE_kCGBlendModeOverlay,     256*3/4,     
		},
		// Bihaku ////////////////////////////////////////////////////////////////////////
		{                                                      
			-1, BLEND_MODE_kCGBlendModeScreen, 256,            
		},
		// Bishoku ////////////////////////////////////////////////////////////////////////
		{                                                      
			2, BLEND_MODE_kCGBlendModeColor, 256*20/100,  
			-1, BLEND_MODE_kCGBlendModeScreen, 256/2,          
		},
		// X-PRO II ////////////////////////////////////////////////////////////////////////
		{
			0, BLEND_MODE_kCGBlendModeExclusion, 256/2,       
			4, BLEND_MODE_kCGBlendModeSoftLight, 256,   
			-1, BLEND_MODE_kCGBlendModeHardLight, 154,      
		},
		// DayDream ////////////////////////////////////////////////////////////////////////
		{                                                      
			-1, BLEND_MODE_kCGBlendModeScreen, 179,            
			1, BLEND_MODE_kCGBlendModeExclusion, 77,   
		},
		// Seven ////////////////////////////////////////////////////////////////////////
		{                                                      
			8, BLEND_MODE_kCGBlendModeExclusion, 179,           
			-1, BLEND_MODE_kCGBlendModeOverlay, 256,            
			3, BLEND_MODE_kCGBlendModeHardLight, 256*40/100,  
		},
		// Lemon ////////////////////////////////////////////////////////////////////////
		{
			5, BLEND_MODE_kCGBlendModeHardLight, 179,             
			0, BLEND_MODE_kCGBlendModeDifference, 154,
			-1, BLEND_MODE_kCGBlendModeHardLight, 179,          
		},
		// Berry ////////////////////////////////////////////////////////////////////////
		{                                                      
			6, BLEND_MODE_kCGBlendModeHardLight, 179,             
			0, BLEND_MODE_kCGBlendModeDifference, 154,  
			-1, BLEND_MODE_kCGBlendModeHardLight, 154,         
		},
		// Pale ////////////////////////////////////////////////////////////////////////
		{                                                      
			7, BLEND_MODE_kCGBlendModeExclusion, 256,          
			-1, BLEND_MODE_kCGBlendModeHardLight, 205,         
			4, BLEND_MODE_kCGBlendModeColorDodge, 77,         
		},
		// Monochro ////////////////////////////////////////////////////////////////////////
		{                                                      
			3, BLEND_MODE_kCGBlendModeColor, 256,
		},
	};

	/**
	 * Maps each filter command to the ID of the LinearLayout around its thumbnail, which
	 * selectFilter() highlights; every command 0 to 10 must be a key or the lookup fails on
	 * unboxing.
	 */
	static Map<Integer, Integer> filterThumbViewMap = new HashMap<Integer, Integer>();
	static {
        filterThumbViewMap.put(FILTER_COMMAND_ORIGINAL, R.id.FilterOriginal);
        filterThumbViewMap.put(FILTER_COMMAND_TOYCAM, R.id.FilterToycam);
        filterThumbViewMap.put(FILTER_COMMAND_BIHAKU, R.id.FilterBihaku);
        filterThumbViewMap.put(FILTER_COMMAND_BISHOKU, R.id.FilterBishoku);
        filterThumbViewMap.put(FILTER_COMMAND_XPRO, R.id.FilterXpro);
        filterThumbViewMap.put(FILTER_COMMAND_DAYDREAM, R.id.FilterDaydream);
        filterThumbViewMap.put(FILTER_COMMAND_SEVEN, R.id.FilterSeven);
        filterThumbViewMap.put(FILTER_COMMAND_LEMON, R.id.FilterLemon);
        filterThumbViewMap.put(FILTER_COMMAND_BERRY, R.id.FilterBerry);
        filterThumbViewMap.put(FILTER_COMMAND_PALE, R.id.FilterPale);
        filterThumbViewMap.put(FILTER_COMMAND_MONOCHRO, R.id.FilterMonochro);
    };

    /**
     * Maps each frame command, including -1, to the ID of its thumbnail ImageView; these are the
     * same IDs that GetFilterThumbTask fills and selectFrame() highlights.
     */
    static Map<Integer, Integer> frameThumbViewMap = new HashMap<Integer, Integer>();
    static {
        frameThumbViewMap.put(FRAME_COMMAND_ORIGINAL, R.id.FrameImageOriginal);
        frameThumbViewMap.put(FRAME_COMMAND_SHIROKAKU, R.id.FrameImageShirokaku);
        frameThumbViewMap.put(FRAME_COMMAND_SHIROMARU, R.id.FrameImageShiromaru);
        frameThumbViewMap.put(FRAME_COMMAND_KUROKAKU, R.id.FrameImageKurokaku);
        frameThumbViewMap.put(FRAME_COMMAND_KUROMARU, R.id.FrameImageKuromaru);
        frameThumbViewMap.put(FRAME_COMMAND_SHIROKASUMI, R.id.FrameImageShirokasumi);
        frameThumbViewMap.put(FRAME_COMMAND_KUROKASUMI, R.id.FrameImageKurokasumi);
        frameThumbViewMap.put(FRAME_COMMAND_KUROCURVE, R.id.FrameImageKuroCurve);
        frameThumbViewMap.put(FRAME_COMMAND_KAGE, R.id.FrameImageKage);
        frameThumbViewMap.put(FRAME_COMMAND_EIGA, R.id.FrameImageEiga);
        frameThumbViewMap.put(FRAME_COMMAND_ANALOG, R.id.FrameImageAnalog);
    };
    /**
     * One TypedArray of frame drawables per FRAME_PICTURE_SORTS entry in the same order, so index
     * 0 holds the wide set, 1 the square set and 2 the high set, as frame() expects.
     */
    private TypedArray[] mFramePictureArrays;
    /**
     * Pixel arrays of the FILTER_PATCHES images at the same index; a nonnegative patch ID in
     * FILTER_COMMANDS selects a row here.
     */
    private int[][] mPatchArrays = null;
    /**
     * Width and height come from the first patch only; filter() samples every patch row with these
     * dimensions, so each patch must have the first patch's size.
     */
    private int mPatchWidth;
    private int mPatchHeight;
    /**
     * One dialog shared by all three tasks; it is created on first use and reused afterwards.
     */
    private ProgressDialog progressDialog;
    
    enum ModeType { FILTER, FRAME }
    /**
     * Selects the bound resize() scales to: THUMBNAIL 120, PREVIEW 480, MAIN 640 pixels on the
     * longer side.
     */
    enum FilterType { THUMBNAIL, PREVIEW, MAIN }

    private Bitmap originalBitmap = null;
    /**
     * Current selections, written by the thumbnail click listeners on the UI thread and read by
     * the preview and upload tasks.
     */
    private int currentFilterCommand = FILTER_COMMAND_ORIGINAL;
    private int currentFrameCommand = FRAME_COMMAND_ORIGINAL;
    
    /**Activityが生成された時、各Viewの初期化を行います。*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	TwippleUtils.setRotation(this);
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_filter);

        // Clears filtered previews left in the cache dir so a cached result from an earlier image
        // is not reused for this one.
        deleteFilterImage();
        
        try {
	        // The image comes from the "imageUri" extra of the starting intent; an IOException
	        // ends the activity.
	        Uri imageUri = getIntent().getParcelableExtra("imageUri");
	        originalBitmap = ImageFilterUtil.getImageBitmap(this, imageUri);
        } catch (IOException e) {
        	finish();
        	MyLog.e("Twipple", e.getLocalizedMessage());
        }
        
        // Loads the three frame sets up front; frame() later picks one of them per image by aspect
        // ratio.
        mFramePictureArrays = new TypedArray[FRAME_PICTURE_SORTS.length];
        for (int i = mFramePictureArrays.length - 1; i >= 0; i--) {
        	mFramePictureArrays[i] = getResources().obtainTypedArray(FRAME_PICTURE_SORTS[i]);
        }		

        mPatchArrays = new int[FILTER_PATCHES.length][];

        for (int n = 0; n < FILTER_PATCHES.length; n++) {
	        // Only the pixels are kept, so the bitmap is recycled right after they are copied. It is decoded
	        // here, not taken from getDrawable(), whose bitmap the resource cache shares with the next screen.
	        Bitmap b = BitmapFactory.decodeResource(getResources(), FILTER_PATCHES[n]);
	        // Each patch is flattened into an int array of width times height pixels, row by row,
	        // through initBitmapArray().
	        mPatchArrays[n] = new int[b.getWidth()*b.getHeight()];
	    	initBitmapArray(mPatchArrays[n], b);
	    	if (n == 0) {
	    		mPatchWidth = b.getWidth();
	    		mPatchHeight = b.getHeight();
	    	}
	        b.recycle();
		}
		
        Log.d("ImageFilterActivity", "GetFilterThumbTask execute");
        // From API 11 on, plain execute() runs AsyncTasks one at a time on a shared serial
        // executor; the thread pool lets this task run alongside others.
        if (Build.VERSION.SDK_INT >= 11) {
	        new GetFilterThumbTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else  {
	        new GetFilterThumbTask().execute();
        }
        
        // The filter strip is shown first; the frame strip starts hidden.
        onTabSelected(ModeType.FILTER);
        
        findViewById(R.id.FilterImageFilter).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onTabSelected(ModeType.FILTER);
			}
		});

        findViewById(R.id.FilterImageFrame).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onTabSelected(ModeType.FRAME);
			}
		});
        
        findViewById(R.id.FilterImageSelected).setOnClickListener(new OnClickListener() {
			@SuppressWarnings("unchecked")
			public void onClick(View v) {
		        Log.d("ImageFilterActivity", "UploadImageFilterTask execute");
		        if (Build.VERSION.SDK_INT >= 11) {
			        new UploadImageFilterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        } else  {
			        new UploadImageFilterTask().execute();
		        }
			}
		});     

        // Passing 1 as the previous selection only clears that entry's background; the call
        // highlights the current entry, which is Original for both filter and frame here.
        selectFilter(1, currentFilterCommand);
        selectFrame(1, currentFrameCommand);
    }  

	/**
	 * Restyles both tab buttons and shows only the matching thumbnail strip; the other strip is
	 * set GONE so it takes no layout space.
	 */
	private void onTabSelected(ModeType mode) {
        HorizontalScrollView filterV = (HorizontalScrollView)findViewById(R.id.FilterScrollView);
        HorizontalScrollView frameV = (HorizontalScrollView)findViewById(R.id.FrameScrollView);

        LinearLayout filterL = (LinearLayout)findViewById(R.id.FilterImageFilter);
        LinearLayout frameL = (LinearLayout)findViewById(R.id.FilterImageFrame);
        ImageView filterIv = (ImageView)findViewById(R.id.FilterImageView);
        ImageView frameIv = (ImageView)findViewById(R.id.FrameImageView);
        TextView filterTv = (TextView)findViewById(R.id.FilterImageFilterText);
        TextView frameTv = (TextView)findViewById(R.id.FilterImageFrameText);
        
        switch (mode) {
		case FILTER:
			filterL.setBackgroundColor(getResources().getColor(R.color.filter_tab_bg_select));
			filterIv.setImageResource(R.drawable.filter_filter_select);
			filterTv.setTextColor(getResources().getColor(R.color.filter_label_select));
			
			frameL.setBackgroundColor(getResources().getColor(R.color.filter_tab_bg));
			frameIv.setImageResource(R.drawable.filter_frame);
			frameTv.setTextColor(getResources().getColor(R.color.filter_label));
			
			filterV.setVisibility(View.VISIBLE);
			frameV.setVisibility(View.GONE);
			break;
		case FRAME:
			frameL.setBackgroundColor(getResources().getColor(R.color.filter_tab_bg_select));
			frameIv.setImageResource(R.drawable.filter_frame_select);
			frameTv.setTextColor(getResources().getColor(R.color.filter_label_select));

			filterL.setBackgroundColor(getResources().getColor(R.color.filter_tab_bg));
			filterIv.setImageResource(R.drawable.filter_filter);
			filterTv.setTextColor(getResources().getColor(R.color.filter_label));
			
			filterV.setVisibility(View.GONE);
			frameV.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Builds one thumbnail bounded at 120 pixels per filter command, stored at the index equal to
	 * the command. The Original row is empty, so its thumbnail is just the resized image; slot 11
	 * stays null.
	 */
	private Bitmap[] getFilterThumbs(Bitmap bmp) {
        Bitmap[] ret = new Bitmap[12];
        
	    // Dummy - 1st view is "Original" - no filter applied
        ret[FILTER_COMMAND_ORIGINAL] = filter(bmp, FILTER_COMMANDS[FILTER_COMMAND_ORIGINAL], FilterType.THUMBNAIL);
    	ret[FILTER_COMMAND_TOYCAM] = filter(bmp, FILTER_COMMANDS[FILTER_COMMAND_TOYCAM], FilterType.THUMBNAIL);
    	ret[FILTER_COMMAND_BIHAKU] = filter(bmp, FILTER_COMMANDS[FILTER_COMMAND_BIHAKU], FilterType.THUMBNAIL);
    	ret[FILTER_COMMAND_BISHOKU] = filter(bmp, FILTER_COMMANDS[FILTER_COMMAND_BISHOKU], FilterType.THUMBNAIL);
    	ret[FILTER_COMMAND_XPRO] = filter(bmp, FILTER_COMMANDS[FILTER_COMMAND_XPRO], FilterType.THUMBNAIL);
    	ret[FILTER_COMMAND_DAYDREAM] = filter(bmp, FILTER_COMMANDS[FILTER_COMMAND_DAYDREAM], FilterType.THUMBNAIL);
    	ret[FILTER_COMMAND_SEVEN] = filter(bmp, FILTER_COMMANDS[FILTER_COMMAND_SEVEN], FilterType.THUMBNAIL);
        ret[FILTER_COMMAND_LEMON] = filter(bmp, FILTER_COMMANDS[FILTER_COMMAND_LEMON], FilterType.THUMBNAIL);
        ret[FILTER_COMMAND_BERRY] = filter(bmp, FILTER_COMMANDS[FILTER_COMMAND_BERRY], FilterType.THUMBNAIL);
        ret[FILTER_COMMAND_PALE] = filter(bmp, FILTER_COMMANDS[FILTER_COMMAND_PALE], FilterType.THUMBNAIL);
        ret[FILTER_COMMAND_MONOCHRO] = filter(bmp, FILTER_COMMANDS[FILTER_COMMAND_MONOCHRO], FilterType.THUMBNAIL);
	    
	   return ret;
	}

	/**
	 * Builds framed thumbnails for frames 0 to 9 at the index equal to the command; the no-frame
	 * thumbnail (-1) cannot be an array index and is made in GetFilterThumbTask.onPostExecute
	 * instead.
	 */
	private Bitmap[] getFrameThumbnail(Bitmap bmp) {
		
        Bitmap[] ret = new Bitmap[12];
        
        ret[FRAME_COMMAND_SHIROKAKU] = frame(bmp, FRAME_COMMAND_SHIROKAKU, FilterType.THUMBNAIL);
        ret[FRAME_COMMAND_SHIROMARU] = frame(bmp, FRAME_COMMAND_SHIROMARU, FilterType.THUMBNAIL);
        ret[FRAME_COMMAND_KUROKAKU] = frame(bmp, FRAME_COMMAND_KUROKAKU, FilterType.THUMBNAIL);
        ret[FRAME_COMMAND_KUROMARU] = frame(bmp, FRAME_COMMAND_KUROMARU, FilterType.THUMBNAIL);
        ret[FRAME_COMMAND_SHIROKASUMI] = frame(bmp, FRAME_COMMAND_SHIROKASUMI, FilterType.THUMBNAIL);
        ret[FRAME_COMMAND_KUROKASUMI] = frame(bmp, FRAME_COMMAND_KUROKASUMI, FilterType.THUMBNAIL);
        ret[FRAME_COMMAND_KUROCURVE] = frame(bmp, FRAME_COMMAND_KUROCURVE, FilterType.THUMBNAIL);
        ret[FRAME_COMMAND_KAGE] = frame(bmp, FRAME_COMMAND_KAGE, FilterType.THUMBNAIL);
        ret[FRAME_COMMAND_EIGA] = frame(bmp, FRAME_COMMAND_EIGA, FilterType.THUMBNAIL);
        ret[FRAME_COMMAND_ANALOG] = frame(bmp, FRAME_COMMAND_ANALOG, FilterType.THUMBNAIL);

        return ret;
	}
	
	private void setupPicture(Bitmap filterImage) {
		ImageView filterImageView = (ImageView)findViewById(R.id.FilterImage);
    	filterImageView.setImageBitmap(filterImage);
	}
	
    @Override
	protected void onStart() {
    	TrackingUtil.trackViewEvent(this);
    	super.onStart();
    }
    
    /** 画面が一時停止した時に呼ばれる. */
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Cached filter results are removed on every pause, so after returning a preview must be
    	// computed again; the frame listener and PreviewImageFilterTask check for the file before
    	// reading it.
    	deleteFilterImage();
    }
    
    /** 画面が再開した時に呼ばれる */
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED so the caller can tell it from the RESULT_OK sent by
        // saveUploadImage().
        setResult(Activity.RESULT_CANCELED);
    	super.onBackPressed();
    }

	/**
	 * Scales bmp so its longer side equals the bound for type while keeping the aspect ratio;
	 * smaller images are enlarged. The smaller ratio wins: a 1200×800 image as THUMBNAIL gives
	 * scaleWidth 0.1 and scaleHeight 0.15, so it becomes 120×80. Sizes are truncated to int, and
	 * the false argument turns off bilinear filtering.
	 */
	private static Bitmap resize(Context c, Bitmap bmp, FilterType type) {
		
		Bitmap ret = bmp;
		
		int size = 0;
		switch (type) {
		case THUMBNAIL:
			size = 120;
			break;
		case PREVIEW:
			size = 480;
			break;
		case MAIN:
			size = 640;
			break;
		}

		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();

		double scaleWidth = (double) size / bmpWidth;
		double scaleHeight = (double) size / bmpHeight;

		if (scaleWidth <= scaleHeight) {
			double reBmpWidth = scaleWidth * bmpWidth;
			double reBmpHeight = scaleWidth * bmpHeight;
			ret = Bitmap.createScaledBitmap(bmp, (int) reBmpWidth,
					(int) reBmpHeight, false);
		} else if (scaleHeight < scaleWidth) {
			double reBmpWidth = scaleHeight * bmpWidth;
			double reBmpHeight = scaleHeight * bmpHeight;
			ret = Bitmap.createScaledBitmap(bmp, (int) reBmpWidth,
					(int) reBmpHeight, false);
		}
		
		return ret;
	}
	
	/**
	 * Builds all filter and frame thumbnails in the background, then wires them into the two
	 * strips and shows the unfiltered image.
	 */
	private class GetFilterThumbTask extends AsyncTask<Void, Void, Bitmap[][]>{
		@Override
		protected void onPreExecute() {
			ImageFilterActivity.this.showProgressDialog(getString(R.string.processing));
		}

		@Override
		protected Bitmap[][] doInBackground(Void... params) {
			Bitmap[][] ret = null;
			try {
			    Bitmap[] filters = getFilterThumbs(originalBitmap);
			    Bitmap[] frames = getFrameThumbnail(originalBitmap);
			    
			    ret = new Bitmap[][] { filters, frames };
			} catch (Exception e) {
				e.printStackTrace();
			    MyLog.e("Twipple", "FilterError " + e.getLocalizedMessage());
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			    MyLog.e("Twipple", "FilterError " + e.getLocalizedMessage());
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Bitmap[][] views) {
			// A null result means thumbnail building failed, and the activity closes.
			if (views == null) {
				finish();
			} else {
				Bitmap[] filterViews = views[0];
				Bitmap[] frameViews = views[1];
				
				// Each filter thumbnail carries its command as the view tag; a click on a
				// different one moves the highlight, updates currentFilterCommand and starts a
				// preview with the new filter and the current frame.
				OnClickListener listener = new OnClickListener() {
					public void onClick(View v) {
						Integer tag = (Integer) v.getTag();
						// tag is unboxed for the comparison with the int field, so this compares
						// values, not references.
						if (tag != currentFilterCommand) {
							ImageFilterActivity.this.selectFilter(currentFilterCommand, tag);
							currentFilterCommand = tag;
							
					        Log.d("ImageFilterActivity", "PreviewImageFilterTask execute");
					        if (Build.VERSION.SDK_INT >= 11) {
						        new PreviewImageFilterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					        } else  {
						        new PreviewImageFilterTask().execute();
					        }
						}
					}
				};
			
				ImageView original = (ImageView)findViewById(R.id.FilterImageOriginal);
				original.setImageBitmap(filterViews[FILTER_COMMAND_ORIGINAL]);
				original.setTag(Integer.valueOf(FILTER_COMMAND_ORIGINAL));
				original.setOnClickListener(listener);
				
				ImageView toycam = (ImageView)findViewById(R.id.FilterImageToycam);
				toycam.setImageBitmap(filterViews[FILTER_COMMAND_TOYCAM]);
				toycam.setTag(Integer.valueOf(FILTER_COMMAND_TOYCAM));
				toycam.setOnClickListener(listener);
				
				ImageView bihaku = (ImageView)findViewById(R.id.FilterImageBihaku);
				bihaku.setImageBitmap(filterViews[FILTER_COMMAND_BIHAKU]);
				bihaku.setTag(Integer.valueOf(FILTER_COMMAND_BIHAKU));
				bihaku.setOnClickListener(listener);
				
				ImageView bishoku = (ImageView)findViewById(R.id.FilterImageBishoku);
				bishoku.setImageBitmap(filterViews[FILTER_COMMAND_BISHOKU]);
				bishoku.setTag(Integer.valueOf(FILTER_COMMAND_BISHOKU));
				bishoku.setOnClickListener(listener);
				
				ImageView xpro = (ImageView)findViewById(R.id.FilterImageXpro);
				xpro.setImageBitmap(filterViews[FILTER_COMMAND_XPRO]);
				xpro.setTag(Integer.valueOf(FILTER_COMMAND_XPRO));
				xpro.setOnClickListener(listener);
			
				ImageView daydream = (ImageView)findViewById(R.id.FilterImageDaydream);
				daydream.setImageBitmap(filterViews[FILTER_COMMAND_DAYDREAM]);
				daydream.setTag(Integer.valueOf(FILTER_COMMAND_DAYDREAM));
				daydream.setOnClickListener(listener);
				
				ImageView seven = (ImageView)findViewById(R.id.FilterImageSeven);
				seven.setImageBitmap(filterViews[FILTER_COMMAND_SEVEN]);
				seven.setTag(Integer.valueOf(FILTER_COMMAND_SEVEN));
				seven.setOnClickListener(listener);
				
				ImageView lemon = (ImageView)findViewById(R.id.FilterImageLemon);
				lemon.setImageBitmap(filterViews[FILTER_COMMAND_LEMON]);
				lemon.setTag(Integer.valueOf(FILTER_COMMAND_LEMON));
				lemon.setOnClickListener(listener);
				
				ImageView berry = (ImageView)findViewById(R.id.FilterImageBerry);
				berry.setImageBitmap(filterViews[FILTER_COMMAND_BERRY]);
				berry.setTag(Integer.valueOf(FILTER_COMMAND_BERRY));
				berry.setOnClickListener(listener);
				
				ImageView pale = (ImageView)findViewById(R.id.FilterImagePale);
				pale.setImageBitmap(filterViews[FILTER_COMMAND_PALE]);
				pale.setTag(Integer.valueOf(FILTER_COMMAND_PALE));
				pale.setOnClickListener(listener);
			
				ImageView monochro = (ImageView)findViewById(R.id.FilterImageMonochro);
				monochro.setImageBitmap(filterViews[FILTER_COMMAND_MONOCHRO]);
				monochro.setTag(Integer.valueOf(FILTER_COMMAND_MONOCHRO));
				monochro.setOnClickListener(listener);
				
				OnClickListener frameListener = new OnClickListener() {
					public void onClick(View v) {
						Integer tag = (Integer) v.getTag();
						if (tag != currentFrameCommand) {
							ImageFilterActivity.this.selectFrame(currentFrameCommand, tag);
							currentFrameCommand = tag;
							
							// A frame change reuses the cached preview of the current filter. If
							// there is no cache file (never made, or cleared on pause), the
							// preview task filters the image again and draws the frame.
							Bitmap bmp = getFilterImage(currentFilterCommand);
							if (bmp == null && currentFilterCommand != FILTER_COMMAND_ORIGINAL) {
						        if (Build.VERSION.SDK_INT >= 11) {
							        new PreviewImageFilterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						        } else  {
							        new PreviewImageFilterTask().execute();
						        }
						        return;
							}
							if (bmp == null ) {
								bmp = originalBitmap;
							}
						    // With Original and no cache file, the unfiltered source is framed
						    // directly; the mutable RGB_565 copy gives frame() a bitmap to draw on
						    // while the cached or original bitmap stays as it was.
						    setupPicture(frame(bmp.copy(Bitmap.Config.RGB_565, true),currentFrameCommand, FilterType.PREVIEW));
						}
					}
				};

			    // The no-frame thumbnail is made here because -1 cannot index frameViews; frame()
			    // with -1 only resizes.
			    ImageView fOriginal = (ImageView)findViewById(R.id.FrameImageOriginal);
			    fOriginal.setImageBitmap(frame(originalBitmap, FRAME_COMMAND_ORIGINAL, FilterType.THUMBNAIL));
			    fOriginal.setTag(Integer.valueOf(FRAME_COMMAND_ORIGINAL));
			    fOriginal.setOnClickListener(frameListener);

			    ImageView fShirokaku = (ImageView)findViewById(R.id.FrameImageShirokaku);
			    fShirokaku.setImageBitmap(frameViews[FRAME_COMMAND_SHIROKAKU]);
			    fShirokaku.setTag(Integer.valueOf(FRAME_COMMAND_SHIROKAKU));
			    fShirokaku.setOnClickListener(frameListener);

			    ImageView fShiromaru = (ImageView)findViewById(R.id.FrameImageShiromaru);
			    fShiromaru.setImageBitmap(frameViews[FRAME_COMMAND_SHIROMARU]);
			    fShiromaru.setTag(Integer.valueOf(FRAME_COMMAND_SHIROMARU));
			    fShiromaru.setOnClickListener(frameListener);
			
			    ImageView fKurokaku = (ImageView)findViewById(R.id.FrameImageKurokaku);
			    fKurokaku.setImageBitmap(frameViews[FRAME_COMMAND_KUROKAKU]);
			    fKurokaku.setTag(Integer.valueOf(FRAME_COMMAND_KUROKAKU));
			    fKurokaku.setOnClickListener(frameListener);

			    ImageView fKuromaru = (ImageView)findViewById(R.id.FrameImageKuromaru);
			    fKuromaru.setImageBitmap(frameViews[FRAME_COMMAND_KUROMARU]);
			    fKuromaru.setTag(Integer.valueOf(FRAME_COMMAND_KUROMARU));
			    fKuromaru.setOnClickListener(frameListener);
			
			    ImageView fShirokasumi = (ImageView)findViewById(R.id.FrameImageShirokasumi);
			    fShirokasumi.setImageBitmap(frameViews[FRAME_COMMAND_SHIROKASUMI]);
			    fShirokasumi.setTag(Integer.valueOf(FRAME_COMMAND_SHIROKASUMI));
			    fShirokasumi.setOnClickListener(frameListener);

			    ImageView fKurokasumi = (ImageView)findViewById(R.id.FrameImageKurokasumi);
			    fKurokasumi.setImageBitmap(frameViews[FRAME_COMMAND_KUROKASUMI]);
			    fKurokasumi.setTag(Integer.valueOf(FRAME_COMMAND_KUROKASUMI));
			    fKurokasumi.setOnClickListener(frameListener);

			    ImageView fKurocurve = (ImageView)findViewById(R.id.FrameImageKuroCurve);
			    fKurocurve.setImageBitmap(frameViews[FRAME_COMMAND_KUROCURVE]);
			    fKurocurve.setTag(Integer.valueOf(FRAME_COMMAND_KUROCURVE));
			    fKurocurve.setOnClickListener(frameListener);
			
			    ImageView fKage = (ImageView)findViewById(R.id.FrameImageKage);
			    fKage.setImageBitmap(frameViews[FRAME_COMMAND_KAGE]);
			    fKage.setTag(Integer.valueOf(FRAME_COMMAND_KAGE));
			    fKage.setOnClickListener(frameListener);

			    ImageView fEiga = (ImageView)findViewById(R.id.FrameImageEiga);
			    fEiga.setImageBitmap(frameViews[FRAME_COMMAND_EIGA]);
			    fEiga.setTag(Integer.valueOf(FRAME_COMMAND_EIGA));
			    fEiga.setOnClickListener(frameListener);

			    ImageView fAnalog = (ImageView)findViewById(R.id.FrameImageAnalog);
			    fAnalog.setImageBitmap(frameViews[FRAME_COMMAND_ANALOG]);
			    fAnalog.setTag(Integer.valueOf(FRAME_COMMAND_ANALOG));
			    fAnalog.setOnClickListener(frameListener);

			    // The main view starts with the unfiltered source, matching the Original filter
			    // and frame highlighted in onCreate.
			    ImageFilterActivity.this.setupPicture(originalBitmap);
			    
		    	ImageFilterActivity.this.deleteProgressDialog();
			}
		}
	}
	
	/**
	 * Renders the 480-pixel preview for the filter and frame selected when the task starts,
	 * reusing the per-filter PNG cache when present and writing it otherwise.
	 */
	private class PreviewImageFilterTask extends AsyncTask<Void, Void, Bitmap> {
		private boolean isExistCache;
		private int filterCommand;
		private int frameCommand;
				
		@Override
		protected void onPreExecute() {
			// Both commands are captured on the UI thread so the background work uses one
			// consistent pair even if the user clicks again meanwhile; the dialog appears only
			// when the filter must be computed.
			filterCommand = currentFilterCommand;
			frameCommand = currentFrameCommand;
			isExistCache = isExistCacheFilterImage(filterCommand);
			if (!isExistCache) {
				ImageFilterActivity.this.showProgressDialog(getString(R.string.processing));
			}
		}
		
		@Override
		protected Bitmap doInBackground(Void... param) {
			Bitmap ret = null;
			
			try {
				Bitmap tmp;
	    		// The cache holds filtered but unframed images, so any frame can reuse it; the
	    		// frame is drawn afresh on each run.
	    		if (isExistCache) {
					tmp = getFilterImage(filterCommand);
	    			
				} else {
					tmp = filter(originalBitmap, FILTER_COMMANDS[filterCommand], FilterType.PREVIEW);
					saveFilterImage(tmp, filterCommand);
				}
				// Framing draws through a Canvas, which needs a mutable bitmap; the true argument
				// makes the copy mutable and leaves the cached bitmap unframed.
				Bitmap copy = tmp.copy(Bitmap.Config.RGB_565, true);
				ret = frame(copy, frameCommand, FilterType.PREVIEW);
				
		    } catch (Exception e) {
			    MyLog.e("Twipple", "FilterError " + e.getLocalizedMessage());
		    } catch (OutOfMemoryError e) {
			    MyLog.e("Twipple", "FilterError " + e.getLocalizedMessage());
		    }

			return ret;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
            // The dialog is dismissed first, then stale results are dropped: with the thread pool
            // several previews can run at once, and only the run matching the current selection
            // may update the view. A stale run has still written its cache file.
            ImageFilterActivity.this.deleteProgressDialog();
            if (filterCommand != currentFilterCommand || frameCommand != currentFrameCommand) {
                return;
            }
            if (bmp == null) {
                Toast.makeText(getApplicationContext(), R.string.filter_filtering_error, Toast.LENGTH_LONG).show();
            } else {
            	setupPicture(bmp);
            }
		}
	}

	private class UploadImageFilterTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * Renders the 640-pixel output with the current filter and frame and hands it to
		 * saveUploadImage(); on failure a toast is shown and the screen stays open.
		 */
		@Override
		protected void onPreExecute() {
			ImageFilterActivity.this.showProgressDialog(getString(R.string.filter_create_image));
		}
		
		@Override
		protected Bitmap doInBackground(Void... param) {
			Bitmap ret = null;
			
			try {
				Bitmap tmp = filter(originalBitmap, FILTER_COMMANDS[currentFilterCommand], FilterType.MAIN);
		        // filter() returns RGB_565; the mutable ARGB_8888 copy means the frame is drawn
		        // and the result saved at 32 bits per pixel.
		        Bitmap copy = tmp.copy(Bitmap.Config.ARGB_8888, true);
			    ret = frame(copy, currentFrameCommand, FilterType.MAIN);
		    } catch (Exception e) {
			    MyLog.e("Twipple", "FilterError " + e.getLocalizedMessage());
		    } catch (OutOfMemoryError e) {
			    MyLog.e("Twipple", "FilterError " + e.getLocalizedMessage());
		    }

			return ret;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
            ImageFilterActivity.this.deleteProgressDialog();
            if (bmp == null) {
                Toast.makeText(getApplicationContext(), R.string.filter_filtering_error, Toast.LENGTH_LONG).show();
            } else {
            	ImageFilterActivity.this.saveUploadImage(bmp);
            }
		}
	}


	/**
	 * Resizes bmp for type, then applies command's triples in order. Each step blends a drawing
	 * layer over the current base: the per-channel result comes from a 256×256 table or the Color
	 * formula and is then mixed with the base by opacity. The first step's base is the resized
	 * source; later steps take the previous step's output. The result is opaque RGB_565.
	 */
	private Bitmap filter(Bitmap bmp, int[] command, FilterType type) {
		MyLog.d("Twipple", "filter start");
		Bitmap thumb = resize(getApplicationContext(), bmp, type);
    	
    	int[] mBitmapArray = new int[thumb.getWidth()*thumb.getHeight()];
    	initBitmapArray(mBitmapArray, thumb);
    	
	    int width = thumb.getWidth();
	    int height = thumb.getHeight();
	    
		// With no steps, baseArray aliases the source pixels, the loop is skipped and those pixels
		// are returned as they are; otherwise a separate output buffer keeps the source intact for
		// later -1 layers.
		int[] baseArray = (command.length == 0)? mBitmapArray : new int[width * height];
		// 最初の合成は元画像を下地にし、以降は前の結果を下地にする
		int[] baseReference = mBitmapArray;
		
	    // Command arrays must have a length that is a multiple of three: patch ID, blend mode,
	    // opacity.
	    for (int i = 0; i < command.length; i += 3) {
			int[] drawing;
			int dheight, dwidth;
			int patchID = command[i];
	    	
			// -1 draws the resized source as it was before any step, at the output's own size;
			// other IDs index mPatchArrays.
			if (patchID == -1) {
				drawing = mBitmapArray;
				dheight = thumb.getHeight();
				dwidth = thumb.getWidth();
			} else {
				drawing = mPatchArrays[patchID];
				dheight = mPatchHeight;
				dwidth = mPatchWidth;
			}	
	    	
			String[] tableFileNames = { "", "trans_table_1.dat", "trans_table_2.dat", "trans_table_3.dat", "trans_table_4.dat", "trans_table_5.dat", "trans_table_6.dat", "trans_table_7.dat"};
			byte[] table = null;

			int blendMode = command[i+1];
			boolean colorBlendMode = (blendMode == BLEND_MODE_kCGBlendModeColor);
			
	    	// Modes 1 to 7 load the table file at the same index, read again from assets for each
	    	// step; the Color mode takes no table.
	    	if (!colorBlendMode && (blendMode < tableFileNames.length)) {
				AssetManager assetManager = this.getAssets();
	    		// Entry [base * 256 + drawing] holds the blended channel value for that pair of
	    		// 0..255 inputs.
	    		table = new byte[256 * 256];
	    		try {
					InputStream is = assetManager.open(tableFileNames[blendMode]);
					new java.io.DataInputStream(is).readFully(table);
					is.close();
				} catch (IOException e) {
				}
	    	}
	    	
			int pos = 0;
			// Nearest-neighbour stretch of the drawing onto the output grid by pixel centres: a
			// 100-row patch over a 50-row image gives yratio 2, so y = 0 reads row 1 and y = 49
			// reads row 99. For -1 both ratios are 1 and fy equals y.
			float yratio = (float)dheight / (float)height;
			float xratio = (float)dwidth / (float)width;
			for (int y = 0; y < height; y++) {
				int fy = (int)((y+0.5f)*yratio);
				for (int x = 0; x < width; x++) {
					int fx = (int)((x+0.5f)*xratio);
					// Alpha is masked off; only RGB takes part, and each output pixel gets alpha
					// 255.
					int dcolor = (drawing[fy*dwidth+fx]&0xffffff);
				    int dr = dcolor >> 16;
				    int dg = (dcolor >> 8) & 0xff;
				    int db = dcolor & 0xff;

					int bcolor = (baseReference[pos] & 0xffffff);
				    int br = bcolor >> 16;
				    int bg = (bcolor >> 8) & 0xff;
				    int bb = bcolor & 0xff;
				    
				    int cr, cg, cb;
				    // Color mode keeps the drawing's channel offsets from its own luminance and
				    // shifts them to the base's: base luminance 100 and a drawing pixel (150, 120,
				    // 90) with luminance 126 give (124, 94, 64). Results are clamped to 0..255.
				    if (colorBlendMode) {
				        int l0 = luminance(br, bg, bb);
				        int l = luminance(dr, dg, db);
				        cr = dr - l + l0;
				        cg = dg - l + l0;
				        cb = db - l + l0;
				        
				        if (cr < 0) { cr = 0; } else if (255 < cr) { cr = 255; }
				        if (cg < 0) { cg = 0; } else if (255 < cg) { cg = 255; }
				        if (cb < 0) { cb = 0; } else if (255 < cb) { cb = 255; }
				    } else {
				    	// Java bytes are signed, so table values 128..255 read back negative;
				    	// adding 256 restores them.
				    	cr = table[br*256 + dr];
				    	if (cr < 0) { cr += 256; }

				    	cg = table[bg*256 + dg];
				    	if (cg < 0) { cg += 256; }

				    	cb = table[bb*256 + db];
				    	if (cb < 0) { cb += 256; }
				    }
				    
			    	// Opacity is out of 256 and the base keeps 256 minus it. With opacity 128
			    	// (256/2), base 200 and blended 100 give (200*128 + 100*128 + 128) >> 8 = 150;
			    	// the + 128 rounds to the nearest value.
			    	int dopacity = command[i+2];
			    	int bopacity = 256 - dopacity;
			    	
				    int newr = (br * bopacity + cr * dopacity + 128) >> 8;
				    int newg = (bg * bopacity + cg * dopacity + 128) >> 8;
				    int newb = (bb * bopacity + cb * dopacity + 128) >> 8;
				    
					baseArray[pos] = ((255 << 24) | (newr << 16) | (newg << 8) | newb);				    	
					
					pos++;
			    }
				if (y > 0 && y%100==0) {
			    	MyLog.d("Twipple", y + " lines done");
				}
			}
			// From the second step on, reads and writes share baseArray; this works in place
			// because each pixel is read before it is written and not read again within that step.
			baseReference = baseArray;
    	}

	    return Bitmap.createBitmap(baseArray, width, height, Bitmap.Config.RGB_565);    	
    }

	/**
	 * Resizes bmp for type and, unless id is -1, stretches the frame drawable over the whole
	 * resized bitmap. The set comes from the sign of height minus width: 800 wide by 1200 high
	 * gives 1 + 1 = 2 (high), square gives 1, wider than high gives 0 (wide). The frame is drawn
	 * on the bitmap resize() returned.
	 */
	private Bitmap frame(Bitmap bmp, int id, FilterType type) {
		Bitmap thumb = resize(getApplicationContext(), bmp, type);
		
		if (id != FRAME_COMMAND_ORIGINAL) {
	        int index = (int) Math.signum(thumb.getHeight() - thumb.getWidth()) + 1;
	        Drawable drawable = mFramePictureArrays[index].getDrawable(id);
	        Bitmap fBmp = null;
	        // A drawable that is not a BitmapDrawable leaves the image without a frame.
	        if (drawable instanceof BitmapDrawable) {
	            fBmp = ((BitmapDrawable)drawable).getBitmap();
	        }

	        if (fBmp != null) {
	        	Rect bounds = new Rect(0, 0, thumb.getWidth(), thumb.getHeight());
	            Canvas canvas = new Canvas(thumb);
	            canvas.drawBitmap(fBmp, null, bounds, null);
	        }
		}
		
		return thumb;
    }
	
	/**
	 * Copies all pixels row by row into array, which must hold at least width times height ints.
	 */
	private void initBitmapArray(int[] array, Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		bitmap.getPixels(array, 0, width, 0, 0, width, height);	
    }
	
    /**
     * Weights 77, 150 and 29 sum to 256, so grey (100, 100, 100) yields (25600 + 128) >> 8 = 100.
     */
    private int luminance(int r, int g, int b) {
        return (r * 77 + g * 150 + b * 29 + 128) >> 8;
    }
    
	/**
	 * Reuses one dialog and only replaces its message; setCancelable(false) keeps the back key
	 * from closing it while a task runs.
	 */
	private void showProgressDialog(String msg) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	
	/**
	 * Dismisses only a showing dialog, so tasks that never showed one, such as a preview read from
	 * cache, can still call it.
	 */
	private void deleteProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

    /**
     * Inserts bmp into the media store under a timestamped title built from the
     * photo_file_name_format string. insertImage returns null on failure; on success the new
     * content URI goes back to the caller with RESULT_OK and the activity closes, otherwise a
     * toast is shown and the screen stays.
     */
    private void saveUploadImage(Bitmap bmp) {	    	
		MyLog.d("Twipple", "saveUploadImage bmpSize:" + bmp.getWidth() + ", " + bmp.getHeight());
    	
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateStr = sdf.format(new Date());
		String fileName = String.format(getResources().getString(R.string.photo_file_name_format), dateStr , "jpg");
		
		String ret = MediaStore.Images.Media.insertImage(getContentResolver(), bmp, fileName, null);
		
		if(ret != null){
		    Toast.makeText(getApplicationContext(), R.string.profile_image_save_saccess, Toast.LENGTH_LONG).show();
			Intent intent = new Intent();
		    intent.setData(Uri.parse(ret));
	        setResult(RESULT_OK, intent);
		    finish();
		} else {
		    Toast.makeText(getApplicationContext(), R.string.profile_image_save_failure, Toast.LENGTH_LONG).show();
		}
    }

	
    /**
     * Writes the filtered preview to filter<command>.png in the cache dir once per command; an
     * existing file is kept. PNG is lossless, so a preview read back matches the one computed.
     */
    private void saveFilterImage(Bitmap bmp, int command) {
    	String path = this.getCacheDir() + "/filter" + command + ".png";
		File filterFile = new File(path);
		if (!filterFile.exists()) {
			FileOutputStream fos = null;
			ByteArrayOutputStream saveStream = null;

			try {
				fos = new FileOutputStream(path);
				saveStream = new ByteArrayOutputStream();

				// 圧縮フォーマットと画質を指定して、saveStreamに圧縮データを出力
				bmp.compress(Bitmap.CompressFormat.PNG, 100, saveStream);

				fos.write(saveStream.toByteArray());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					fos.close();
					saveStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }

    /**
     * Returns null when the file is absent or cannot be decoded; the frame listener relies on that
     * to decide whether a preview must be computed again.
     */
    private Bitmap getFilterImage(int command) {
    	String path = this.getCacheDir() + "/filter" + command + ".png";
        return BitmapFactory.decodeFile(path);
    }
    
    /**
     * Checked in PreviewImageFilterTask.onPreExecute to choose between reading the cache and
     * filtering.
     */
    private boolean isExistCacheFilterImage(int command) {
		String path = this.getCacheDir() + "/filter" + command + ".png";
		return new File(path).exists();
    }
    
    /**
     * Deletes each cache file whose name starts with "filter", which covers every file
     * saveFilterImage() writes.
     */
    private void deleteFilterImage() {
 		File file = this.getCacheDir();
 		File[] files = file.listFiles();
 		for (File f : files) {
 			if (f.getName().startsWith("filter")) {
 				f.delete();
 			}
 		}
	}
    
    /**
     * Clears the background of the before entry and sets the after entry to opaque dark grey
     * 0xFF444444; both commands must be keys of filterThumbViewMap.
     */
    private void selectFilter(int before, int after) {
		LinearLayout beforeView = (LinearLayout) findViewById(filterThumbViewMap.get(before));
		LinearLayout afterView = (LinearLayout) findViewById(filterThumbViewMap.get(after));
		
		int transparent = 0;
		int select = 0xFF444444;
		beforeView.setBackgroundColor(transparent);
		afterView.setBackgroundColor(select);
	}
    
    /**
     * Same highlight move for the frame strip; both commands, including -1, must be keys of
     * frameThumbViewMap.
     */
    private void selectFrame(int before, int after) {
		ImageView beforeView = (ImageView) findViewById(frameThumbViewMap.get(before));
		ImageView afterView = (ImageView) findViewById(frameThumbViewMap.get(after));
		
		int transparent = 0;
		int select = 0xFF444444;
		beforeView.setBackgroundColor(transparent);
		afterView.setBackgroundColor(select);
    }
}
