/*
 * Runs as a thread that draws an animated radar-style clock onto a wallpaper surface. The engine
 * creates it, calls setSettings and setSurfaceSize to load scaled bitmaps, and then drives the
 * draw loop with resumePainting, pausePainting and stopPainting. Each frame is drawn while the
 * loop holds this object's monitor, and setSurfaceSize reloads bitmaps under the same monitor, so
 * a frame never sees half-loaded images. The thread starts parked and must not be resumed before
 * the bitmaps exist, because Draw uses them without checks. Touch callbacks move the clock by a
 * screen-fraction offset that is added to the stored position on release.
 */
package ru.dorneza.android.wallpaper.radarclockfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.SurfaceHolder;

import java.util.Calendar;

public class WallpaperRadarClockFreePainting extends Thread
{
	/**
	 * Milliseconds slept after each frame; the sleep happens while the monitor and the canvas are
	 * still held.
	 */
	private static final int SLEEP_STEP = 30;
	
	/**
	 * When false, the loop ends after its current pass.
	 */
	private boolean run_ = false;
	/**
	 * When true, the loop waits on the monitor instead of drawing; the constructor sets it, so
	 * nothing is drawn before resumePainting.
	 */
	private boolean wait_ = false;
	private SurfaceHolder surfaceHolder;
	/**
	 * Surface size in pixels; it starts at 1 so the touch divisions have a non-zero divisor before
	 * setSurfaceSize runs.
	 */
	private float width_ = 1.0f, height_ = 1.0f;
	private Paint backgroundPainter_ = null;
	private Context context = null;
	
	/**
	 * Seconds per full turn of the sweep; for example, 10 gives 10000 ms per turn, or six turns
	 * per minute.
	 */
	private float period_ = 10.0f;		// seconds
	/**
	 * Clock size as a fraction of the surface; background_index_ is 1-based.
	 */
	private float size_ = 0.6f;
	private int background_index_ = 0;

	/**
	 * Clock centre as a fraction of the surface width and height; 0.5 is the middle.
	 */
	private float pos_x_ = 0.5f;
	private float pos_y_ = 0.5f;

	/**
	 * Touch-down point as a fraction of the surface.
	 */
	private float start_pos_x_ = 0.0f;
	private float start_pos_y_ = 0.0f;

	/**
	 * Offset of the drag in progress, in the same fractions; Draw adds it to the position, and
	 * onMouseUp folds it in.
	 */
	private float delta_pos_x_ = 0.0f;
	private float delta_pos_y_ = 0.0f;

	/**
	 * Static, so every instance shares it, and each constructor overwrites it.
	 */
	private static long offset = 0l;
		
	// Private bitmaps for drawing
	private Bitmap mBackground = null;
	private Bitmap mClockBackground = null;
	private Bitmap mArrowHour = null;
	private Bitmap mArrowMinute = null;
	private Bitmap mGrad = null;
	private Bitmap mNoise = null;
	private Bitmap mFace = null;

	// Painters
	private Paint HourPaint;
	private Paint MinutePaint;
	private Paint GradPaint;
	private Paint NoisePaint;

	// Matrix for rotate
	private Matrix matrix;
	
	public WallpaperRadarClockFreePainting(SurfaceHolder holder, Context context)
	{
		this.surfaceHolder = holder;
		this.context = context;
		
		// Starts parked: the engine resumes the thread only after setSurfaceSize has loaded the
		// bitmaps.
		wait_ = true;
		backgroundPainter_ = new Paint();
		backgroundPainter_.setAntiAlias(true);
		backgroundPainter_.setFilterBitmap(true);
		backgroundPainter_.setDither(true);

		HourPaint = new Paint();
		HourPaint.setAntiAlias(true);
		HourPaint.setFilterBitmap(true);
		HourPaint.setDither(true);

		MinutePaint = new Paint();
		MinutePaint.setAntiAlias(true);
		MinutePaint.setFilterBitmap(true);
		MinutePaint.setDither(true);
		
		GradPaint = new Paint();
		GradPaint.setAntiAlias(true);
		GradPaint.setFilterBitmap(true);
		GradPaint.setDither(true);
		
		NoisePaint = new Paint();
		NoisePaint.setAntiAlias(true);
		// DARKEN keeps the darker of the noise and the pixels beneath it, so the noise can only
		// darken the clock.
		NoisePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

		matrix = new Matrix();
		
		// Local time zone offset in minutes, including daylight saving
		offset = (Calendar.getInstance().get(Calendar.ZONE_OFFSET)+
				Calendar.getInstance().get(Calendar.DST_OFFSET)) / 60000;

	}
	public float getPosX() {
		return pos_x_;
	}
	public float getPosY() {
		return pos_y_;
	}
	
