/*
 * Shows a full-screen alarm screen while AlarmKlaxon sounds: a clock drawn from a widget's saved
 * look, a photo swinging behind it, the time, the alarm message, and Dismiss and Snooze buttons,
 * with the keyguard held off. onCreate loads the alarm through Alarms.getAlarm, which reports back
 * into reportAlarm, then reads the per-widget preferences keyed by the widget id that call
 * supplied. A Handler posts runnable every 200 ms; each run steps the photo angle and invalidates
 * GraphicsView, whose onDraw reads the activity's fields directly. Dismiss, Snooze, the klaxon's
 * kill callback and onStop each stop the klaxon and call releaseLocks.
 */
package widget.clockfree;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Calendar;

public class AlarmAlert extends Activity implements Alarms.AlarmSettings {

	/** Number of minutes to snooze the alarm when the snooze button is hit. */
	private static final int SNOOZE_MINUTES = 10;

    /**
     * Degrees added or taken per tick; runnable turns around at 90 and 270, so the photo sweeps a
     * half circle through 0/360 between those angles.
     */
    private static final int PHOTO_ROTATION_STEP = 30;
    /**
     * Milliseconds between ticks, about five animation steps per second.
     */
    private static final int PHOTO_ROTATION_PERIOD = 200;

    private SharedPreferences config;
    private AdView adView;

    private  String workingFilename;

    /**
     * Frame, digit, hand and shape numbers are 1-based: onDraw subtracts 1 before indexing the
     * ClockSetting arrays.
     */
    private int currFrameNum = 0;
    private int currDigitNum = 0;
    private int currHandNum = 0;
    private int currShapeNum = 0;
    private int currPhotoX = 0;
    private int currPhotoY = 0;
    /**
     * Zoom is in tenths, so 10 draws the photo at its base size and 15 at one and a half times.
     */
    private int currPhotoZoom = 0;

    /**
     * Fractional hours with minutes folded in, fixed once in onCreate, so the hands do not move
     * while the screen stays up.
     */
    private float mHour;
    private float mMinutes;

    private Time mCalendar;

    /**
     * Reloaded from resources on every draw; the fields only hold the latest ones.
     */
    private Drawable mHourHand;
    private Drawable mMinuteHand;

    private Button btnDismiss;
    private Button btnSnooze;

    private GraphicsView gView;

    /**
     * After onCreate screenHeight excludes the two button heights, so it is the height of the
     * clock area, not the display.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Pivot for both hands: the centre of the clock area, which is also where the frame is
     * centred.
     */
    private int rotateCenterX = 0;
    private int rotateCenterY = 0;

    /**
     * Current photo angle; onCreate resets it to 0 before the first tick. rightRotating gives the
     * swing direction and also the colour of the time text.
     */
    private int mRoatationDegree = 270;
    private boolean rightRotating = true;

    /**
     * Set to null once the animation is stopped, and every use checks for null so removing the
     * callbacks twice does no harm.
     */
    private Handler mHandler = new Handler();

    private int btnHeight = 0;
    private int btnWidth = 0;

    /**
     * Starts empty so onDraw can measure and draw it even if reportAlarm never sets it.
     */
    private String mAlarmMessage ="";

