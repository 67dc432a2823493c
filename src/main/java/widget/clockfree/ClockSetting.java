/*
 * Runs the setup screen for a photo clock home-screen widget. It loads the widget's saved frame,
 * digit, hand, shape and photo-offset settings from shared preferences keyed by widget id, and
 * lets the user change them through a list menu. That menu starts selector, crop, camera, gallery
 * and alarm activities, whose answers onActivityResult copies into the curr* fields. A gallery
 * image is scaled, masked to a circle and written as temporary round and square files on external
 * storage. OK writes the fields back, renames those files to per-widget names, returns RESULT_OK
 * and schedules an immediate update broadcast; back or Cancel returns RESULT_CANCELED and deletes
 * the temporary files.
 */
package widget.clockfree;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Widget setup activity; besides its own screen it exposes, as public statics, the preference key
 * patterns, bundle keys and drawable/layout tables that describe a clock's look.
 */
public class ClockSetting extends Activity {
	/**
	 * One preferences file holds every widget's settings; the patterns below are formatted with
	 * the widget id to keep them apart, e.g. id 42 gives WidgetID-42, FrameNum-42 and
	 * PhotoZoom-42.
	 */
	public static final String PREFS_NAME = "ImagesWidgetPrefs";
	public static final String PREFS_WIDGET_ID_FIELD_PATTERN = "WidgetID-%d";
	public static final String PREFS_FRAME_FIELD_PATTERN = "FrameNum-%d";
	public static final String PREFS_HAND_FIELD_PATTERN = "HandNum-%d";
	public static final String PREFS_DIGIT_FIELD_PATTERN = "DigitNum-%d";
	public static final String PREFS_SHAPE_FIELD_PATTERN = "ShapeNum-%d";
	public static final String PREFS_PHOTO_X_FIELD_PATTERN = "PhotoX-%d";
	public static final String PREFS_PHOTO_Y_FIELD_PATTERN = "PhotoY-%d";
	public static final String PREFS_PHOTO_ZOOM_FIELD_PATTERN = "PhotoZoom-%d";
	
	/**
	 * Divides the screen height to get the button height, and also divides the button width to get
	 * the OK button's left margin.
	 */
	public static int BUTTON_HEIGHT_FACTOR = 10;
	public static int MAX_FREE_NUM = 5;
	
	/**
	 * Bundle keys for the selector and crop activities: SELECTION_TYPE carries one of the three
	 * ENUM values, MAX_ITEM_NUM the length of the matching table.
	 */
	public static String SELECTION_TYPE = "SelectionType";
	public static int ENUM_FRAME_SELECTION = 0, ENUM_DIGIT_SELECTION = 1, ENUM_HAND_SELECTION = 2;
	/**
	 * Zoom given to every newly produced photo and used when no stored or returned zoom exists;
	 * the photo offsets are reset to 0 alongside it.
	 */
	public static int defaultPhotoZoom = 10;
	public static String MAX_ITEM_NUM = "MaxItemNum";

	/**
	 * Bundle keys used both to send the current choices to the started activities and to read the
	 * chosen values back from their results.
	 */
	public static String CURR_FRAME_NUM = "CurrFrameNum";
	public static String CURR_DIGIT_NUM = "CurrDigitNum";
	public static String CURR_HAND_NUM = "CurrHandNum";
	public static String CURR_SHAPE_NUM = "CurrShapeNum";
	public static String CURR_PHOTO_X = "CurrPhotoX";
	public static String CURR_PHOTO_Y = "CurrPhotoY";
	public static String CURR_PHOTO_ZOOM = "CurrPhotoZoom";
	
	/**
	 * 51 frame drawables followed by the empty dial, so maxFrameNum is 52.
	 */
	public static int[] clockFrames = { R.drawable.clockframe_1,
		R.drawable.clockframe_2, R.drawable.clockframe_3,
		R.drawable.clockframe_4, R.drawable.clockframe_5,
		R.drawable.clockframe_6, R.drawable.clockframe_7,
		R.drawable.clockframe_8, R.drawable.clockframe_9,
		R.drawable.clockframe_10, R.drawable.clockframe_11,
		R.drawable.clockframe_12, R.drawable.clockframe_13,
		R.drawable.clockframe_14, R.drawable.clockframe_15,
		R.drawable.clockframe_16, R.drawable.clockframe_17,
		R.drawable.clockframe_18, R.drawable.clockframe_19,
		R.drawable.clockframe_20, R.drawable.clockframe_21,
		R.drawable.clockframe_22, R.drawable.clockframe_23,
		R.drawable.clockframe_24, R.drawable.clockframe_25,
		R.drawable.clockframe_26, R.drawable.clockframe_27,
		R.drawable.clockframe_28, R.drawable.clockframe_29,
		R.drawable.clockframe_30, R.drawable.clockframe_31,
		R.drawable.clockframe_32, R.drawable.clockframe_33,
		R.drawable.clockframe_34, R.drawable.clockframe_35,
		R.drawable.clockframe_36, R.drawable.clockframe_37,
		R.drawable.clockframe_38, R.drawable.clockframe_39,
		R.drawable.clockframe_40, R.drawable.clockframe_41,
		R.drawable.clockframe_42, R.drawable.clockframe_43,
		R.drawable.clockframe_44, R.drawable.clockframe_45,
		R.drawable.clockframe_46, R.drawable.clockframe_47,
		R.drawable.clockframe_48, R.drawable.clockframe_49,
		R.drawable.clockframe_50, R.drawable.clockframe_51,
		R.drawable.widgetdial_empty
	};

	/**
	 * 19 digit drawables followed by the empty dial, so maxDigitNum is 20.
	 */
	public static int[] clockDigits = { R.drawable.clockdigit_1,
		R.drawable.clockdigit_2, R.drawable.clockdigit_3,
		R.drawable.clockdigit_4, R.drawable.clockdigit_5,
		R.drawable.clockdigit_6, R.drawable.clockdigit_7,
		R.drawable.clockdigit_8, R.drawable.clockdigit_9,
		R.drawable.clockdigit_10, R.drawable.clockdigit_11,
		R.drawable.clockdigit_12, R.drawable.clockdigit_13,
		R.drawable.clockdigit_14, R.drawable.clockdigit_15,
		R.drawable.clockdigit_16, R.drawable.clockdigit_17,
		R.drawable.clockdigit_18, R.drawable.clockdigit_19,
		R.drawable.widgetdial_empty
	};