	/**
	 * Each pass takes the monitor and then either waits or locks the canvas, draws, sleeps and
	 * posts the frame. Because the sleep also runs under the monitor, callers of setSurfaceSize
	 * can block for up to one frame plus 30 ms.
	 */
	public void run()
	{
		run_ = true;
		Canvas canvas = null;
		while( run_ )
		{
			synchronized( this ) {
				if( wait_ )
					try
					{
						// Woken by pause, resume, stop or setSurfaceSize. The outer loop then
						// re-checks run_ and wait_. A stop that came after the loop's check has
						// already notified, so run_ is read again here before waiting.
						if( run_ )
							wait();
					}	
					catch( Exception e )
					{
						e.printStackTrace();
					}
				else
					if( surfaceHolder != null )
					{
						try
						{
							// lockCanvas can return null; Draw then throws, the exception is
							// printed below, and the frame is skipped.
							canvas = surfaceHolder.lockCanvas(); 
							Draw(canvas);
							sleep(SLEEP_STEP);
						}
						catch( Exception ex )
						{
							ex.printStackTrace();
						}
						finally
						{
							// Posts only a canvas that was actually locked.
							if(canvas != null && surfaceHolder != null ) {
									try { surfaceHolder.unlockCanvasAndPost(canvas); }
									catch( Exception e ) { e.printStackTrace(); }
							}
						}
					}
			}

		}
	}
	/**
	 * The flag is set before notify, so the woken loop reads it on its next check and goes back to
	 * waiting.
	 */
	public void pausePainting()
	{
		wait_ = true;
		synchronized( this )
		{
			notify();
		}	
	}
	
	public void resumePainting()
	{
		wait_ = false;
		synchronized( this )
		{
			notify();
		}			
	}
	
	/**
	 * The loop exits after its current frame; onSurfaceDestroyed joins the thread to wait for that
	 * exit.
	 */
	public void stopPainting()
	{
		run_ = false;
		synchronized( this )
		{
			notify();
		}			
	}
	
	/**
	 * size is a percentage, so 60 becomes 0.6. Position and period are read on every frame.
	 * Bitmaps are reloaded only when the size or background changes.
	 */
	public void setSettings(float period, float size, int background, float pos_x, float pos_y)
	{
		boolean isGlobalChange = false;
		pos_x_ = pos_x;
		pos_y_ = pos_y;
		
		period_ = period;
		
		float now_size = size / 100.0f;
		// An exact float compare is enough here because the same percentage always divides to the
		// same quotient, so unchanged settings cause no reload.
		if( now_size != size_ )
			isGlobalChange = true;
		
		if( background != background_index_ ) 
			isGlobalChange = true;

		size_ = now_size;
		background_index_ = background;
				
		// This reuses the current surface size. When called from onSurfaceCreated, width_ and
		// height_ are still 1, so with a size of 0.6 every target is (int)0.6 = 0, and loadBitmap
		// keeps the images unscaled until onSurfaceChanged reloads them.
		if( isGlobalChange )
			setSurfaceSize((int)width_, (int)height_, background_index_);
		
	}
	// Keeps the dragged clock position inside the screen
	private void moveDeltaToValid() {
		// For example, with pos_x_ = 0.8 the offset is kept in [-0.8, 0.2], so pos_x_ + delta
		// stays within 0 to 1.
		float min_x = -pos_x_;
		float max_x = 1.0f - pos_x_;

		float min_y = -pos_y_;
		float max_y = 1.0f - pos_y_;
		
		if(min_x > delta_pos_x_)
			delta_pos_x_ = min_x;
		
		if(max_x < delta_pos_x_)
			delta_pos_x_ = max_x;
		
		if(min_y > delta_pos_y_)
			delta_pos_y_ = min_y;
		
		if(max_y < delta_pos_y_)
			delta_pos_y_ = max_y;
	}
	public void onMouseDown(int mouse_x, int mouse_y)
	{
		// For example, a touch at x = 540 on a surface 1080 pixels wide stores 0.5.
		start_pos_x_ = mouse_x / width_;
		start_pos_y_ = mouse_y / height_;
	}
	
	public void onMouseMove(int mouse_x, int mouse_y)
	{
		// For example, a touch down at 0.5 that moves to 0.75 gives an offset of 0.25 before the
		// clamp.
		delta_pos_x_ = mouse_x / width_ - start_pos_x_;
		delta_pos_y_ = mouse_y / height_ - start_pos_y_;
		moveDeltaToValid();
	}
	