	private int mAlarmId;
	private boolean mSnoozed;
	private KeyguardManager mKeyguardManager;
	private AlarmKlaxon mKlaxon;
	/**
	 * Non-null only while this activity holds the keyguard disabled.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	/*
	 * Filled in by reportAlarm()
	 */
	private int mWidgetId = 0;
	private int mVolume = 0;


	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the lock screen away each time the alarm screen comes to the front.
		disableKeyguard();
         adView.resume();
	}

	 @Override
	 protected void onDestroy() {
	     // Destroy the AdView.
		  adView.destroy();
		  if (mHandler != null)
          {
              // Removes pending ticks so runnable does not invalidate a view that is being torn
              // down.
              mHandler.removeCallbacks(runnable);
              mHandler = null;
          }
	     super.onDestroy();
	 }

	 @Override
	    protected void onPause() {
	        adView.pause();
	        super.onPause();
	        if (mHandler != null)
            {
                // Stops the swing animation while the screen is not in the foreground.
                mHandler.removeCallbacks(runnable);
                mHandler = null;
            }
	    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The flag is static, so it is reset here to let the broken-image toast show once for each
        // alarm screen.
        imageCrashInfoShowed = false;
        Log.v("AlarmAlert.onCreate()");
        setContentView(R.layout.alarm_alert);

        mKlaxon = AlarmKlaxon.getInstance(getBaseContext());
        mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        // -1 when the intent carries no alarm id.
        mAlarmId = getIntent().getIntExtra(Alarms.ALARM_ID, -1);

       /*
        * Get all the alarm related variables via Alarm class.
        */
        Alarms.getAlarm(getBaseContext().getContentResolver(), this, mAlarmId);
        // mWidgetId is only set by reportAlarm, so the preference keys below depend on getAlarm
        // having run first.
        Log.v("AlarmAlert.onCreate() mWidgetId = "+mWidgetId);


        /*
         * Setup the clock frame size so we can play with boundaries
         */

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        btnHeight = screenHeight / ClockSetting.BUTTON_HEIGHT_FACTOR;
        // Each button takes a third of the width: on a 720-pixel display Dismiss spans 0 to 240
        // and Snooze 480 to 720, leaving the middle third empty.
        btnWidth = screenWidth / 3;
        // Reserves two button heights below the clock; the buttons are placed at top margin
        // screenHeight, directly under the clock area.
        screenHeight = screenHeight - (btnHeight * 2);

        rotateCenterX = screenWidth / 2;
        rotateCenterY = screenHeight / 2;

        mCalendar = new Time();
        mCalendar.setToNow();

        int hour = mCalendar.hour;
        int minute = mCalendar.minute;
        int second = mCalendar.second;

        // At 7:30:00, mMinutes is 30.0 and mHour is 7 + 30/60 = 7.5.
        mMinutes = minute + second / 60.0f;
        mHour = hour + mMinutes / 60.0f;

        /*
         * Retrieve all the settings we need to draw the clock
         */
        config = this.getSharedPreferences(ClockSetting.PREFS_NAME, MODE_PRIVATE);

        // Keys are formatted with the widget id so each widget's own look is used; missing keys
        // fall back to item 1 and a zero offset.
        currFrameNum = config.getInt( String.format(ClockSetting.PREFS_FRAME_FIELD_PATTERN, mWidgetId), 1);
        currDigitNum = config.getInt( String.format(ClockSetting.PREFS_DIGIT_FIELD_PATTERN, mWidgetId), 1);
        currHandNum = config.getInt( String.format(ClockSetting.PREFS_HAND_FIELD_PATTERN, mWidgetId), 1);
        currShapeNum = config.getInt( String.format(ClockSetting.PREFS_SHAPE_FIELD_PATTERN, mWidgetId), 1);
        currPhotoX = config.getInt(   String.format(ClockSetting.PREFS_PHOTO_X_FIELD_PATTERN, mWidgetId), 0);
        currPhotoY = config.getInt(   String.format(ClockSetting.PREFS_PHOTO_Y_FIELD_PATTERN, mWidgetId), 0);
        currPhotoZoom = config.getInt(  String.format(ClockSetting.PREFS_PHOTO_ZOOM_FIELD_PATTERN, mWidgetId), ClockSetting.defaultPhotoZoom);

        // The shape chooses the shared image file name; onDraw falls back to a per-widget file if
        // that one is absent.
        if (currShapeNum == ClockSetting.ROUND_SHAPE)
        {
        	workingFilename = ClockSetting.roundFilename;
        }
        else
        {
        	workingFilename = ClockSetting.squareFilename;
        }



        // The drawing view is sized to the clock area and added on top of the layout already set
        // by setContentView.
        gView = new GraphicsView(this);
        gView.setBackgroundColor(Color.BLACK);
	    gView.setId(R.id.alarm_clock_photo);

	    RelativeLayout.LayoutParams lpp = new RelativeLayout.LayoutParams(
	    		screenWidth,screenHeight);

        addContentView(gView, lpp);

		// The first tick moves the angle from 0 to 30.
		mRoatationDegree = 0;
    	// Starts the loop; runnable reposts itself on each run.
    	mHandler.postDelayed(runnable, PHOTO_ROTATION_PERIOD);

        // Set the "Dismiss" click event
        btnDismiss = ((Button) findViewById(R.id.alarm_alert_dismiss));
        btnSnooze = ((Button) findViewById(R.id.alarm_alert_snooze));

        RelativeLayout.LayoutParams lpDismiss = new RelativeLayout.LayoutParams(btnWidth,btnHeight);
        // A top margin of screenHeight puts the buttons just below the clock area.
        lpDismiss.topMargin = screenHeight;
        btnDismiss.setLayoutParams(lpDismiss);
        // mSnoozed is false here unless a snooze was saved earlier in this activity.
        btnDismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                mKlaxon.stop(AlarmAlert.this, mSnoozed);
                releaseLocks();
                finish();
			}
        });


        RelativeLayout.LayoutParams lpSnooze = new RelativeLayout.LayoutParams(btnWidth,btnHeight);
        lpSnooze.topMargin = screenHeight;
        // A left margin of two button widths puts Snooze in the rightmost third.
        lpSnooze.leftMargin = btnWidth*2;
        btnSnooze.setLayoutParams(lpSnooze);
        // Set focus to the snooze button initially
        btnSnooze.requestFocus();
        btnSnooze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	 			// Snooze
        	    final long snoozeTime =
	 	        	System.currentTimeMillis() + (1000 * 60 * SNOOZE_MINUTES);
	 	        // If another alarm is due before the snooze time, no snooze is saved and the toast
	 	        // names that alarm's time instead; for example, at 7:00 a snooze would fire at
	 	        // 7:10, so an alarm due at 7:05 wins.
	 	        long minAlarmTime =
	 	        	Alarms.calculateNextAlert(AlarmAlert.this).getAlert();
	 	        if (minAlarmTime < snoozeTime) {
	 	        	Calendar c = Calendar.getInstance();
	 	        	c.setTimeInMillis(minAlarmTime);
	 	        	Toast.makeText(AlarmAlert.this,
	 	        		getString(R.string.alarm_alert_snooze_not_set, Alarms.formatTime(AlarmAlert.this, c)),
	 	        		Toast.LENGTH_LONG).show();
	 	        } else {
	 	        	Toast.makeText(AlarmAlert.this,
	 	        		getString(R.string.alarm_alert_snooze_set, SNOOZE_MINUTES),
	 	        		Toast.LENGTH_LONG).show();
	 	    	    // The snooze is saved before setNextAlert so the rescheduling can take it into
	 	    	    // account, and mSnoozed is passed to the klaxon's stop.
	 	    	    Alarms.saveSnoozeAlert(
	 	        		AlarmAlert.this, mAlarmId, snoozeTime);
	 	    	    Alarms.setNextAlert(AlarmAlert.this);
	 	    	    mSnoozed = true;
	 	        }

	 	    	// Turn off the alarm
	 	    	mKlaxon.stop(AlarmAlert.this, mSnoozed);
	 			// Both branches stop the sound, drop the locks and close the screen.
	 			releaseLocks();
	 			finish();
			}
        });

        Alarms.disableSnoozeAlert(this);
        Alarms.disableAlert(this, mAlarmId);
        // Runs after the two disable calls so the next alert is computed from the schedule they
        // have just changed.
        Alarms.setNextAlert(this);

        // When the klaxon kills itself the screen stays open: it shows the silenced notice, stops
        // the animation and disables Snooze but does not finish. onNewIntent enables Snooze again
        // and hides the notice.
        mKlaxon.setKillerCallback(new AlarmKlaxon.KillerCallback() {
			@Override
			public void onKilled() {
                // Alarm killed
                TextView silencedText = ((TextView) findViewById(R.id.silencedText));
                silencedText.setText(getString(R.string.alarm_alert_alert_silenced, 1));
                silencedText.setVisibility(View.VISIBLE);
                if (mHandler != null)
                {
                    mHandler.removeCallbacks(runnable);
                    mHandler = null;
                }
      		    btnSnooze.setEnabled(false);
      			// Turn off the alarm
      	    	mKlaxon.stop(AlarmAlert.this, mSnoozed);
      			releaseLocks();
			}
		});

        // The bundle is null on a fresh start; onSaveInstanceState hands the klaxon its out bundle
        // so it can restore its own state here.
        mKlaxon.restoreInstanceState(this,icicle);

         adView = (AdView) findViewById(R.id.adView);

        // The request also marks the emulator as a test device.
        AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .addTestDevice("YOUR_TEST_DEVICE_ID")  // Test Android device
        .build();
          // The ad view comes from the layout; its pause, resume and destroy calls follow the
          // activity's lifecycle.
          adView.loadAd(adRequest);

    }

    /*
     * Swings the photo back and forth and redraws the clock.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Angle sequence: 0, 30, 60, 90, 60, 30, 0, 330, 300, 270, 300, 330, 360, 30, and so
            // on, swinging between 90 and 270 through the top.
            if (rightRotating)
            {
                if (mRoatationDegree == 360)
                {
                    // 360 becomes 30, not 390, so the angle stays within 0 to 360.
                    mRoatationDegree = PHOTO_ROTATION_STEP;
                }
                else if (mRoatationDegree == 90)
                {
                    rightRotating = false;//change the direction
                    mRoatationDegree-=PHOTO_ROTATION_STEP;

                }
                else
                {
                    mRoatationDegree+=PHOTO_ROTATION_STEP;
                }
            }
            else
            {
                if (mRoatationDegree == 0)
                {
                    // 0 wraps to 330 on the way left.
                    mRoatationDegree = 360 - PHOTO_ROTATION_STEP;
                }
                else if (mRoatationDegree == 270)
                {
                    rightRotating = true;//change the direction
                    mRoatationDegree+=PHOTO_ROTATION_STEP;
                }
                else
                {
                    mRoatationDegree-=PHOTO_ROTATION_STEP;
                }
            }

            // onDraw reads the new angle and direction on its next pass.
            gView.invalidate();

           // Reposting keeps the loop going until the callbacks are removed.
           mHandler.postDelayed(runnable, PHOTO_ROTATION_PERIOD);
        }

    };

    /**
     * Callback from Alarms class
     */
	@Override
	public void reportAlarm(int idx, boolean enabled, int hour, int minutes,
			Alarms.DaysOfWeek daysOfWeek, boolean vibrate, String message,
			String alert, int widgetID, int volume) {
		// Only the widget id, message and volume are kept; the other reported values are not
		// stored.
		mWidgetId = widgetID;
		mAlarmMessage = message;
		mVolume = volume;
	}


	/**
	 * Static, so it is shared by every instance; onCreate resets it.
	 */
	private static boolean imageCrashInfoShowed;

    /**
     * Reads its state from the hosting AlarmAlert by casting getContext, so it must be created
     * with that activity as its context.
     */
    private static class GraphicsView extends View {
        public GraphicsView(Context context) {
            super(context);
        }

        @Override protected void onDraw(Canvas canvas) {
            // Paint order: rotated photo, frame, digits, hour hand, minute hand, time text, then
            // the message. Each later layer covers the earlier ones.
            super.onDraw(canvas);
            AlarmAlert context = (AlarmAlert) getContext();

            Paint backPaint = new Paint();
            backPaint.setAntiAlias(true);

            // The time text is green while swinging right and yellow while swinging left, so it
            // changes colour at each turn.
            if (context.rightRotating)
            {
            	backPaint.setColor(Color.GREEN);
            }
            else
            {
            	backPaint.setColor(Color.YELLOW);
            }

            // The time text is as tall as a button.
            backPaint.setTextSize(context.btnHeight);

            Bitmap clockBmp = null;

		    // First choice is the shared image for the shape, in the image folder on external
		    // storage.
		    String fileSrc = Environment.getExternalStorageDirectory().toString() +
		                     File.separator + ClockSetting.imageFolderName +
		                     File.separator + context.workingFilename + ClockSetting.imageFileExt;
		    BitmapFactory.Options op = new BitmapFactory.Options();

            op.inJustDecodeBounds = false;

		    File f = new File(fileSrc);

            // Then the per-widget file named with the widget id, and last the bundled default
            // image.
            if(f.exists()) {
              clockBmp = BitmapFactory.decodeFile(fileSrc,op);
            }
            else
            {
                String fileSrcPerWidget = null;
                if (context.currShapeNum == ClockSetting.ROUND_SHAPE)
                {
                    fileSrcPerWidget = Environment.getExternalStorageDirectory().toString() +
                            File.separator + ClockSetting.imageFolderName +
                            File.separator + context.mWidgetId + ClockSetting.roundFilenameExt + ClockSetting.imageFileExt;
                }
                else
                {
                    fileSrcPerWidget = Environment.getExternalStorageDirectory().toString() +
                            File.separator + ClockSetting.imageFolderName +
                            File.separator + context.mWidgetId + ClockSetting.squareFilenameExt + ClockSetting.imageFileExt;
                }

                File fWidget = new File(fileSrcPerWidget);
                if(fWidget.exists()) {
                    clockBmp = BitmapFactory.decodeFile(fileSrcPerWidget,op);
                }
                else
                  clockBmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_image); // always show default image if we don't find an image
			}

            // decodeFile returns null for a file it cannot read; the default image is used then,
            // and if even that cannot be decoded nothing is drawn.
            if (clockBmp==null) {
            	if (!imageCrashInfoShowed) {
	            	imageCrashInfoShowed=true;
	            	Toast.makeText(context, "Sorry, the image is crashed.", Toast.LENGTH_SHORT).show();
            	}
            	clockBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_image);
            	if (clockBmp==null) return;
            }

		    // Frame numbers are 1-based in preferences, hence the -1.
		    Bitmap frameBmp = BitmapFactory.decodeResource(getResources(),ClockSetting.clockFrames[context.currFrameNum-1]);

		    // Scale a photo smaller than the frame up to the frame size
            if (clockBmp.getHeight()<frameBmp.getHeight()) {
            	// Width and height are stretched separately, so the aspect ratio can change: a
            	// 200x150 photo under a 400x400 frame scales by 2.0 and 2.67 to 400x400. Only the
            	// height is compared, not the width.
            	int width = clockBmp.getWidth();
            	int height = clockBmp.getHeight();
            	float destWidth = frameBmp.getWidth();
            	float destHeight = frameBmp.getHeight();
            	float scaleWidth = destWidth / width;
            	float scaleHeight = destHeight / height;
            	Matrix matrix = new Matrix();
            	matrix.postScale(scaleWidth, scaleHeight);
            	clockBmp = Bitmap.createBitmap(clockBmp, 0, 0, width, height, matrix, false);
            }

            int clockBitmapOriWidth = clockBmp.getWidth();
            int clockBitmapOriHeight = clockBmp.getHeight();

            // A zoom of 15 gives 1.5, so a 400x400 photo becomes 600x600.
            float scaleRatio = ((float)context.currPhotoZoom)/10;
            Bitmap zoomInBmp = Bitmap.createScaledBitmap(clockBmp,
            		(int)(clockBmp.getWidth()*scaleRatio), (int)(clockBmp.getHeight()*scaleRatio), false);

            int width = (int)(clockBmp.getWidth()*scaleRatio);
            int height = (int)(clockBmp.getHeight()*scaleRatio);
            // The crop covers the whole zoomed bitmap, since width and height are its full size.
            clockBmp = Bitmap.createBitmap(zoomInBmp, 0, 0, width, height);

             /*
			  * The position is calculated based on "clockBitmapOriXXX" not "clockBitmapXXX",
              * so it always uses the original photo size
			  */
            int clockBitmapX = (context.screenWidth - clockBitmapOriWidth)/2;
            // On a 720-wide area a 400-wide photo starts at x = 160; zoomed to 600 it still starts
            // there and grows right and down.
            int clockBitmapY = (context.screenHeight - clockBitmapOriHeight)/2;

            // Positive offsets move the photo left and up.
            clockBitmapX -=context.currPhotoX; //Adjust the movement
            clockBitmapY -=context.currPhotoY;

            // Save the current matrix
            canvas.save();
            /*
             * Rotate the canvas matrix
             */
            canvas.rotate(context.mRoatationDegree,
            		 clockBmp.getWidth()/2 + clockBitmapX, clockBmp.getHeight()/2 + clockBitmapY);
            // The pivot is the centre of the zoomed bitmap at its drawn position, so the photo
            // swings about its own centre.
            canvas.drawBitmap(clockBmp,  clockBitmapX, clockBitmapY, null);
            // Roll back the last rotation.
            canvas.restore();

            // The frame is centred in the clock area; the digits are drawn at the same corner, so
            // they line up when their image matches the frame size.
            int frameBmpX = (context.screenWidth - frameBmp.getWidth())/2;
            int frameBmpY = (context.screenHeight - frameBmp.getHeight())/2;

            canvas.drawBitmap(frameBmp,frameBmpX,frameBmpY,null);

            Bitmap digitBmp = BitmapFactory.decodeResource(getResources(),ClockSetting.clockDigits[context.currDigitNum-1]);
            canvas.drawBitmap(digitBmp,frameBmpX,frameBmpY,null);
         // Save the current matrix
	        canvas.save();

	        /*
	         * Rotate the canvas matrix
	         */
	        canvas.rotate(context.mHour / 12.0f * 360.0f, context.rotateCenterX, context.rotateCenterY);

	        // At mHour 7.5 the hour hand turns 7.5 / 12 * 360 = 225 degrees. Bounds are centred on
	        // the pivot, so a hand image must have its pivot at its centre.
	        context.mHourHand = getResources().getDrawable(ClockSetting.clockHands[context.currHandNum-1][0]);
	        int w = context.mHourHand.getIntrinsicWidth();
	        int h = context.mHourHand.getIntrinsicHeight();
	        context.mHourHand.setBounds(context.rotateCenterX - w / 2, context.rotateCenterY - h / 2, context.rotateCenterX + w / 2, context.rotateCenterY + h / 2);
	        context.mHourHand.draw(canvas);

	        // Roll back the last rotation.
	        canvas.restore();

	        // Save the current matrix
	        canvas.save();

	        /*
	         * Rotate the canvas matrix
	         */
	        canvas.rotate(context.mMinutes / 60.0f * 360.0f, context.rotateCenterX, context.rotateCenterY);
	        // At 30 minutes the minute hand turns 180 degrees.
	        context.mMinuteHand = getResources().getDrawable(ClockSetting.clockHands[context.currHandNum-1][1]);
	        w = context.mMinuteHand.getIntrinsicWidth();
	        h = context.mMinuteHand.getIntrinsicHeight();
	        context.mMinuteHand.setBounds(context.rotateCenterX - w / 2, context.rotateCenterY - h / 2, context.rotateCenterX + w / 2, context.rotateCenterY + h / 2);
	        context.mMinuteHand.draw(canvas);

	        // Roll back the last rotation.
	        canvas.restore();

	        // Time.hour runs 0 to 23, so this is 24-hour time padded to two digits: 7.5 hours and
	        // 5.0 minutes give "07 : 05".
	        String currTimeStr = "";
	        if (context.mHour < 10){
	        	currTimeStr+="0" + ((int)context.mHour)+" : ";
	        }
	        else
	        {
	        	currTimeStr+=((int)context.mHour)+" : ";
	        }
	        if(context.mMinutes < 10){
	        	currTimeStr+="0" + ((int)context.mMinutes);
	        }
	        else
	        {
	        	currTimeStr+=((int)context.mMinutes);
	        }

	    	// Centred horizontally, with its baseline one button height below the bottom of the
	    	// frame.
	    	canvas.drawText(currTimeStr,(context.screenWidth - backPaint.measureText(currTimeStr))/2, frameBmpY + frameBmp.getHeight()+context.btnHeight, backPaint);

	        // Text for alarm message
	    	backPaint.setColor(Color.WHITE);
	        // The message is white at half the time-text size and starts at the top of the clock
	        // area.
	        backPaint.setTextSize(context.btnHeight/2);

	        int messageTextWidth = (int)backPaint.measureText(context.mAlarmMessage);

            // Wrapping is only tried when the whole message is wider than the screen.
            if (messageTextWidth > context.screenWidth)
            {
                int lineNum = 1;
                int startFindingPos = 0;
                int messageTextLen = context.mAlarmMessage.length();

                // Wrap the message over at most 5 lines
                for (int i = startFindingPos; (i< messageTextLen) && (lineNum <= 5); i++) {
                    // Measures the text from the current line start up to, but not including,
                    // index i; the first prefix too wide ends the line.
                    int testLen = (int)backPaint.measureText(context.mAlarmMessage.subSequence(startFindingPos, i).toString());

                    if (testLen > context.screenWidth)
                    {

                        if (((i-1) %2) != 0)
                        {
                            i--; //backward 1 to have odd string length
                        }
                        // The n-th line's baseline is at n half-button-heights: with btnHeight
                        // 100, lines sit at 50, 100, 150 and so on.
                        canvas.drawText(context.mAlarmMessage.subSequence(startFindingPos, i-1).toString(),
                                0, (context.btnHeight/2)*lineNum, backPaint);
                        lineNum++;
                        // The next line starts where this one was cut.
                        startFindingPos = i-1;
                    }
                }
                // Rest of the text; it may still exceed the width
                if (startFindingPos < messageTextLen)
                {
                    // Leftover text goes on the next line if at most five lines are used;
                    // otherwise "..." is drawn on the sixth.
                    if (lineNum <= 5)
                        canvas.drawText(context.mAlarmMessage.subSequence(startFindingPos, messageTextLen).toString(),
                                0, (context.btnHeight/2)*lineNum, backPaint);
                    else
                        canvas.drawText("...",
                                0, (context.btnHeight/2)*lineNum, backPaint);
                }

            }
            else
	          canvas.drawText(context.mAlarmMessage,
	        		  0, context.btnHeight/2, backPaint);

        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // A new alarm can arrive while this screen is up. Its id is reloaded and reportAlarm
        // updates the widget id and message, but the clock look and time read in onCreate are not
        // read again.
        super.onNewIntent(intent);

        // Enable the snooze button again because this is a new alarm
		btnSnooze.setEnabled(true);

        disableKeyguard();

        mAlarmId = intent.getIntExtra(Alarms.ALARM_ID, -1);
        Alarms.getAlarm(getBaseContext().getContentResolver(), this, mAlarmId);

        TextView silencedText = ((TextView) findViewById(R.id.silencedText));
        // Hides the notice shown by the kill callback.
        silencedText.setVisibility(View.GONE);
        Alarms.setNextAlert(this);

		// Discard the old intent and save the new one.
		setIntent(intent);
    }

    @Override
    protected void onStop() {
		super.onStop();
		// Leaving the screen ends the alarm, passing whatever snooze state has been set.
		mKlaxon.stop(this, mSnoozed);
		releaseLocks();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Only the klaxon's state is saved; onCreate hands the bundle back to it.
    	mKlaxon.onSaveInstanceState(outState);
	}

    /**
     * Re-enable the keyguard if it was disabled.
     */
    private synchronized void enableKeyguard() {
		// The null check makes a repeat call do nothing, so releaseLocks can run from a button and
		// again from onStop.
		if (mKeyguardLock != null) {
		    mKeyguardLock.reenableKeyguard();
		    mKeyguardLock = null;
		}
    }

    /**
     * Disable the keyguard from showing.
     */
    private synchronized void disableKeyguard() {
		// Creates at most one lock, so repeated onResume calls do not stack lock requests.
		if (mKeyguardLock == null) {
		    mKeyguardLock = mKeyguardManager.newKeyguardLock("AlarmClock");
		    mKeyguardLock.disableKeyguard();
		}
    }

    private synchronized void releaseLocks() {
    	// Release the alarm wake lock.
    	AlarmAlertWakeLock.release();
		// Re-enabling the keyguard comes after the wake lock is released; both run whenever the
		// alarm stops.
		enableKeyguard();
    }
}