	/**
	 * Each row pairs an hour-hand drawable with a minute-hand drawable; there are 22 rows and the
	 * last uses the empty dial for both.
	 */
	public static int[][] clockHands = {
		{ R.drawable.widgethour_normal,
		R.drawable.widgetminute_normal },
		{ R.drawable.widgethour_heart,
		R.drawable.widgetminute_heart },
		{ R.drawable.widgethour_candle,
		R.drawable.widgetminute_candle },
		{ R.drawable.widgethour_pencil,
		R.drawable.widgetminute_pencil },
		{ R.drawable.widgethour_music,
		R.drawable.widgetminute_music },
		{ R.drawable.widgethour_star,
		R.drawable.widgetminute_star },
		{ R.drawable.widgethour_arrow,
		R.drawable.widgetminute_arrow },
		{ R.drawable.widgethour_curve,
		R.drawable.widgetminute_curve },
		{ R.drawable.widgethour_round_1,
		R.drawable.widgetminute_round_1 },
		{ R.drawable.widgethour_round_2,
		R.drawable.widgetminute_round_2 },
		{ R.drawable.widgethour_pie,
		R.drawable.widgetminute_pie },
		{ R.drawable.widgethour_rose,
		R.drawable.widgetminute_rose },
		{ R.drawable.widgethour_rotate,
		R.drawable.widgetminute_rotate },
		{ R.drawable.widgethour_bug,
		R.drawable.widgetminute_bug },
		{ R.drawable.widgethour_chi,
		R.drawable.widgetminute_chi },
		{ R.drawable.widgethour_house,
		R.drawable.widgetminute_house },
		{ R.drawable.widgethour_tree,
		R.drawable.widgetminute_tree },
		{ R.drawable.widgethour_black,
		R.drawable.widgetminute_black },
		{ R.drawable.widgethour_white,
		R.drawable.widgetminute_white },
		{ R.drawable.widgethour_line_black,
		R.drawable.widgetminute_line_black },
		{ R.drawable.widgethour_line_white,
		R.drawable.widgetminute_line_white },
		{ R.drawable.widgetdial_empty,
		R.drawable.widgetdial_empty } 
	};
		
	/**
	 * 22 widget layouts ending with the empty-hand layout; maxHandNum is taken from this array and
	 * equals the row count of clockHands.
	 */
	public static int[] clockLayouts = { R.layout.widget_hand_1,
		R.layout.widget_hand_2, R.layout.widget_hand_3,
		R.layout.widget_hand_4, R.layout.widget_hand_5,
		R.layout.widget_hand_6, R.layout.widget_hand_7,
		R.layout.widget_hand_8, R.layout.widget_hand_9,
		R.layout.widget_hand_10, R.layout.widget_hand_11,
		R.layout.widget_hand_12, R.layout.widget_hand_13,
		R.layout.widget_hand_14, R.layout.widget_hand_15,
		R.layout.widget_hand_16, R.layout.widget_hand_17,
		R.layout.widget_hand_18, R.layout.widget_hand_19,
		R.layout.widget_hand_20, R.layout.widget_hand_21,
		R.layout.widget_hand_empty
	};
	
	/**
	 * Every image lives in this folder on external storage with the .img extension: crop.img
	 * receives the cropper's output, crop_result_r and crop_result_s hold the round and square
	 * results until OK, which renames them to <widgetId>_r.img and <widgetId>_s.img.
	 */
	public static String imageFolderName = "PhotoClockFree";
	public static String imageFileExt = ".img";
	public static String roundFilename = "crop_result_r";
	public static String squareFilename = "crop_result_s";
	public static String croppedFilename = "crop"; 
	public static String roundFilenameExt = "_r";
	public static String squareFilenameExt = "_s";
	
	public static String URI_SCHEME = "images_widget_clockfree";
	/**
	 * Table lengths sent to the selector as MAX_ITEM_NUM; each count includes the trailing empty
	 * entry.
	 */
	public static int maxFrameNum = clockFrames.length;
	public static int maxDigitNum = clockDigits.length;
	public static int maxHandNum = clockLayouts.length;
	
	/**
	 * Base name of the file the camera writes into; onCreate builds its full path into
	 * cameraFilename.
	 */
	public static String cameraImageFileName = "PhotoClockCamera";
	
	/**
	 * currShapeNum defaults to 1, the same value as ROUND_SHAPE.
	 */
	public static int ROUND_SHAPE = 1;
	public static int SQUARE_SHAPE = 2;
	private static int currShape = ROUND_SHAPE;
	//for medium hdpi and 2x dpi devices
	public static int destWidthDPI = 292, destHeightDPI = 292;
	/**
	 * Pixel size of the crop output, set in onCreate from the 292 dp size above and the screen
	 * density; it is 0 until then and, being static, shared by all instances.
	 */
	public static int destWidthPixel = 0, destHeightPixel = 0; 
		
	/**
	 * Distinct request codes that onActivityResult uses to tell which started activity is
	 * answering.
	 */
	private int idGalleryIntentID = 101;
	private int idGalleryAdvancedIntentID = 1011;
	private int idCropIntentID = 102;
	private int idFrameHandSelectorID = 103;
	private int idCameraCaptureImageID = 104;
	private int idAlarmID = 105;
	/**
	 * Id of the widget being set up; stays 0 when the launch intent has no extras, and the
	 * preference keys then end in -0.
	 */
	private int mAppWidgetId;
	/**
	 * Working copy of the settings; results from started activities change it, and only the OK
	 * button persists it.
	 */
	private int currFrameNum = 1, currDigitNum = 1, currHandNum = 1, currShapeNum = 1;
	private int currPhotoX = 0, currPhotoY = 0, currPhotoZoom = 0;
	private int entryPhotoShape;
	/**
	 * Set once a new image pair has been produced by the gallery crop or the crop activity; tells
	 * the OK handler to move the temporary files to this widget's names.
	 */
	private boolean isClockImageUpdate = false;
	private SharedPreferences config;
	private Uri cameraImageUri;
	private String cameraFilename = null;
	//ad mod
	private AdView adView;
    private InterstitialAd interstitial;
    //for save round image
    private int[] X, Y;
	/**
	 * Shows the interstitial if one is loaded; otherwise it starts a new load, and the listener
	 * set in onCreate calls back here when loading ends, so the ad appears once ready. Every menu
	 * item calls this after its own action.
	 */
	public void displayInterstitial() {
    	if (interstitial.isLoaded()) {
      		interstitial.show();
    	}else{
    		AdRequest adRequest1 = 
            		new AdRequest.Builder().build();
        		interstitial.loadAd(adRequest1);
    	}
  	}
  	
