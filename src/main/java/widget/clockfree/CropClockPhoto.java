/*
 * Lets the user cut a square from a photo file under a clock frame and save it. onCreate decodes
 * the file named by the "imageFilePath" extra, scales it so its shorter side equals the square
 * size, and centres the cut. CropView draws the photo shifted by the cut's offsets with the frame
 * over the square, and sends touches to drag(), which moves the offsets. The frame and shape
 * buttons change the state that onDraw reads. OK writes the files through saveCrop, then returns
 * the frame and shape numbers in the result intent.
 */
package widget.clockfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crop screen for a picked or captured photo. The photo is scaled so that its shorter side fills
 * the square of ClockSetting.destWidthPixel and dragged to choose the cut, under the chosen frame.
 * OK writes the shared square and round files and returns frame and shape; Gallery returns
 * result code 1 so that ClockSetting opens the gallery; Back cancels.
 */
public class CropClockPhoto extends Activity {
	/**
	 * Scaled photo, at least mSquare in each dimension, so the cut always fits inside it.
	 */
	private Bitmap mPhoto;
	private Bitmap mFrame;
	private int mSquare;
	/** Top-left corner of the cut inside mPhoto. */
	private int mOffsetX, mOffsetY;
	private float mLastX, mLastY;
	/**
	 * currFrameNum is 1-based, running from 1 to clockFrames.length.
	 */
	private int currFrameNum, currShapeNum;
	private CropView mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so any finish before OK, including a bad file or a failed save, returns
		// canceled.
		setResult(RESULT_CANCELED);
		Bundle bundle = getIntent().getExtras();
		currFrameNum = bundle.getInt(ClockSetting.CURR_FRAME_NUM, 1);
		currShapeNum = bundle.getInt(ClockSetting.CURR_SHAPE_NUM, ClockSetting.ROUND_SHAPE);