	public void onMouseUp(int mouse_x, int mouse_y)
	{
		// The final move is clamped once more before it is folded in, and the reset afterwards
		// keeps Draw showing the same spot.
		onMouseMove(mouse_x, mouse_y);
		pos_x_ += delta_pos_x_;
		pos_y_ += delta_pos_y_;		

		start_pos_x_ = 0.0f;
		start_pos_y_ = 0.0f;

		delta_pos_x_ = 0.0f;
		delta_pos_y_ = 0.0f;
	}
	
	/**
	 * Draws the layers from back to front: the background, the clock backing, the hour and minute
	 * hands, the rotating sweep, the noise and then the face. The caller holds the monitor.
	 */
	private  void Draw( Canvas c )
	{
		// The background is centred on the surface, not on the clock position.
		c.drawBitmap(mBackground, (width_/2.0f) - mBackground.getWidth() / 2, (height_/2.0f) - mBackground.getHeight() / 2, backgroundPainter_);

		//Clock
		float real_x = width_ * (pos_x_ + delta_pos_x_);
		float real_y = height_ * (pos_y_ + delta_pos_y_);

		//Clock background
		c.drawBitmap(mClockBackground, real_x - mClockBackground.getWidth() / 2, real_y - mClockBackground.getHeight() / 2, backgroundPainter_);
		
		// Get time

		float s = 0f, m = 0f, h = 0f;

		// The time is shifted to local time, so the remainders below give the local minute and the
		// local 12-hour position.
		long t = Calendar.getInstance().getTimeInMillis();
		t += offset*60*1000;
		// For example, with period 6, 60/6 = 10 turns per minute, so each turn takes 6000 ms, and
		// t % 60000 = 3000 gives 180 degrees.
		s = (float) (360.0f*((t % 60000) * 1.0000/(60000/(60/period_))));
		m = (float) (360.0f*((t % 3600000) * 1.0000/(3600000)));
		// For example, 3:00 gives 10800000 / 43200000 = 0.25 of a turn, which is 90 degrees.
		h = (float) (360.0f*((t % 43200000) * 1.0000/(43200000)));

		// Hour
		float angle_delta = (s-h)%360;
		// Java's % keeps the sign of the dividend, so a negative gap is wrapped into [0, 360).
		if(angle_delta < .0f) angle_delta += 360.0f;
		// A hand is fully opaque just after the sweep passes it and fades linearly to alpha 155
		// just before the next pass. For example, s = 30 and h = 90 give a gap of 300, so the
		// alpha is (int)171.67 = 171.
		HourPaint.setAlpha((int)(255-(100.0f*angle_delta/360.0f)));
		// The hand turns about the bottom centre of its bitmap, and that pivot is then moved onto
		// the clock centre.
		matrix.setRotate(h, mArrowHour.getWidth() / 2.0f, mArrowHour.getHeight() );
		matrix.postTranslate(real_x - mArrowHour.getWidth() / 2, real_y - mArrowHour.getHeight() );
		c.drawBitmap(mArrowHour, matrix, HourPaint);
		
		// Minute
		angle_delta = (s-m)%360;
		if(angle_delta < .0f) angle_delta += 360.0f;
		MinutePaint.setAlpha((int)(255-(100.0f*angle_delta/360.0f)));
		matrix.setRotate(m, mArrowMinute.getWidth() / 2.0f, mArrowMinute.getHeight() );
		matrix.postTranslate(real_x - mArrowMinute.getWidth() / 2, real_y  - mArrowMinute.getHeight());		
		c.drawBitmap(mArrowMinute, matrix, MinutePaint);

		// Grad
		matrix.setRotate(s, mGrad.getWidth() / 2.0f, mGrad.getHeight() / 2.0f);
		matrix.postTranslate(real_x - mGrad.getWidth() / 2, real_y - mGrad.getHeight() / 2);
		c.drawBitmap(mGrad, matrix, GradPaint);
		
		// Noise
		c.drawBitmap(mNoise, real_x - mNoise.getWidth() / 2, real_y - mNoise.getHeight() / 2, NoisePaint);

		// Face		
		c.drawBitmap(mFace, real_x - mFace.getWidth() / 2, real_y - mFace.getHeight() / 2, backgroundPainter_);
		
	}
	// Recycles the old bitmap, then decodes the resource and scales it to the
	// target width (portrait) or height (landscape), keeping its aspect ratio.
	private Bitmap loadBitmap(Bitmap old_bitmap,int resID, int tgt_width, int tgt_height)
	{
		Bitmap bitmap = old_bitmap;
		// The old bitmap is recycled before decoding, so the caller must replace its reference
		// with the returned one.
		if( bitmap != null ) {
			bitmap.recycle();
		}
		try
		{
			bitmap = BitmapFactory.decodeResource(context.getResources(), resID);
			if(bitmap != null)
			{
				int target_width, target_height;
				if(height_ > width_)
				{
					target_width = tgt_width;
					// For example, a 400x200 image with a target width of 300 divides by 400/300 =
					// 1.333, which gives a height of 150.
					target_height = (int) (bitmap.getHeight() / ((float)bitmap.getWidth() / target_width));
					
				}
				else
				{
					target_height = tgt_height;
					target_width = (int)(bitmap.getWidth() / ((float) bitmap.getHeight() / target_height));
				}
				
				// A zero target, as happens while the surface size is still 1, keeps the decoded
				// image at its original size.
				if (target_width > 0 && target_height > 0)
					bitmap = Bitmap.createScaledBitmap(bitmap, target_width, target_height, true);
			}
		}
		catch(OutOfMemoryError oe){}
		
		return bitmap;			
	}
	