  	ListView myListView;
  	SharedPreferences.Editor configEditor;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //remove Notification/Title bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Reported first so that leaving by any path other than OK gives the widget host
        // RESULT_CANCELED; the host then does not keep the new widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.clock_setting_list);
        adView = (AdView) findViewById(R.id.adView);
	    // The banner request marks the emulator and one device id as test devices.
	    AdRequest adRequest1 = 
	    	new AdRequest.Builder()
	    		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
    			.addTestDevice("TEST_DEVICE_ID").build();
	    adView.loadAd(adRequest1);
	
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
	    AdRequest adRequest = 
	    		new AdRequest.Builder().build();
    	interstitial.loadAd(adRequest);
    	// As soon as an interstitial finishes loading, displayInterstitial finds it loaded and
    	// shows it.
    	interstitial.setAdListener(new AdListener() {
        	public void onAdLoaded() {
          		displayInterstitial();
        	}
      	});    
        //end admob
      	  	
      	//initialize image crop info by screen size
      	DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    DisplayMetrics metricsX = getResources().getDisplayMetrics();
	    // Crop size in pixels is 292 dp times density/160 with integer division: 120 dpi gives
	    // 292*120/160 = 219, 160 dpi gives 292, 320 dpi gives 584. Other densities use the
	    // resources' density, so 240 dpi gives 438.
	    switch(metrics.densityDpi){
	    case DisplayMetrics.DENSITY_LOW: //120dpi
	    	destWidthPixel = destWidthDPI*DisplayMetrics.DENSITY_LOW/DisplayMetrics.DENSITY_DEFAULT;
	    	destHeightPixel = destHeightDPI*DisplayMetrics.DENSITY_LOW/DisplayMetrics.DENSITY_DEFAULT; 
	    	break;
	    case DisplayMetrics.DENSITY_DEFAULT: //160dpi
	    	destWidthPixel = destWidthDPI*DisplayMetrics.DENSITY_DEFAULT/DisplayMetrics.DENSITY_DEFAULT;
	    	destHeightPixel = destHeightDPI*DisplayMetrics.DENSITY_DEFAULT/DisplayMetrics.DENSITY_DEFAULT; 
	    	break;
	    case DisplayMetrics.DENSITY_XHIGH: //320dpi
	    	destWidthPixel = destWidthDPI*DisplayMetrics.DENSITY_XHIGH/DisplayMetrics.DENSITY_DEFAULT;
	    	destHeightPixel = destHeightDPI*DisplayMetrics.DENSITY_XHIGH/DisplayMetrics.DENSITY_DEFAULT; 
	    	break;
	    default:
	    	destWidthPixel = destWidthDPI*metricsX.densityDpi/DisplayMetrics.DENSITY_DEFAULT;
	    	destHeightPixel = destHeightDPI*metricsX.densityDpi/DisplayMetrics.DENSITY_DEFAULT;	
	    }
	    //check SDcard writable?
	    if (!Environment.getExternalStorageDirectory().canWrite()) {
	        displayNoSDCardErrorDialog();
	    }
	    //Prepare image folder
	    String imageFolder = Environment.getExternalStorageDirectory().toString() + File.separator + imageFolderName;
	    File pathFile = new File(imageFolder);
	    if (!pathFile.exists()) {
	    	// Creates only the last folder level, under the external storage root.
	    	pathFile.mkdir();
	    }
	    //use for capture image use
	    cameraFilename = Environment.getExternalStorageDirectory().toString() + File.separator + imageFolderName + 
	    	File.separator + cameraImageFileName + imageFileExt;
    
