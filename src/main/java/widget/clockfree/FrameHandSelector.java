/*
 * An Android activity for previewing and choosing a clock frame, digit set or hand set for a
 * home-screen widget, drawn over a photo that the user can pan and zoom. onCreate reads the
 * current choices from the launching intent's extras, turns them into drawable IDs with
 * setFrameHandResourceID, and loads the photo with reloadClockBitmap. It then lays out two rows of
 * buttons below a custom GraphicsView. The button handlers and the scroll listener change the
 * shared selection, zoom and offset fields and invalidate the view, whose onDraw rebuilds the
 * photo, frame, digits and hands from those fields. The OK button packs every field into a result
 * intent for ClockSetting. The static resource-ID and photo-size fields are read by the static
 * view class, so both loaders must run before the first draw.
 */
package widget.clockfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class FrameHandSelector extends Activity{
	/**
	 * Static so the static GraphicsView can read the current drawable IDs without an outer
	 * instance. Only setFrameHandResourceID writes these four fields.
	 */
	private static int currentFrameRID   = 0;
	private static int currentDigitRID   = 0;
	private static int currentHandHourRID = 0;
	private static int currentHandMinuteRID = 0;
	/**
	 * Pixel size of the loaded photo before zoom, written by reloadClockBitmap. onDraw overwrites
	 * it after stretching a photo that is shorter than the frame.
	 */
	private static int clockBitmapOriWidth, clockBitmapOriHeight;
	private int selectingType;
	private int mAppWidgetId;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int btnHeight = 0;
	private int btnWidth = 0;
	/**
	 * One-based positions in ClockSetting's frame, digit and hand arrays. setFrameHandResourceID
	 * subtracts one before indexing.
	 */
	private int currFrameNum = 0, currDigitNum = 0, currHandNum = 0;
	private int currShapeNum = 0;
	/**
	 * The X and Y offsets are subtracted from the centred draw position, so positive values move
	 * the photo left or up. The zoom is in tenths: 10 means a scale of 1.0.
	 */
	private int currPhotoX = 0, currPhotoY = 0, currPhotoZoom = 0;
	/**
	 * The zoom stays between 4 and 14 in steps of 1, which is a scale of 0.4 to 1.4 in tenths.
	 */
	private static int maxPhotoZoom = 14,
					   minPhotoZoom = 4,
					   photoZoomStep = 1;
	/**
	 * During a drag, the photo must still overlap the view by at least a quarter of its width or
	 * height (screen size divided by this factor).
	 */
	private static int photoMoveBoundaryFactor = 4;
	/**
	 * Drawn size of the photo, the original size times mScaleFactor. Zooming and onScroll's edge
	 * limits both use it.
	 */
	private int scaledWidth, scaledHeight;
	private float mScaleFactor = 1.0f;
	private int maxItemNum=0;
	private GestureDetector detector;
	private myGestureListener gListener;
	private AdView adView;
	private GraphicsView gView;
	private Button btnPrevious, btnOK, btnNext, btnMode, btnReload,
				   btnZoomOut, btnZoomIn, btnShape;
	private Bitmap clockBitmap;
	private Handler handler;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras, because the bundle is used without a check. Keys
        // read without a default give 0 when absent.
        Bundle bunde = this.getIntent().getExtras(); 
        
        selectingType = bunde.getInt(ClockSetting.SELECTION_TYPE);
        maxItemNum = bunde.getInt(ClockSetting.MAX_ITEM_NUM, 0);
        mAppWidgetId = bunde.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        
        // The defaults are 1 because the positions are one-based. A 0 here would make
        // setFrameHandResourceID index -1.
        currFrameNum = bunde.getInt(ClockSetting.CURR_FRAME_NUM, 1);
        currDigitNum = bunde.getInt(ClockSetting.CURR_DIGIT_NUM, 1);
        currHandNum = bunde.getInt(ClockSetting.CURR_HAND_NUM, 1);
        currShapeNum = bunde.getInt(ClockSetting.CURR_SHAPE_NUM, 1);
        currPhotoX = bunde.getInt(ClockSetting.CURR_PHOTO_X, 0);
    	currPhotoY = bunde.getInt(ClockSetting.CURR_PHOTO_Y, 0);
    	currPhotoZoom = bunde.getInt(ClockSetting.CURR_PHOTO_ZOOM, ClockSetting.defaultPhotoZoom);
        
        // Must run before the view is first drawn, because onDraw decodes the static IDs it sets.
        setFrameHandResourceID();
        
        gListener = new myGestureListener();
        detector = new GestureDetector(this,gListener);

	    // Runs after the extras are read, because the file chosen depends on currShapeNum and
	    // mAppWidgetId. Example: zoom 12 gives a scale of 1.2, so a 400x300 photo is drawn at
	    // 480x360.
	    reloadClockBitmap();
	    mScaleFactor = currPhotoZoom / 10.0f;
	    scaledWidth = (int)(clockBitmapOriWidth * mScaleFactor);
	    scaledHeight = (int) (clockBitmapOriHeight * mScaleFactor);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature only takes effect before setContentView, so this call stays above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        // Each button is a quarter of the screen wide, so four buttons fill a row. Its height is
        // the screen height divided by ClockSetting's factor.
        btnHeight = screenHeight/ClockSetting.BUTTON_HEIGHT_FACTOR;
        btnWidth = screenWidth/4;
        screenHeight -= btnHeight*2; // Two rows of buttons are added.
        
        setContentView(R.layout.frame_hand_selector);
        
        // Load the banner ad.
        adView = (AdView)this.findViewById(R.id.adViewSelector);
        // The request marks the emulator as a test device.
        AdRequest request = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        adView.loadAd(request);
        
        handler = new Handler();
        
        // The preview view is sized to the area above the two button rows and added over the
        // inflated layout.
        gView = new GraphicsView(this);
        gView.setBackgroundColor(Color.BLACK);
        gView.setId(R.id.frame_hand_image);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        this.addContentView(gView, lp);
        
        btnReload = (Button)findViewById(R.id.photo_reload);
        btnZoomOut = (Button)findViewById(R.id.zoom_out);
        btnZoomIn = (Button)findViewById(R.id.zoom_in);
        btnShape = (Button)findViewById(R.id.shape_switch);
        btnPrevious = (Button)findViewById(R.id.frame_hand_previous);
        btnOK = (Button)findViewById(R.id.frame_hand_set);
        btnNext = (Button)findViewById(R.id.frame_hand_next);
        btnMode = (Button)findViewById(R.id.frame_hand_mode);
        
        // The first button row starts where the preview ends. From left to right it holds reload,
        // zoom out, zoom in and shape.
        RelativeLayout.LayoutParams lpReloadBtn = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        lpReloadBtn.topMargin = screenHeight;
        
        btnReload.setLayoutParams(lpReloadBtn);
        btnReload.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Reload re-reads the photo, returns to the default zoom and clears both offsets,
        		// which puts the photo back in the centre.
        		reloadClockBitmap();
        		scaledWidth = clockBitmapOriWidth;
        		scaledHeight = clockBitmapOriHeight;
        		currPhotoZoom = ClockSetting.defaultPhotoZoom;
        		mScaleFactor = currPhotoZoom / 10.0f;
        		currPhotoX = 0;
        		currPhotoY = 0;
        		gView.invalidate();
			}
        });
        
        RelativeLayout.LayoutParams lpZoomOutBtn = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        lpZoomOutBtn.topMargin = screenHeight;
        lpZoomOutBtn.leftMargin = btnWidth;
        
        btnZoomOut.setLayoutParams(lpZoomOutBtn);
        btnZoomOut.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Zooming out is ignored at the minimum. The view is still invalidated, so onDraw
        		// refreshes the button states.
        		if(currPhotoZoom > minPhotoZoom) {
        			int lastScaledWidth = scaledWidth;
        			int lastScaledHeight = scaledHeight;
        			currPhotoZoom -= photoZoomStep;
        			mScaleFactor = currPhotoZoom / 10.0f;
        			scaledWidth = (int) (clockBitmapOriWidth * mScaleFactor);
        			scaledHeight = (int) (clockBitmapOriHeight * mScaleFactor);
        			// Moves the offset by half the size change so the photo's centre stays put.
        			// Example: a width going from 480 to 440 adds -20 to currPhotoX. onDraw's x
        			// then grows by 20 while the photo narrows by 40.
        			currPhotoX += (scaledWidth - lastScaledWidth)/2;
        			currPhotoY += (scaledHeight - lastScaledHeight)/2;
        		}
        		gView.invalidate();
			}
        });
        
        RelativeLayout.LayoutParams lpZoomInBtn = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        lpZoomInBtn.topMargin = screenHeight;
        lpZoomInBtn.leftMargin = btnWidth * 2;
        
        btnZoomIn.setLayoutParams(lpZoomInBtn);
        btnZoomIn.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Mirror of zoom out: nothing changes at the maximum, and the same half-difference
        		// keeps the centre fixed as the photo widens.
        		if(currPhotoZoom < maxPhotoZoom) {
        			int lastScaledWidth = scaledWidth;
        			int lastScaledHeight = scaledHeight;
        			currPhotoZoom += photoZoomStep;
        			mScaleFactor = currPhotoZoom / 10.0f;
        			scaledWidth = (int) (clockBitmapOriWidth * mScaleFactor);
        			scaledHeight = (int) (clockBitmapOriHeight * mScaleFactor);
        			currPhotoX += (scaledWidth - lastScaledWidth)/2;
        			currPhotoY += (scaledHeight - lastScaledHeight)/2;
        		}
        		gView.invalidate();
			}
        });
        
        RelativeLayout.LayoutParams lpShapeBtn = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        lpShapeBtn.topMargin = screenHeight;
        lpShapeBtn.leftMargin = screenWidth-btnWidth;
        
        btnShape.setLayoutParams(lpShapeBtn);
        btnShape.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Toggles between the round and square shape. Any value other than ROUND_SHAPE
        		// switches to round.
        		if(currShapeNum == ClockSetting.ROUND_SHAPE)
        			currShapeNum = ClockSetting.SQUARE_SHAPE;
        		else
        			currShapeNum = ClockSetting.ROUND_SHAPE;
        		// Switching shape loads the other shape's image file through the same fallback
        		// chain; that image may have another size, so the zoom applies to it afresh.
        		reloadClockBitmap();
        		scaledWidth = (int) (clockBitmapOriWidth * mScaleFactor);
        		scaledHeight = (int) (clockBitmapOriHeight * mScaleFactor);
        		gView.invalidate();
			}
        });
        
        // The shape button stays enabled only if a round image exists for this widget, or a shared
        // round image exists. If neither file exists, the button is disabled.
        String fileSrc = Environment.getExternalStorageDirectory().toString() + File.separator 
	    + ClockSetting.imageFolderName + File.separator 
	    + mAppWidgetId + ClockSetting.roundFilenameExt + ClockSetting.imageFileExt;
        File filePicture = new File(fileSrc); 
        if(filePicture != null) {
        	if(!filePicture.exists()) {
        		fileSrc = Environment.getExternalStorageDirectory().toString() + File.separator 
	    			+ ClockSetting.imageFolderName + File.separator 
	    			+ ClockSetting.roundFilename + ClockSetting.imageFileExt;
        		filePicture = new File(fileSrc);
        		if(filePicture != null) {
        			if(!filePicture.exists())
        				btnShape.setEnabled(false);
        		} else
        			btnShape.setEnabled(false);
        	}
        } else
        	btnShape.setEnabled(false);
        
        // The second row holds OK, previous, next and mode, from left to right.
        RelativeLayout.LayoutParams lpOKBtn = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        lpOKBtn.topMargin = screenHeight + btnHeight;
        btnOK.setLayoutParams(lpOKBtn);
        // Returns every current choice, the photo offset and the zoom under the same keys onCreate
        // read, with RESULT_OK, and then closes.
        btnOK.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FrameHandSelector.this, ClockSetting.class);
				Bundle bundle = new Bundle();
				bundle.putInt(ClockSetting.SELECTION_TYPE, selectingType);
				bundle.putInt(ClockSetting.CURR_FRAME_NUM, currFrameNum);
				bundle.putInt(ClockSetting.CURR_DIGIT_NUM, currDigitNum);
				bundle.putInt(ClockSetting.CURR_HAND_NUM, currHandNum);
				bundle.putInt(ClockSetting.CURR_SHAPE_NUM, currShapeNum);
				bundle.putInt(ClockSetting.CURR_PHOTO_X, currPhotoX);
				bundle.putInt(ClockSetting.CURR_PHOTO_Y, currPhotoY);
				bundle.putInt(ClockSetting.CURR_PHOTO_ZOOM, currPhotoZoom);
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
        });
        
        RelativeLayout.LayoutParams lpPreviousBtn = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        lpPreviousBtn.topMargin = screenHeight + btnHeight;
        lpPreviousBtn.leftMargin = btnWidth; 
        btnPrevious.setLayoutParams(lpPreviousBtn);
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Stepping back from the first item wraps to the last, whose position equals the
            	// array length.
            	if(selectingType == ClockSetting.ENUM_FRAME_SELECTION) {
            		if(currFrameNum == 1)
            			currFrameNum = ClockSetting.clockFrames.length;
            		else
            			currFrameNum--;
            	} else if(selectingType == ClockSetting.ENUM_DIGIT_SELECTION) {
            		if(currDigitNum == 1)
            			currDigitNum = ClockSetting.clockDigits.length;
            		else
            			currDigitNum--;
            	} else {
            		if(currHandNum == 1)
            			currHandNum = ClockSetting.clockHands.length;
            		else
            			currHandNum--;
            	}
            	
            	// The drawable IDs are refreshed before invalidating, because onDraw reads them
            	// rather than the positions.
            	setFrameHandResourceID();
            	gView.invalidate();
            }
        });
        
        RelativeLayout.LayoutParams lpNextBtn = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        lpNextBtn.topMargin = screenHeight + btnHeight;
        lpNextBtn.leftMargin = btnWidth + btnWidth;
        btnNext.setLayoutParams(lpNextBtn);
        btnNext.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Stepping forward from the last item wraps to position 1.
        		if(selectingType == ClockSetting.ENUM_FRAME_SELECTION) {
            		if(currFrameNum == ClockSetting.clockFrames.length)
            			currFrameNum = 1;
            		else
            			currFrameNum++;
            	} else if(selectingType == ClockSetting.ENUM_DIGIT_SELECTION) {
            		if(currDigitNum == ClockSetting.clockDigits.length)
            			currDigitNum = 1;
            		else
            			currDigitNum++;
            	} else {
            		if(currHandNum == ClockSetting.clockHands.length)
            			currHandNum = 1;
            		else
            			currHandNum++;
            	}
        		
        		setFrameHandResourceID();
        		gView.invalidate();
            }
        });
        
        RelativeLayout.LayoutParams lpModeBtn = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        lpModeBtn.topMargin = screenHeight + btnHeight;
        lpModeBtn.leftMargin = btnWidth*3;
        btnMode.setLayoutParams(lpModeBtn);
        btnMode.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Mode cycles frame, then digit, then hand, then back to frame. maxItemNum is
        		// switched to match so the counter text shows the new total, and the stored
        		// positions are kept.
        		if(selectingType == ClockSetting.ENUM_FRAME_SELECTION) {
            		selectingType = ClockSetting.ENUM_DIGIT_SELECTION;
            		maxItemNum = ClockSetting.maxDigitNum;
            	} else if(selectingType == ClockSetting.ENUM_DIGIT_SELECTION) {
            		selectingType = ClockSetting.ENUM_HAND_SELECTION;
            		maxItemNum = ClockSetting.maxHandNum;
            	} else {
            		selectingType = ClockSetting.ENUM_FRAME_SELECTION;
            		maxItemNum = ClockSetting.maxFrameNum;
            	}
        		
        		setFrameHandResourceID();
        		gView.invalidate();
            }
        });
    }
    
    @Override
	public void onPause(){
		// The ad is paused before the activity pauses and resumed in onResume.
		adView.pause();
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		adView.destroy();
      	super.onDestroy();
	}
	
	/**
	 * Shows a two-button notice: "buy" opens a store page through ACTION_VIEW, and "OK" only
	 * closes the dialog. With finishSetting set, either choice also finishes the activity.
	 */
	public void displayRestrictionDialog(final boolean finishSetting) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setPositiveButton(R.string.buy_str,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface d, int which) {

						d.dismiss();
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=widget.clock"));
						startActivity(intent);
						if(finishSetting)
							finish();
					}
				});
		
		builder.setNegativeButton(R.string.ok_str,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface d, int which) {
						d.dismiss();
						if(finishSetting)
							finish();
					}
				});
		
		builder.setMessage(getResources().getString(R.string.restriction_message_str_2));
		builder.setTitle(getResources().getString(R.string.restriction_str));
		AlertDialog restrictionDialog = builder.create();
		
		restrictionDialog.show();
		
	}
	
	private void setFrameHandResourceID() {
		// Positions are one-based, hence the -1. A position of 0 or above the array length throws
		// ArrayIndexOutOfBoundsException. Each hand entry is a pair: index 0 is the hour hand,
		// index 1 the minute hand.
		currentFrameRID = ClockSetting.clockFrames[currFrameNum - 1];
		currentDigitRID = ClockSetting.clockDigits[currDigitNum - 1];
		currentHandHourRID = ClockSetting.clockHands[currHandNum - 1][0];
		currentHandMinuteRID = ClockSetting.clockHands[currHandNum - 1][1];
	}
	
	/**
	 * Looks for the photo in this order and uses the first file found: the shared image for the
	 * current shape, this widget's image for that shape, this widget's plain image, and finally
	 * the bundled default drawable.
	 */
	private void reloadClockBitmap(){
		String workingFilename;
		
		
    	if(currShapeNum == ClockSetting.ROUND_SHAPE)
    		workingFilename = ClockSetting.roundFilename;
    	else 
    		workingFilename = ClockSetting.squareFilename;
	    
	    String fileSrc = Environment.getExternalStorageDirectory().toString() + File.separator 
			  + ClockSetting.imageFolderName + File.separator + workingFilename + ClockSetting.imageFileExt;
	    
	    BitmapFactory.Options options= new BitmapFactory.Options();
      	// Bounds-only decoding is off, so the full pixels are loaded rather than just the size.
      	options.inJustDecodeBounds = false; 
      	
      	File filePicture = new File(fileSrc);
      	/* Get the shared image */
	    if(filePicture.exists()) {
	      	clockBitmap = BitmapFactory.decodeFile(fileSrc, options);
	    } else { /* the round/square image cannot be found */
	    	
	    	if(currShapeNum == ClockSetting.ROUND_SHAPE)
	    		workingFilename = mAppWidgetId + ClockSetting.roundFilenameExt;
	    	else 
	    		workingFilename = mAppWidgetId + ClockSetting.squareFilenameExt;
	    		
	    	fileSrc = Environment.getExternalStorageDirectory().toString() + File.separator 
		   + ClockSetting.imageFolderName + File.separator + workingFilename + ClockSetting.imageFileExt;
	    		  
	    		filePicture = new File(fileSrc);
	        	/* Get the round/square image of this widget */
	    		if(filePicture.exists()) {
	    			clockBitmap = BitmapFactory.decodeFile(fileSrc, options);
	    		} else { /* the widget's round/square image cannot be found */
	    			fileSrc = Environment.getExternalStorageDirectory().toString() + File.separator 
	    			   + ClockSetting.imageFolderName + File.separator + 
	    			  mAppWidgetId + ClockSetting.imageFileExt;
	    			
	    			filePicture = new File(fileSrc);
	    			if(filePicture.exists())
	    				clockBitmap = BitmapFactory.decodeFile(fileSrc, options);
	    			else // If no image wanted is found, then use the default image.
	    				clockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_image);
	    		}
	    	} 
		   
	    // decodeFile returns null when a file exists but cannot be decoded. In that case a toast
	    // is shown and the bundled default is used instead.
	    if(clockBitmap == null) {/* the photo maybe is damaged */
	    	
	    	Toast.makeText(this, 
	    				"Sorry, the image is crashed.", 
	    				Toast.LENGTH_SHORT).show();
	    	clockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_image);
	    	if(clockBitmap == null)
	    		finish();
	   	}
	    // The recorded size drives centring in onDraw, the zoom arithmetic and onScroll.
	    clockBitmapOriWidth = clockBitmap.getWidth();
	    clockBitmapOriHeight = clockBitmap.getHeight();
	}
	
    @Override
    protected void onResume(){
    	super.onResume();
    	// Sets the fullscreen flag again one second after resuming, on top of the flag set in
    	// onCreate.
    	handler.postDelayed(new Runnable() {
            public void run() {
                getWindow().setFlags(
                		WindowManager.LayoutParams.FLAG_FULLSCREEN,
                		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
            }
        }, 1000);
    	
    	adView.resume();
    }
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches go to the gesture detector so onScroll can move the photo. Every listener
		// callback returns false, so the result falls through to the superclass handler.
		return detector.onTouchEvent(event)?detector.onTouchEvent(event):super.onTouchEvent(event);
	}
    
    /**
     * Reaches the activity by casting getContext(), so it must be created with a FrameHandSelector
     * as its context.
     */
    private static class GraphicsView extends View {
    	  public GraphicsView(Context context) {
    	    super(context);
    	  }
    	  @Override
    	  protected void onDraw(Canvas canvas) {
    		  super.onDraw(canvas);
    		  FrameHandSelector context = (FrameHandSelector)getContext();
    		  
    		  Paint paint = new Paint();
    	      paint.setAntiAlias(true);
    	      paint.setColor(Color.WHITE);
    	      paint.setTextSize(context.btnHeight/2);
    	      
    	      // The frame is decoded again on every draw, from the static ID.
    	      Bitmap frameBmp = BitmapFactory.decodeResource(this.getResources(), FrameHandSelector.currentFrameRID);
    	      
    	      // A photo shorter than the frame is stretched on each axis to exactly the frame's
    	      // size, and it replaces clockBitmap, so the stretch lasts. Example: a 200x150 photo
    	      // and a 300x300 frame give scales of 1.5 and 2.0 and a 300x300 result. The stored
    	      // sizes and scaled sizes are then recomputed.
    	      if(context.clockBitmap.getHeight() < frameBmp.getHeight()) {
    	    	  int width = context.clockBitmap.getWidth();
	    		  int height = context.clockBitmap.getHeight();
	    		  float scaleWidth = ((float) frameBmp.getWidth()) / width;
	    		  float scaleHeight = ((float) frameBmp.getHeight()) / height;
	    		  
	    		  // creates a matrix for the manipulation
	    		  Matrix matrix = new Matrix();
	    		  
	    		  // resizes image
	    		  matrix.postScale(scaleWidth, scaleHeight);
	    		  
	    		  context.clockBitmap = Bitmap.createBitmap(context.clockBitmap, 0, 0, width, 
	    				  height, matrix, false);
	    		  
	    		  clockBitmapOriWidth = context.clockBitmap.getWidth();
		    	  clockBitmapOriHeight = context.clockBitmap.getHeight();
		    	  context.scaledWidth = (int) (FrameHandSelector.clockBitmapOriWidth * context.mScaleFactor);
		    	  context.scaledHeight = (int) (FrameHandSelector.clockBitmapOriHeight * context.mScaleFactor);
    	      }
    	      
      		  
      		  // The photo is scaled to the zoomed size. Its position is the centred position of
      		  // the unscaled photo minus the offset. Example: a 720-wide view, a 400-wide photo
      		  // and a zero offset give x = 160.
      		  canvas.drawBitmap(Bitmap.createBitmap(
      				  Bitmap.createScaledBitmap(context.clockBitmap, context.scaledWidth, context.scaledHeight, false)
      				  ,0 
      				  ,0 
      				  ,context.scaledWidth
      				  ,context.scaledHeight), 
      				  (context.screenWidth - FrameHandSelector.clockBitmapOriWidth)/2 - context.currPhotoX,
      				  (context.screenHeight - FrameHandSelector.clockBitmapOriHeight)/2 - context.currPhotoY,null);
      		  
      		  // Draw clock frame in the middle of the view
	    	  int shiftX = (context.screenWidth - frameBmp.getWidth())/2;
	    	  int shiftY = (context.screenHeight - frameBmp.getHeight())/2;
	      
	    	  // The frame, digits and both hands are each centred on the view from their own
	    	  // bitmap size, so they line up as long as the drawables share a centre.
	    	  canvas.drawBitmap(frameBmp, shiftX, shiftY, null);
	    	  
		    	      
	         // Draw clock digits in the middle of the view
	    	  Bitmap digitBmp = BitmapFactory.decodeResource(this.getResources(), FrameHandSelector.currentDigitRID);
	    	  shiftX = (context.screenWidth - digitBmp.getWidth())/2;
	    	  shiftY = (context.screenHeight - digitBmp.getHeight())/2;
		    	     
	    	  canvas.drawBitmap(digitBmp, shiftX, shiftY, null);
		    	  
	    	  /* draw hour hand */
	    	  Bitmap handHourBmp = BitmapFactory.decodeResource(this.getResources(), FrameHandSelector.currentHandHourRID);
	    	  shiftX = (context.screenWidth - handHourBmp.getWidth())/2;
	    	  shiftY = (context.screenHeight - handHourBmp.getHeight())/2;
	    	   
	    	  // The hour hand is rotated 180 degrees and the minute hand is drawn as is. A
	    	  // half-turn keeps the bitmap's size, so the shift computed from the unrotated bitmap
	    	  // still centres it.
	    	  canvas.drawBitmap(doRotation(handHourBmp, 180), shiftX, shiftY, null);
	    	   
	    	  // draw minute hand
	    	  Bitmap handMinuteBmp = BitmapFactory.decodeResource(this.getResources(), FrameHandSelector.currentHandMinuteRID);
	    	  shiftX = (context.screenWidth - handMinuteBmp.getWidth())/2;
	    	  shiftY = (context.screenHeight - handMinuteBmp.getHeight())/2;
	    	   
	    	  canvas.drawBitmap(handMinuteBmp, shiftX, shiftY, null);
	    	 
	    	  
		    	     
		      // put the submenu information under the clock dial
		    	  boolean enableNextButton = true;
		    	  boolean enablePreviousButton = true;
		    	  
		    	  String infoText;
		    	  // Entries 2, 3 and 4 of the menu array are the titles for frame, digit and hand
		    	  // mode.
		    	  String[] settingMenu = getResources().getStringArray(R.array.clock_setting_menu);
		    	  String titletext;
		    	  if(context.selectingType == ClockSetting.ENUM_FRAME_SELECTION){
		    		  // The counter reads position over total, such as "3/10". A suffix is added
		    		  // when the chosen drawable is the empty dial.
		    		  infoText = context.currFrameNum + "/" + context.maxItemNum;
		    		  if(currentFrameRID == R.drawable.widgetdial_empty)
	  	    			  infoText += getResources().getString(R.string.empty_case_str);
		    		  titletext = settingMenu[2];
		  		  	if(context.currFrameNum == context.maxItemNum)
		  		  		enableNextButton = true;
		  		  	if(context.currFrameNum == 1)
		  		  		enablePreviousButton = true;
		    	  } else if(context.selectingType == ClockSetting.ENUM_DIGIT_SELECTION) {
		    		  infoText = context.currDigitNum + "/" + context.maxItemNum;
		    		  if(currentDigitRID == R.drawable.widgetdial_empty)
	  	    			  infoText += getResources().getString(R.string.empty_case_str);
		    		  titletext = settingMenu[3];
		  		  	if(context.currDigitNum == context.maxItemNum)
		  		  		enableNextButton = true;
		  		  	if(context.currDigitNum == 1)
		  		  		enablePreviousButton = true;
		    	  } else {
		    		  infoText = context.currHandNum + "/" + context.maxItemNum;
		    		  if(currentHandHourRID == R.drawable.widgetdial_empty)
	  	    			  infoText += getResources().getString(R.string.empty_case_str);
		    		  titletext = settingMenu[4];
		  		  	if(context.currHandNum == context.maxItemNum)
		  		  		enableNextButton = true;
		  		  	if(context.currHandNum == 1)
		  		  		enablePreviousButton = true;
		    	  }
		    	  
		    	  context.btnNext.setEnabled(enableNextButton);
		    	  context.btnPrevious.setEnabled(enablePreviousButton);
		    	  
				boolean enableZoomInButton = true;
				boolean enableZoomOutButton = true;
				// A zoom button is disabled at its end of the range. Example: at zoom 14, zoom in
				// is off and zoom out stays on.
				if(context.currPhotoZoom == FrameHandSelector.maxPhotoZoom)
					enableZoomInButton = false;
				else if(context.currPhotoZoom == FrameHandSelector.minPhotoZoom)
					enableZoomOutButton = false;
				context.btnZoomIn.setEnabled(enableZoomInButton);
				context.btnZoomOut.setEnabled(enableZoomOutButton);
				// The title is right-aligned 5 pixels from the right edge. Its baseline sits at
				// half a button height.
				canvas.drawText(titletext, 
						context.screenWidth - paint.measureText(titletext) - 5, 
						context.btnHeight/2,
						paint);
				
				// The counter sits 10 pixels from the left, a quarter button height above the
				// bottom of the view.
				canvas.drawText(infoText, 10, context.screenHeight - context.btnHeight/4, paint);
				
				context.adView.draw(canvas);
	       }
    	 
    	  protected Bitmap doRotation(Bitmap bmp, int degree) {
    		 Matrix matrix = new Matrix();
    		  matrix.postRotate(degree);
    		  // Rotates about the bitmap's origin. createBitmap then shifts the result back into a
    		  // new bitmap, with filtering on.
    		  return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	  }
    }
    
 	// Moves the photo following the user's scroll, keeping part of it
 	// inside the view.
 	public class myGestureListener implements GestureDetector.OnGestureListener{
		@Override
		public boolean onDown(MotionEvent arg0) {
			// Every callback returns false, so the detector reports no gesture as consumed.
			return false;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}


		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			 // Rebuilds the photo's on-screen left and top from the offset, with the same formula
			 // onDraw uses.
			 int positionX = (screenWidth - clockBitmapOriWidth)/2 
			 				- currPhotoX;
			 int positionY = (screenHeight - clockBitmapOriHeight)/2 
							- currPhotoY;
			 
			 // The detector gives distanceX as the previous minus the current position, so
			 // subtracting it moves the photo with the finger. The left edge is capped at three
			 // quarters of the width, and the right edge may not pass left of a quarter. Example:
			 // a 720-wide view gives a cap of 540, and a 480-wide photo gives a lowest left of 180
			 // - 480 = -300.
			 if((positionX - distanceX) < (screenWidth - (screenWidth/photoMoveBoundaryFactor))) {
				 if((positionX - distanceX + scaledWidth) < (screenWidth/photoMoveBoundaryFactor)) {
				 	positionX = (screenWidth/photoMoveBoundaryFactor) - scaledWidth;
				 } else
					 positionX -= distanceX;
			 } else
				 positionX = (screenWidth - (screenWidth/photoMoveBoundaryFactor));
				 
			 // Turns the clamped position back into the offset that onDraw subtracts.
			 currPhotoX = (screenWidth - clockBitmapOriWidth)/2 - positionX;
			 
			 // The same clamp for the vertical axis, using the preview height and scaledHeight.
			 if((positionY - distanceY) < screenHeight - (screenHeight/photoMoveBoundaryFactor)) {
				 if((positionY - distanceY + scaledHeight) < (screenHeight/photoMoveBoundaryFactor)) {
				 	positionY = (screenHeight/photoMoveBoundaryFactor) - scaledHeight;
				 } else
					 positionY -= distanceY;
			 } else
				 positionY = screenHeight - (screenHeight/photoMoveBoundaryFactor);
				 
			 currPhotoY = (screenHeight - clockBitmapOriHeight)/2 - positionY;
			// Calls onDraw() method to refresh the position of the photo.
			// Since it is in the scrolling event, we can move the position of the
			// photo following the users' finger.
			if( distanceX!= 0 ||
				distanceY!= 0)
				gView.invalidate();
			 // Returns false like the other callbacks. The photo already moved through the offset
			 // and the redraw.
			 return false;
		}
		@Override
		public void onShowPress(MotionEvent arg0) {
		}
		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {
			return false;
		}	
		@Override
		public void onLongPress(MotionEvent arg0) {
		}
	}
}