	public void setSurfaceSize(int width, int height, int background) 
	{ 
		int[] image_land_IDs = new int[]{
				R.drawable.background_land_1
		};
		
		int[] image_port_IDs = new int[]{
				R.drawable.background_port_1
		};
		
		// The background index is 1-based; any value outside the single entry, such as 0 or 5,
		// falls back to index 0. The background argument is not read; background_index_ is used
		// instead.
		int index = background_index_ - 1;
		if(index < 0 || image_land_IDs.length <= index) {
			index = 0;
		}
		
		// Holding the monitor keeps the draw loop out until every bitmap is reloaded.
		synchronized( this )
		{
			notify();		
			// These must be assigned before loadBitmap, which compares width_ and height_ to
			// choose whether to fit the width or the height.
			width_ = width;
			height_ = height;
			// Every bitmap is recycled and nulled, so each loadBitmap below receives null as the
			// old bitmap.
			clear();
			
			if( width > height )
			{
				mBackground = loadBitmap(mBackground, image_land_IDs[index], width, height);
			}
			else
			{
				mBackground = loadBitmap(mBackground, image_port_IDs[index], width, height);
			}
	
			//Clock background
			mClockBackground = loadBitmap(mClockBackground, R.drawable.background_clock                      , (int)(width * size_), (int)(height*size_));
			
			//Grad
			mGrad = loadBitmap(mGrad, 									 R.drawable.grad           , (int)(width * size_), (int)(height*size_));
			
			//Noise
			mNoise = loadBitmap(mNoise,									R.drawable.noise				, (int)(width * size_), (int)(height*size_));
			
			//Face
			mFace = loadBitmap(mFace,										R.drawable.face				, (int)(width * size_ * 1.116f), (int)(height*size_ * 1.116f));

			// Arrows
			mArrowHour = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_hour);
			
			// Scales the hour hand so its height is 0.28 of the clock backing's height. For
			// example, a backing 300 pixels tall gives 84. This relies on mClockBackground having
			// been loaded first.
			float scale = mArrowHour.getHeight() / (mClockBackground.getHeight() * 0.28f);
			float target_height = mArrowHour.getHeight() / scale;
			float target_width = mArrowHour.getWidth() / scale;
			if(target_height > 1 && target_width > 1)
			{
				mArrowHour = Bitmap.createScaledBitmap(mArrowHour, (int)target_width, (int)target_height, true);
			}

			mArrowMinute = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_minute);
			// Here the factor is 0.385, so a backing 300 pixels tall gives (int)115.5 = 115.
			scale = mArrowMinute.getHeight() / (mClockBackground.getHeight() * 0.385f);
			target_height = mArrowMinute.getHeight() / scale;
			target_width = mArrowMinute.getWidth() / scale;
			if(target_height > 1 && target_width > 1)
			{
				mArrowMinute = Bitmap.createScaledBitmap(mArrowMinute, (int)target_width, (int)target_height, true);
			}					
		}
	}
	
	/**
	 * After this call Draw would fail, so callers hold the monitor and reload the bitmaps before
	 * the lock is released.
	 */
	public void clear()
	{
		if( mBackground != null)
		{
			mBackground.recycle();
			mBackground = null;
		}
		if( mClockBackground != null)
		{
			mClockBackground.recycle();
			mClockBackground = null;
		}
		
		if( mArrowHour != null)
		{
			mArrowHour.recycle();
			mArrowHour = null;
		}
		if( mArrowMinute != null)
		{
			mArrowMinute.recycle();
			mArrowMinute = null;
		}
		if( mGrad != null)
		{
			mGrad.recycle();
			mGrad = null;
		}
		if( mNoise != null) {
			mNoise.recycle();
			mNoise=null;
		}
		if( mFace != null) {
			mFace.recycle();
			mFace=null;
		}
	}	
}