		Bitmap photo = BitmapFactory.decodeFile(bundle.getString("imageFilePath"));
		if (photo == null) {
			Toast.makeText(this, "Sorry, the image is crashed.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		mSquare = ClockSetting.destWidthPixel;
		// A 1000×750 photo with mSquare 300 gives scale 0.4 and 400×300; Math.max keeps rounding
		// from leaving a side below mSquare.
		float scale = (float) mSquare / Math.min(photo.getWidth(), photo.getHeight());
		mPhoto = Bitmap.createScaledBitmap(photo, Math.max(mSquare, Math.round(photo.getWidth() * scale)),
				Math.max(mSquare, Math.round(photo.getHeight() * scale)), true);
		// Centres the cut: for 400×300 with mSquare 300, offsets 50 and 0.
		mOffsetX = (mPhoto.getWidth() - mSquare) / 2;
		mOffsetY = (mPhoto.getHeight() - mSquare) / 2;
		// Runs before mView exists, which is why loadFrame checks it for null.
		loadFrame();

		setContentView(R.layout.crop_clock_photo);
		mView = new CropView(this);
		mView.setBackgroundColor(Color.BLACK);
		((FrameLayout) findViewById(R.id.crop_photo_area)).addView(mView);

		findViewById(R.id.crop_previous).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Wraps, from frame 1 to the last here and from the last to 1 below.
				currFrameNum = (currFrameNum == 1) ? ClockSetting.clockFrames.length : currFrameNum - 1;
				loadFrame();
			}
		});
		findViewById(R.id.crop_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currFrameNum = (currFrameNum == ClockSetting.clockFrames.length) ? 1 : currFrameNum + 1;
				loadFrame();
			}
		});
		findViewById(R.id.crop_shape).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currShapeNum = (currShapeNum == ClockSetting.ROUND_SHAPE)
						? ClockSetting.SQUARE_SHAPE : ClockSetting.ROUND_SHAPE;
				mView.invalidate();
			}
		});
		findViewById(R.id.crop_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					saveCrop();
				} catch (IOException e) {
					// On a failed write the activity ends with the canceled result set at the
					// start.
					e.printStackTrace();
					finish();
					return;
				}
				Intent intent = new Intent();
				intent.putExtra(ClockSetting.CURR_FRAME_NUM, currFrameNum);
				intent.putExtra(ClockSetting.CURR_SHAPE_NUM, currShapeNum);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		findViewById(R.id.crop_gallery).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Result code 1 is neither RESULT_OK (-1) nor RESULT_CANCELED (0).
				setResult(1);
				finish();
			}
		});
		findViewById(R.id.crop_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void loadFrame() {
		// The array index is one less than the 1-based frame number.
		mFrame = BitmapFactory.decodeResource(getResources(), ClockSetting.clockFrames[currFrameNum - 1]);
		if (mView != null) {
			mView.invalidate();
		}
	}

	/**
	 * Writes the cut as the shared square file, and the same cut with everything outside its
	 * inscribed circle transparent as the shared round file.
	 */
	private void saveCrop() throws IOException {
		Bitmap square = Bitmap.createBitmap(mPhoto, mOffsetX, mOffsetY, mSquare, mSquare);
		// A new ARGB_8888 bitmap starts fully transparent, so the corners outside the drawn circle
		// stay transparent.
		Bitmap round = Bitmap.createBitmap(mSquare, mSquare, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Both bitmaps are mSquare wide, so the shader samples the cut at the same coordinates;
		// centre and radius mSquare/2 give the inscribed circle.
		paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(round).drawCircle(mSquare / 2f, mSquare / 2f, mSquare / 2f, paint);
		writePng(square, ClockSetting.squareFilename);
		writePng(round, ClockSetting.roundFilename);
	}

	private static void writePng(Bitmap bitmap, String name) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(),
				ClockSetting.imageFolderName + File.separator + name + ClockSetting.imageFileExt);
		// The stream is closed in finally even when compress throws.
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	/** Moves the cut with the finger, keeping it inside the photo. */
	private boolean drag(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Offsets move against the finger so the photo follows it: dragging 20 px right lowers
			// mOffsetX by 20, clamped to 0 through width − mSquare; for 400×300, x stays in 0–100
			// and y at 0.
			mOffsetX = Math.max(0, Math.min(mPhoto.getWidth() - mSquare, mOffsetX - (int) (event.getX() - mLastX)));
			mOffsetY = Math.max(0, Math.min(mPhoto.getHeight() - mSquare, mOffsetY - (int) (event.getY() - mLastY)));
			mView.invalidate();
		}
		// Stored on every event, ACTION_DOWN included, so the first move is measured from the
		// touch point.
		mLastX = event.getX();
		mLastY = event.getY();
		// Returning true takes the whole gesture, so move events keep arriving.
		return true;
	}

	private static class CropView extends View {
		CropView(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// CropView is only made in onCreate with the activity as its context, so the cast
			// holds.
			return ((CropClockPhoto) getContext()).drag(event);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			CropClockPhoto context = (CropClockPhoto) getContext();
			// The square sits centred in the view; drawing the photo at minus the offsets puts the
			// cut exactly inside it.
			int left = (getWidth() - context.mSquare) / 2;
			int top = (getHeight() - context.mSquare) / 2;
			canvas.drawBitmap(context.mPhoto, left - context.mOffsetX, top - context.mOffsetY, null);
			// The frame is stretched to fill the square whatever its own size.
			canvas.drawBitmap(context.mFrame, null,
					new Rect(left, top, left + context.mSquare, top + context.mSquare), null);
			// The round shape only adds a white outline of the inscribed circle; saveCrop writes
			// both files either way.
			if (context.currShapeNum == ClockSetting.ROUND_SHAPE) {
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);
				paint.setColor(Color.WHITE);
				canvas.drawCircle(left + context.mSquare / 2f, top + context.mSquare / 2f, context.mSquare / 2f, paint);
			}
		}
	}
}