	    //Check new image update flag
	    isClockImageUpdate = false;
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
	    		AppWidgetManager.INVALID_APPWIDGET_ID);
	    }

	    //Read current configuration
	    config = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    // Missing keys fall back to 1 for frame, digit, hand and shape, to 0 for the photo offsets
	    // and to defaultPhotoZoom for zoom, the same defaults used when reading the returned
	    // results.
	    currFrameNum = config.getInt(String.format(PREFS_FRAME_FIELD_PATTERN, mAppWidgetId), 1); //default frame number 1
	    currDigitNum = config.getInt(String.format(PREFS_DIGIT_FIELD_PATTERN, mAppWidgetId), 1); //default digit number 1
	    currHandNum = config.getInt(String.format(PREFS_HAND_FIELD_PATTERN, mAppWidgetId), 1); //default hand number 1
	    currShapeNum = config.getInt(String.format(PREFS_SHAPE_FIELD_PATTERN, mAppWidgetId), 1);
	    entryPhotoShape = currShapeNum;
	    currPhotoX = config.getInt(String.format(PREFS_PHOTO_X_FIELD_PATTERN, mAppWidgetId), 0);
	    currPhotoY = config.getInt(String.format(PREFS_PHOTO_Y_FIELD_PATTERN, mAppWidgetId), 0);
	    currPhotoZoom = config.getInt(String.format(PREFS_PHOTO_ZOOM_FIELD_PATTERN, mAppWidgetId), defaultPhotoZoom);
	   
	    //Initialize Main List
	    myListView = (ListView) findViewById(R.id.clock_setting_list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  
           android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.clock_setting_menu));
		myListView.setAdapter(adapter);
		myListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
				// Positions follow the clock_setting_menu string array. 0 opens a store page, 1
				// the image-source popup, and 2 to 4 the selector for frames, digits or hands with
				// that table's length. 5 opens the alarm screen, and 6 shows the restriction
				// dialog without finishing.
				switch (position) {
				case 0:
					Intent intent1 = new Intent(Intent.ACTION_VIEW);
					intent1.setData(Uri.parse("market://details?id=widget.clock"));
					startActivity(intent1);
					displayInterstitial();
					break;
				case 1: 
					launchPopupMenu(R.array.clock_image_source);
					displayInterstitial();
					break;					
				case 2: 
					launchFrameHandSelectorActivity(ENUM_FRAME_SELECTION, currFrameNum, currDigitNum, currHandNum, currShapeNum, maxFrameNum);					
					displayInterstitial();					
					break;
				case 3: 
					launchFrameHandSelectorActivity(ENUM_DIGIT_SELECTION, currFrameNum, currDigitNum, currHandNum, currShapeNum, maxDigitNum);
					displayInterstitial();
					break;
				case 4: 
					launchFrameHandSelectorActivity(ENUM_HAND_SELECTION, currFrameNum, currDigitNum, currHandNum, currShapeNum, maxHandNum);					
					displayInterstitial();					
					break;
				case 5:
					launchAlarmClockActivity(currFrameNum, currDigitNum, currHandNum, currShapeNum, maxHandNum);
					displayInterstitial();
					break;		
				case 6:
					displayRestrictionDialog(false);
					displayInterstitial();					
					break;
				}						
			}		
		});
		
		// Buttons sit in one row two button-heights above the bottom. On an 800x480 screen, height
		// is 800/10 = 80, width is 480/4 = 120 and the top margin is 800-160 = 640.
		final int btnHeight = getWindowManager().getDefaultDisplay().getHeight()/BUTTON_HEIGHT_FACTOR;
		final int btnWidth = getWindowManager().getDefaultDisplay().getWidth()/4;
		//OK button
		RelativeLayout.LayoutParams lpOKBtn = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        lpOKBtn.topMargin = getWindowManager().getDefaultDisplay().getHeight()-btnHeight*2;
        // With that 120 px width, OK starts at 12, the link button at 180 and Cancel at 360-12 =
        // 348, so the row keeps 12 px of margin on both sides.
        lpOKBtn.leftMargin = btnWidth/BUTTON_HEIGHT_FACTOR;
        Button btnOK = (Button) findViewById(R.id.clock_setting_ok_btn);
        btnOK.setLayoutParams(lpOKBtn);        
        btnOK.setOnClickListener(new OnClickListener () {
			public void onClick(View arg0) {
				// Set up widget setting
			    config = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				configEditor = config.edit();
				// The WidgetID key stores the id itself under its own number.
				configEditor.putInt(String.format(PREFS_WIDGET_ID_FIELD_PATTERN, mAppWidgetId), mAppWidgetId);
				configEditor.putInt(String.format(PREFS_FRAME_FIELD_PATTERN, mAppWidgetId), currFrameNum); 
				configEditor.putInt(String.format(PREFS_DIGIT_FIELD_PATTERN, mAppWidgetId), currDigitNum); 
				configEditor.putInt(String.format(PREFS_HAND_FIELD_PATTERN, mAppWidgetId), currHandNum); 
				configEditor.putInt(String.format(PREFS_SHAPE_FIELD_PATTERN, mAppWidgetId), currShapeNum);
				configEditor.putInt(String.format(PREFS_PHOTO_X_FIELD_PATTERN, mAppWidgetId), currPhotoX);
				configEditor.putInt(String.format(PREFS_PHOTO_Y_FIELD_PATTERN, mAppWidgetId), currPhotoY);
				configEditor.putInt(String.format(PREFS_PHOTO_ZOOM_FIELD_PATTERN, mAppWidgetId), currPhotoZoom);
				configEditor.commit();
				
				//Store the new image files for this widget
				if (isClockImageUpdate) {
					String oriFileSrc = Environment.getExternalStorageDirectory().toString() + File.separator + 
						imageFolderName + File.separator + roundFilename + imageFileExt;
					File oriFile = new File(oriFileSrc);
					String destFileSrc = Environment.getExternalStorageDirectory().toString() + File.separator + 
						imageFolderName + File.separator + mAppWidgetId + roundFilenameExt + imageFileExt;
					File destFile = new File(destFileSrc);
					
					if (destFile.exists()) 
						destFile.delete();
					oriFile.renameTo(destFile);

					oriFileSrc = Environment.getExternalStorageDirectory().toString() + File.separator + 
						imageFolderName + File.separator + squareFilename + imageFileExt;
					File oriFile1 = new File(oriFileSrc);
					destFileSrc = Environment.getExternalStorageDirectory().toString() + File.separator + 
						imageFolderName + File.separator + mAppWidgetId + squareFilenameExt + imageFileExt;
					File destFile1 = new File(destFileSrc);
					// Unlike the round file, deletion is attempted without an existence check;
					// File.delete just returns false when the file is absent.
					destFile1.delete();
					oriFile1.renameTo(destFile1);
				}
				
				//remove temporary image file
				String fileSrc = Environment.getExternalStorageDirectory().toString() + File.separator + 
				imageFolderName + File.separator + cameraImageFileName + imageFileExt;
				File file = new File(fileSrc);
				if (file.exists())
					file.delete();
				//Intent result
	    		Intent resultValue = new Intent();
	    		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	    		setResult(RESULT_OK, resultValue);
	    		// Asks for an APPWIDGET_UPDATE of just this id. The per-id data URI makes the
	    		// intent distinct for each widget, so FLAG_UPDATE_CURRENT with request code 0
	    		// replaces only this widget's pending intent. The alarm is set at the current
	    		// elapsed time, so it fires at once.
	    		Intent widgetUpdate = new Intent();
	    		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	    		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
	    			new int[] { mAppWidgetId });
	    		widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(mAppWidgetId)));
	    		PendingIntent newPending = PendingIntent.getBroadcast(getApplicationContext(), 0, widgetUpdate, 
	    			PendingIntent.FLAG_UPDATE_CURRENT);
	    		AlarmManager alarms = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	    		alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), newPending);
	    		//Close activity
				finish();
			}
		});
        
      //Dodolink button
        RelativeLayout.LayoutParams lpDodoLinkBtn = new RelativeLayout.LayoutParams(btnWidth, btnHeight);		
        lpDodoLinkBtn.topMargin = getWindowManager().getDefaultDisplay().getHeight()-btnHeight*2;
        lpDodoLinkBtn.leftMargin = btnWidth/2+btnWidth;
        final Button btnDodoLink = (Button) findViewById(R.id.clock_setting_dodolink_btn);
        btnDodoLink.setLayoutParams(lpDodoLinkBtn);        
        btnDodoLink.setTextColor(Color.WHITE);
        // Swaps the background image on press and release and opens the store page on release.
        btnDodoLink.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
 			   if(event.getAction() == MotionEvent.ACTION_DOWN) {
   					btnDodoLink.setBackgroundResource(R.drawable.dodlink_down);
			   }
 			   if(event.getAction() == MotionEvent.ACTION_UP){
   					btnDodoLink.setBackgroundResource(R.drawable.dodlink);
			   		Intent intent = new Intent(Intent.ACTION_VIEW);
			   		intent.setData(Uri.parse("market://details?id=com.example.partnerapp"));
			   		startActivity(intent);
			   }
		 	   // Returning false lets the button's own touch handling still run.
		 	   return false;
        	}
        });
     
     //Cancel button
        RelativeLayout.LayoutParams lpCancelBtn = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        lpCancelBtn.topMargin = getWindowManager().getDefaultDisplay().getHeight()-btnHeight*2;
        // Mirrors the OK button: three button widths minus the same tenth-of-width margin.
        lpCancelBtn.leftMargin = btnWidth*3-btnWidth/10;
        Button btnCancel = (Button) findViewById(R.id.clock_setting_cancel_btn);
        btnCancel.setLayoutParams(lpCancelBtn);
        btnCancel.setOnClickListener(new OnClickListener () {
			public void onClick(View arg0) {
				//Close activity
	    		onBackPressed();
			}
		});
    }//On create

    /**
     * Error shown when external storage is not writable; its OK leaves the activity through
     * onBackPressed, with the same cleanup as Cancel.
     */
    public void displayNoSDCardErrorDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface d, int which) {
    			d.dismiss();
    			onBackPressed();
    		}
    	});
    	builder.setMessage(getResources().getString(
    			R.string.sdcard_error_str));
    	builder.setTitle(getResources().getString(R.string.error_str));
    	AlertDialog errorDialog = builder.create();
    	errorDialog.show();
    }
    
    /**
     * Offers a store page, an OK button and a mail composer addressed through a mailto SENDTO
     * intent. When finishSetting is true each of the three buttons also finishes the activity; the
     * menu passes false, so the screen stays open.
     */
    public void displayRestrictionDialog(final boolean finishSetting) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setPositiveButton(R.string.buy_str, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface d, int which) {
    			d.dismiss();
    	   		Intent intent = new Intent(Intent.ACTION_VIEW);
    	    	intent.setData(Uri.parse("market://details?id=widget.clock"));
	    		startActivity(intent);
	    		if (finishSetting) finish();
    		}    		
    	});
     	builder.setNegativeButton(R.string.ok_str, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface d, int which) {
    			d.dismiss();
    			if (finishSetting) finish();
    		}    		
    	});
    	builder.setNeutralButton(R.string.mail_str, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface d, int which) {
    			d.dismiss();
    			Uri uri = Uri.parse("mailto:support@developer.example");
    			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
    			startActivity(it);
	    		if (finishSetting) finish();
    		}    		
    	});
    	builder.setMessage(getResources().getString(
    			R.string.restriction_message_str));
    	builder.setTitle(getResources().getString(R.string.restriction_str));
    	AlertDialog restrictionDialog = builder.create();
    	restrictionDialog.show();
    }
    
    /**
     * Opens srcFile and hands the stream to copyToFile, closing it afterwards even if copying
     * throws. Any IOException, including a missing source, yields false.
     */
    public static boolean copyFile(File srcFile, File destFile) {
        boolean result = false;
        try {
            InputStream in = new FileInputStream(srcFile);
            try {
                result = copyToFile(in, destFile);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

	/**
	 * Replaces destFile with every byte read from inputStream and returns true on success and
	 * false on any IOException. The caller keeps ownership of inputStream, which is not closed
	 * here.
	 */
	public static boolean copyToFile(InputStream inputStream, File destFile) {
        try {
            if (destFile.exists()) {
                destFile.delete();
            }
            OutputStream out = new FileOutputStream(destFile);
	        try {
	            byte[] buffer = new byte[8192];
	            int bytesRead;
	            // Loops until read returns -1 at end of stream; 8 KB is copied per pass.
	            while ((bytesRead = inputStream.read(buffer)) >= 0) {
                    out.write(buffer, 0, bytesRead);
	            }
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Sets RESULT_CANCELED with the widget id, then deletes the round, square and camera temporary
     * files so an abandoned setup leaves no unsaved image behind. The super call finishes the
     * activity.
     */
    @Override
    public void onBackPressed() { 
    	//Intent result
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_CANCELED, resultValue);
		//remove unused temporary image file
		String fileSrc = Environment.getExternalStorageDirectory().toString() + File.separator + 
		imageFolderName + File.separator + roundFilename + imageFileExt;
		File file = new File(fileSrc);
		if (file.exists())
			file.delete();
		fileSrc = Environment.getExternalStorageDirectory().toString() + File.separator + 
		imageFolderName + File.separator + squareFilename + imageFileExt;
		File file1 = new File(fileSrc);
		if (file1.exists())
			file1.delete();
		fileSrc = Environment.getExternalStorageDirectory().toString() + File.separator + 
			imageFolderName + File.separator + cameraImageFileName + imageFileExt;
		File file2 = new File(fileSrc);
		if (file2.exists())
			file2.delete();
    	super.onBackPressed();
    }
    
    /**
     * Shows the image-source list from the given array with a Cancel button. Position 0 takes a
     * camera picture, position 2 opens the plain picker for the crop activity, and any other
     * position opens the gallery with a square crop.
     */
    private void launchPopupMenu(final int arrayStringID) {
    	new AlertDialog.Builder(this).setItems(arrayStringID,
       		new DialogInterface.OnClickListener() {
           		
    			@Override
           		public void onClick(DialogInterface di,	int position) 
    			{	
           			di.dismiss();
           			switch (position) {
           			case 0:
           				// The camera writes to the fixed capture file through EXTRA_OUTPUT;
           				// onActivityResult checks that this file exists.
           				File tmpFile = new File(cameraFilename);
           				cameraImageUri = Uri.fromFile(tmpFile);
	    				Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    				takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
						startActivityForResult(takeIntent, idCameraCaptureImageID);
						break;
					default:
						// Asks the gallery for a 1:1 crop scaled to destWidthPixel by
						// destHeightPixel and written as PNG into crop.img via getTempUri, with no
						// data returned in the intent.
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
						intent.setType("image/*");
						intent.putExtra("crop", "true");
						intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY", 1);
		                intent.putExtra("scale", true);
		                intent.putExtra("outputX", destWidthPixel);
		                intent.putExtra("outputY", destHeightPixel);
		                intent.putExtra("noFaceDetection", true);
		                intent.putExtra("return-data", false);
		                intent.putExtra("circleCrop", false);
		                intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
		                intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		                // Up to API 18 the crop request stays a GET_CONTENT; later versions send
		                // it as PICK on the external images collection.
		                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2){
		                	intent.setAction("android.intent.action.GET_CONTENT");
		                }else{
		                	intent.setAction("android.intent.action.PICK");
		               		intent.setData(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		                }	
						startActivityForResult(intent, idGalleryIntentID);
						break;
					// Although it follows default, this label is still matched by value, so
					// position 2 lands here.
					case 2: //advanced use
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, 
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						photoPickerIntent.setType("image/*");
						startActivityForResult(photoPickerIntent, idGalleryAdvancedIntentID);
						break;
           			}
    			}	   
           }).setNegativeButton(getResources().getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
      	  		public void onClick(DialogInterface d, int which) {
      	  			d.dismiss();
      	  		}	   			
           }).show();	   
       }
    /**
     * File URI of crop.img, the output target of the gallery crop.
     */
    private Uri getTempUri() { 
        return Uri.fromFile(getTempFile()); 
    } 
 
    /**
     * Creates an empty crop.img when external storage is mounted so that the cropper has a file to
     * write to. A creation failure only shows a toast and the File is still returned; when storage
     * is not mounted, null is returned.
     */
    private File getTempFile() { 
        if (isSDCARDMounted()) {
        	String filename = imageFolderName + File.separator + croppedFilename + imageFileExt;
            File file = new File(Environment.getExternalStorageDirectory(),filename);
            try { 
                file.createNewFile(); 
            } catch (IOException e) {
                Toast.makeText(this, "getTempFile fail", Toast.LENGTH_LONG).show();
            } 
            return file; 
        } 
        return null; 
    } 

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private boolean isSDCARDMounted(){ 
    	return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED); 
    } 
    
    /**
     * Sets RESULT_OK carrying the given widget id without finishing the activity or writing any
     * settings.
     */
    protected void updateClockWidget(int mAppWidgetId) {
    	AppWidgetManager.getInstance(getBaseContext());
    	//Intent result
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);    	
    }
    
    /**
     * Dispatches on request code. Gallery crops are turned into round and square files here,
     * picker and camera results are forwarded to the crop activity, and crop and selector results
     * update the working settings. Nothing is persisted until OK.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultcode, Intent intent) {  	
    	super.onActivityResult(requestCode, resultcode, intent);
    	//Gallery intent
    	if (requestCode == idGalleryIntentID) {
    		// Success is judged by decoding crop.img; an undecodable or empty file changes
    		// nothing.
    		if (resultcode == RESULT_OK) {
				if (intent != null) {
					//Load Crop image
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					String filename = Environment.getExternalStorageDirectory().toString() + File.separator 
						+ imageFolderName + File.separator + croppedFilename + imageFileExt;
					Bitmap croppedBitmap = BitmapFactory.decodeFile(filename, options); 
			        if (croppedBitmap != null) {
			        	//Resize the give bitmap image
						if (croppedBitmap.getWidth() != destWidthPixel) 
							croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap,destWidthPixel, destHeightPixel, false);
						// Samples count twice the crop height, so a 292 px crop gives 584 points
						// per full turn, of which the first 146 are stored.
						calculateCoordinateXY(destHeightPixel*2);
						saveRoundBitmap(croppedBitmap); 
						croppedBitmap.recycle();

						// The cropped image itself becomes the square result by renaming crop.img
						// to crop_result_s.img, after the round version has been saved from it.
						String oriFileSrc = Environment.getExternalStorageDirectory().toString() + File.separator + 
							imageFolderName + File.separator + croppedFilename + imageFileExt;
						File oriFile = new File(oriFileSrc);
						String destFileSrc = Environment.getExternalStorageDirectory().toString() + File.separator + 
							imageFolderName + File.separator + squareFilename + imageFileExt;
						File destFile = new File(destFileSrc);
						// Already copy to round file, remove it.
						if (destFile.exists()) 
							destFile.delete();
						oriFile.renameTo(destFile);
						isClockImageUpdate = true;
						// A new photo starts centred at the default zoom.
						currPhotoX = currPhotoY = 0;
						currPhotoZoom = defaultPhotoZoom;
			        }//croppedBitmap					    
				}
    		} else {
		        // On cancel the empty crop.img made by getTempFile is removed.
		        String fileSrc = Environment.getExternalStorageDirectory().toString() + File.separator + 
		        	imageFolderName + File.separator + croppedFilename + imageFileExt;
		        File file = new File(fileSrc);
		        file.delete();    		
    		}
    	} else if (requestCode == idGalleryAdvancedIntentID) {
    		// Looks up the file path of the picked image in the MediaStore DATA column and passes
    		// it to the crop activity; a null cursor shows the loading error instead.
    		if (intent != null) {
	    		//Show Crop Activity
	    		Uri selectedImage = intent.getData();
	    		String[] filePathColumn = { MediaStore.Images.Media.DATA };
	    		Cursor cursor = getContentResolver().query(selectedImage,
	                	filePathColumn, null, null, null);	    		 
	    		if (cursor == null) {
	    			displayErrorDialog();	    			
	    		} else {
	    			cursor.moveToFirst();	
	    			int idx = cursor.getColumnIndex(filePathColumn[0]);
	    			String fileSrc = cursor.getString(idx);
	    			launchCropImageActivity(fileSrc, ENUM_FRAME_SELECTION, currFrameNum, currDigitNum, currHandNum, currShapeNum, maxFrameNum);				    			
	    			cursor.close();
	    		}	    		
    		}
    	} else if (requestCode == idCropIntentID) {
			// Update the Clock widget
    		if (resultcode == RESULT_OK) {
				isClockImageUpdate = true;
				if (intent != null) {
					Bundle bunde = intent.getExtras();
					if (bunde != null) {
					    currFrameNum = bunde.getInt(CURR_FRAME_NUM, 1); 
					    currShapeNum = bunde.getInt(CURR_SHAPE_NUM, 1);
				    }
				}
				currPhotoX = currPhotoY = 0;
				currPhotoZoom = defaultPhotoZoom;
    		} else if (resultcode == 1) {
    			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, idGalleryAdvancedIntentID);
    		}
    	} else if (requestCode == idFrameHandSelectorID) {
			// Frame and hand clock selector
    		if (resultcode == RESULT_OK) {
				Bundle bunde = intent.getExtras();
			    currFrameNum = bunde.getInt(CURR_FRAME_NUM, 1);
			    currDigitNum = bunde.getInt(CURR_DIGIT_NUM, 1); 
			    currHandNum = bunde.getInt(CURR_HAND_NUM, 1);
			    currShapeNum = bunde.getInt(CURR_SHAPE_NUM, 1);
			    currPhotoX = bunde.getInt(CURR_PHOTO_X, 0);
			    currPhotoY = bunde.getInt(CURR_PHOTO_Y, 0);
			    currPhotoZoom = bunde.getInt(CURR_PHOTO_ZOOM, defaultPhotoZoom);
    		} 
    	} else if (requestCode == idCameraCaptureImageID) {
			// Capture from camera result
    		if (resultcode == RESULT_OK) {
				// With EXTRA_OUTPUT set, camera apps commonly return no data intent, and some return
				// one anyway. Success is judged by whether the capture file exists.
				boolean exists = (new File(cameraFilename)).exists();	
				if (exists) {
					launchCropImageActivity(cameraFilename, ENUM_FRAME_SELECTION, currFrameNum, currDigitNum, currHandNum, currShapeNum, maxFrameNum);				    			
				}
		    } 
    	} else if (requestCode == idAlarmID) {
    	}
	}

    /**
     * Copies only the pixels inside the inscribed circle into a new transparent ARGB bitmap, so
     * the corners stay clear. It then scales the result to the crop size and writes it as PNG to
     * crop_result_r.img. It needs X and Y from calculateCoordinateXY for the same size.
     */
    private void saveRoundBitmap(Bitmap croppedBitmap) {
		int width = croppedBitmap.getWidth();
		int height = croppedBitmap.getHeight();
		Bitmap baseBitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		// read from 2x Pi*gR intersection, and copy the block
		int r = width/2;
		//Copy the pixels inside the circle
		for (int i=0; i<r; i++) {
			int x;
			// Walks from the circle's edge at sample i inward to the centre column. Each pixel is
			// mirrored through 2r-x and 2r-y, so one quarter-circle sample fills the same row span
			// in all four quadrants.
			for (x = X[i]; x >= r && x < width; x--) {
				baseBitmap.setPixel(x, Y[i], croppedBitmap.getPixel(x, Y[i]));
				baseBitmap.setPixel(2*r-x, Y[i], croppedBitmap.getPixel(2*r-x, Y[i]));
				baseBitmap.setPixel(x, 2*r-Y[i], croppedBitmap.getPixel(x, 2*r-Y[i]));
				baseBitmap.setPixel(2*r-x, 2*r-Y[i], croppedBitmap.getPixel(2*r-x, 2*r-Y[i]));
			}

			// When consecutive samples skip rows (Y jumps by more than 1, as near angle 0 where Y
			// moves about 1.5 px per step), the missing rows are filled with the span of sample i.
			if (i<r-1) {
				if (Y[i+1]-Y[i]>1) {
					for (int j=Y[i]+1; j<Y[i+1]; j++) {
						for (int k=X[i]; k>=r && k<width; k--) {
							baseBitmap.setPixel(k, j, croppedBitmap.getPixel(k, j));
							baseBitmap.setPixel(2*r-k, j, croppedBitmap.getPixel(2*r-k, j));
							baseBitmap.setPixel(k, 2*r-j, croppedBitmap.getPixel(k, 2*r-j));
							baseBitmap.setPixel(2*r-k, 2*r-j, croppedBitmap.getPixel(2*r-k, 2*r-j));
						}
					}						
				} else if (Y[i+1]-Y[i]==0) { // try to get next different Y[]
					while (++i<r-1 && Y[i+1]-Y[i]==0) ;
				}
			}
		}
		// Called with width then height; with the square crop both are equal, so the pixel size is
		// kept.
		Bitmap roundBmp =  getResizedBitmap(baseBitmap, destWidthPixel, destHeightPixel);
			    	    
		try {
			File root = Environment.getExternalStorageDirectory();
		    if (root.canWrite()){
		    	String filename = imageFolderName + File.separator + roundFilename + imageFileExt;
		        File f = new File(root, filename);
		        FileOutputStream out = new FileOutputStream(f);
		        // PNG at quality 100 keeps the transparent corners; the compress result is not
		        // checked.
		        if (roundBmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
		        }
		        out.close();
		        // The original copy made by baseBitmap is not recycled here; only the resized
		        // bitmap is.
		        if (roundBmp != null) {
		        	roundBmp.recycle();
		        }
		    }
		} catch (IOException e) { 
			e.printStackTrace();
		} 		      
    }

	/**
	 * Scales the whole bitmap through a matrix to the requested size. The horizontal factor comes
	 * from the second argument and the vertical from the first, e.g. 219 to 292 scales by 292/219
	 * ≈ 1.33.
	 */
	protected Bitmap getResizedBitmap(Bitmap bmp, int newHeight, int newWidth) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bitmap
		matrix.postScale(scaleWidth, scaleHeight);
		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, width,
			height, matrix, false);
		return resizedBitmap;
	}

	/**
	 * Fills n/4+1 slots with points on a circle of radius halfWidth-1 around the crop centre,
	 * stepping the angle by 2π/n from 0. This gives the first quarter, from the right-hand edge
	 * toward the bottom in bitmap coordinates; the last slot stays 0.
	 */
	private void calculateCoordinateXY(int n) {
		X = new int[n/4+1];
		Y = new int[n/4+1];
		int halfWidth = destWidthPixel/2;
		int halfHeight = destHeightPixel/2;
		// computes the x and y coordinates of a quarter circle
		double a=0; //angle
		// With n = 584 the step is about 0.0108 rad and s runs 0 to 145, stopping just short of a
		// right angle.
		for (int s = 0; s < n/4 && a < 2*Math.PI; a+=((2*Math.PI)/n), s++) {
			// Math.pow(10, 0) is 1, so this rounds the offset to a whole pixel before adding the
			// centre. With a 292 px crop, angle 0 gives X = 145+146 = 291 and Y = 146.
			X[s] = (int) (Math.round(((halfWidth-1) * Math.cos(a))
				* Math.pow(10, 0))/Math.pow(10, 0) + halfWidth);
			Y[s] = (int) (Math.round((halfWidth-1) * Math.sin(a)
				* Math.pow(10, 0))/ Math.pow(10, 0) + halfHeight);
		}	
	}

    /**
     * Image-loading error shown when the MediaStore query returns no cursor; OK only dismisses it.
     */
    public void displayErrorDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface d, int which) {
    			d.dismiss();
    		}
    	});
    	builder.setMessage(getResources().getString(R.string.image_loading_error_str));
    	builder.setTitle(getResources().getString(R.string.error_str));
    	AlertDialog errorDialog = builder.create();
    	errorDialog.show();
    }
    
	/**
	 * Starts the crop activity with the image path, widget id and current frame, digit, hand and
	 * shape; its answer arrives under idCropIntentID.
	 */
	protected void launchCropImageActivity(String imageFilePath, int selectionType, int currFrame, int currDigit, int currHand, int currShape, int maxItemNum) {
		Intent intent = new Intent();
    	intent.setClass(this, CropClockPhoto.class); 
    	Bundle bundle = new Bundle();
		bundle.putString("imageFilePath", imageFilePath);
		bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		bundle.putInt(SELECTION_TYPE, selectionType);
    	bundle.putInt(CURR_FRAME_NUM, currFrame); 
    	bundle.putInt(CURR_DIGIT_NUM, currDigit); 
    	bundle.putInt(CURR_HAND_NUM, currHand);
    	bundle.putInt(CURR_SHAPE_NUM, currShape);
    	bundle.putInt(MAX_ITEM_NUM, maxItemNum);	    	   	
    	intent.putExtras(bundle);			    	
        startActivityForResult(intent, idCropIntentID);	
	}

	/**
	 * Starts the selector for one of the three tables with every current value, including the
	 * photo offsets and zoom. The selector may return new values for any of them under
	 * idFrameHandSelectorID.
	 */
	protected void launchFrameHandSelectorActivity(int selectionType, int currFrame, int currDigit, int currHand, int currShape, int maxItemNum) {
		Intent intent = new Intent();
    	intent.setClass(this, FrameHandSelector.class); 
    	Bundle bundle = new Bundle();
		bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		bundle.putInt(SELECTION_TYPE, selectionType);
    	bundle.putInt(CURR_FRAME_NUM, currFrame); 
    	bundle.putInt(CURR_DIGIT_NUM, currDigit); 
    	bundle.putInt(CURR_HAND_NUM, currHand);
    	bundle.putInt(CURR_SHAPE_NUM, currShape);
    	bundle.putInt(CURR_PHOTO_X, currPhotoX);
    	bundle.putInt(CURR_PHOTO_Y, currPhotoY);
    	bundle.putInt(CURR_PHOTO_ZOOM, currPhotoZoom);
    	bundle.putInt(MAX_ITEM_NUM, maxItemNum);	    	   	
    	intent.putExtras(bundle);	
        startActivityForResult(intent, idFrameHandSelectorID);
	}

	/**
	 * Passes the same values as the selector to the alarm screen, without a selection type; its
	 * result is ignored.
	 */
	protected void launchAlarmClockActivity(int currFrame, int currDigit, int currHand, int currShape, int maxItemNum) {
		Intent intent = new Intent();
    	intent.setClass(this, AlarmClock.class); 
    	Bundle bundle = new Bundle();
		bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    	bundle.putInt(CURR_FRAME_NUM, currFrame); 
    	bundle.putInt(CURR_DIGIT_NUM, currDigit); 
    	bundle.putInt(CURR_HAND_NUM, currHand);
    	bundle.putInt(CURR_SHAPE_NUM, currShape);
    	bundle.putInt(CURR_PHOTO_X, currPhotoX);
    	bundle.putInt(CURR_PHOTO_Y, currPhotoY);
    	bundle.putInt(CURR_PHOTO_ZOOM, currPhotoZoom);
    	bundle.putInt(MAX_ITEM_NUM, maxItemNum);	    	   	
    	intent.putExtras(bundle);	
        startActivityForResult(intent, idAlarmID);
	}
	
	@Override
  	public void onPause() {
    	// The banner is paused before the activity pauses.
    	adView.pause();
    	super.onPause();
  	}

  	@Override
  	public void onResume() {
    	super.onResume();
    	// The banner resumes only after the activity has resumed.
    	adView.resume();
  	}

  	@Override
  	public void onDestroy() {
    	// Releases the banner before the activity is torn down.
    	adView.destroy();
    	super.onDestroy();
  }
}
