/*
 * A live wallpaper whose engine slides a chosen background image across the screen in one of four
 * directions, holding still for a while each time it lines up with the screen, with two
 * frame-cycled sprites riding its leading and trailing edges. AnimationEngine runs a Handler loop
 * that, while visible, calls iteration() and then drawFrame() every mDelayms milliseconds.
 * BokehEngine overrides both and reads shared preferences for background, direction and step size.
 * A preference change reloads bitmaps and resets the start position. In style "0" it also keeps a
 * locked list of growing, fading rainbow circles. Destroying the surface frees the bitmaps, and
 * creating it again reloads them.
 */
package com.quanotra.lwpBattleFieldAirFighterc;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class LivePaper extends WallpaperService {

	/**
	 * Background choices indexed by the "background_choose" preference, which is clamped into
	 * 0..29 before use.
	 */
	private Integer[] mImageIds = {
			R.drawable.photo1, R.drawable.photo2, R.drawable.photo3,
			R.drawable.photo4, R.drawable.photo5, R.drawable.photo6,
			R.drawable.photo7, R.drawable.photo8, R.drawable.photo9,
			R.drawable.photo10, R.drawable.photo11, R.drawable.photo12,
			R.drawable.photo13, R.drawable.photo14, R.drawable.photo15,
			R.drawable.photo16, R.drawable.photo17, R.drawable.photo18,
			R.drawable.photo19, R.drawable.photo20, R.drawable.photo21,
			R.drawable.photo22, R.drawable.photo23, R.drawable.photo24,
			R.drawable.photo25, R.drawable.photo26, R.drawable.photo27,
			R.drawable.photo28, R.drawable.photo29, R.drawable.photo30
	};

	public abstract class AnimationEngine extends Engine {
		public int mDelayms = 20;
		private Handler mHandler = new Handler();
		private boolean mVisible;
		/**
		 * One loop tick: update state, then draw; iteration() reposts this runnable, so it repeats
		 * until visibility is lost or the engine is destroyed.
		 */
		private Runnable mIteration = new Runnable() {
			public void run() {
				AnimationEngine.this.iteration();
				AnimationEngine.this.drawFrame();
			}
		};

		public AnimationEngine() {

		}

		public void onDestroy() {
			super.onDestroy();
			// Dropping the pending tick stops the loop from drawing on a destroyed engine.
			this.mHandler.removeCallbacks(this.mIteration);
		}

		public void onVisibilityChanged(boolean visible) {
			this.mVisible = visible;
			// Becoming visible restarts the loop at once with a fresh frame; becoming hidden drops
			// the pending tick so nothing is drawn off screen.
			if (visible) {
				iteration();
				drawFrame();
				return;
			}
			this.mHandler.removeCallbacks(this.mIteration);
		}

		public void onSurfaceChanged(SurfaceHolder holder,
				int format, int width, int height) {
			iteration();
			drawFrame();
		}

		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			iteration();
			drawFrame();
		}

		protected abstract void drawFrame();

		/**
		 * Removing before posting keeps at most one tick pending even when surface, offset and
		 * visibility callbacks fire together; otherwise each call would start a parallel loop and
		 * speed up the animation.
		 */
		protected void iteration() {
			this.mHandler.removeCallbacks(this.mIteration);
			if (this.mVisible)
				this.mHandler.postDelayed(this.mIteration, this.mDelayms);
		}
	}

	public Engine onCreateEngine() {
		return new BokehEngine();
	}

	public class BokehRainbowCircle {

		int alpha;
		int color;
		float deltaRadius;
		float deltaX;
		float deltaY;
		float origRadius;
		float origX;
		float origY;
		float radius;
		int steps;
		int currentStep;
		float x;
		float y;

		public BokehRainbowCircle(float xCenter, float yCenter, float radius,
				int color, int steps) {
			this.x = xCenter;
			this.origX = xCenter;
			// Each axis drifts by a random amount from -20 up to just under 20 pixels over the
			// circle's life.
			this.deltaX = (float) (40.0 * Math.random() - 20.0);
			this.y = yCenter;
			this.origY = yCenter;
			this.deltaY = (float) (40.0 * Math.random() - 20.0);
			this.origRadius = radius;
			this.radius = radius;
			// The radius grows to 1.5 times its start by the last step.
			this.deltaRadius = (0.5f * radius);
			this.color = color;
			this.alpha = 0;
			this.steps = steps;
		}

		boolean isDone() {
			// True only after steps+1 ticks, when the fraction has passed 1; iteration() removes
			// the circle in that same pass, so the negative alpha that step computes is never
			// drawn.
			return this.currentStep > this.steps;
		}

		void tick() {
			this.currentStep++;
			float fraction = (float) this.currentStep / this.steps;
			this.radius = (this.origRadius + this.deltaRadius * fraction);
			this.x = (this.origX + this.deltaX * fraction);
			this.y = (this.origY + this.deltaY * fraction);
			// Alpha rises linearly to 128 over the first quarter and falls back to 0 at the end.
			// With steps 40: step 10 gives fraction 0.25 and alpha 128, step 25 gives 0.625 and
			// (int)(-128 * -0.375 / 0.75) = 64, step 40 gives 0.
			if (fraction <= 0.25F) {
				this.alpha = ((int) (512.0F * fraction));
				return;
			}
			this.alpha = ((int) (-128.0F * (fraction - 1.0F) / 0.75F));
		}
	}

	class BokehEngine extends AnimationEngine implements
			SharedPreferences.OnSharedPreferenceChangeListener {
		private String backgroundFlag;
		private int backgroundID;
		int height;
		int offsetX;
		int offsetY;
		Paint paint;
		private String styleFlag;
		int visibleWidth;
		int width;

		List<BokehRainbowCircle> circles = new ArrayList<BokehRainbowCircle>();
		
		int screenWidth;
		int screenHeight;
		SharedPreferences mPrefs;		
		
		BokehEngine() {
			super();

			this.paint = new Paint();
			
			// Screen size is read once here and used for all scaling and wrapping.
			Display disp = ((WindowManager) LivePaper.this
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			this.screenWidth = disp.getWidth();
			this.screenHeight = disp.getHeight();
			
			mPrefs = LivePaper.this.getSharedPreferences("lwpBattleFieldAirFighterc", Context.MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// A null key forces the first load of preferences, background and direction; it must
			// come after the screen size is read, because scaling uses it.
			onSharedPreferenceChanged(mPrefs, null);
			
			setCurrentIndexDrawbleId(mCurrentImgIndex, mCurrentImgIndexP);

		}

		/**
		 * Each sprite gets at most two lookups; if both fail, the previous drawable id is kept.
		 * Because an index past the last frame falls back to 0, this fallback is what makes the
		 * sprite animation loop.
		 */
		public void setCurrentIndexDrawbleId(int indexInt, int indexIntP) {
			// frames are looked up by name: prefix + index, falling back to index 0
			boolean flag = false;
			int index = 0;
			mCurrentImgIndex=indexInt;
			do {
				index++;
				try {
					mDrawableId = R.drawable.class.getDeclaredField(mFilenamePref+mCurrentImgIndex).getInt(this);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					flag = true;
				} catch (SecurityException e) {
					e.printStackTrace();
					flag = true;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					flag = true;
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
					flag = true;
				}
				
				if (flag)
				{
					mCurrentImgIndex=0;
				}
			} while ((flag) && (index < 2));
			
			// The old frame is recycled before the new one is decoded, so each sprite holds one
			// decoded bitmap.
			if (Am_Bitmap_Gif != null)
				Am_Bitmap_Gif.recycle();
			Am_Bitmap_Gif= BitmapFactory.decodeResource(LivePaper.this.getResources(), this.mDrawableId);
			
			flag = false;
			index = 0;
			mCurrentImgIndexP=indexIntP;
			do {
				index++;
				try {
					mDrawableIdP = R.drawable.class.getDeclaredField(mFilenamePrefP+mCurrentImgIndexP).getInt(this);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					flag = true;
				} catch (SecurityException e) {
					e.printStackTrace();
					flag = true;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					flag = true;
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
					flag = true;
				}
				
				if (flag)
				{
					mCurrentImgIndexP=0;
				}
			} while ((flag) && (index < 2));
			
			if (Am_Bitmap_GifP != null)
				Am_Bitmap_GifP.recycle();
			Am_Bitmap_GifP= BitmapFactory.decodeResource(LivePaper.this.getResources(), this.mDrawableIdP);
		}

		/**
		 * Decodes both sprites for their current indices on every call and draws them. Each index
		 * advances once per 5 calls, so at one call per 20 ms tick a frame stays up for about 100
		 * ms.
		 */
		void drawGifFram(Canvas c, Paint p, int parX, int parY,int parPX,int parPY) {
			setCurrentIndexDrawbleId(mCurrentImgIndex, mCurrentImgIndexP);
			mGifDelay--;
			if (mGifDelay <= 0)
			{
				mCurrentImgIndex++;
				mGifDelay = mConstGifDelay;
			}
			c.drawBitmap(Am_Bitmap_Gif, parX, parY, p);
				
			mGifDelayP--;
			if (mGifDelayP <= 0)
			{
				mCurrentImgIndexP++;
				mGifDelayP = mConstGifDelayP;
			}
			c.drawBitmap(Am_Bitmap_GifP, parPX, parPY, p);
		}

		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			// A surface made again after onSurfaceDestroyed reloads the bitmaps that it freed.
			if (bg_container == null)
				onSharedPreferenceChanged(mPrefs, null);
		}

		public void onSurfaceChanged(SurfaceHolder holder,
				int format, int width, int height) {
			this.height = height;
			// On the home screen the virtual width is twice the surface, so random circles spread
			// beyond one page; visibleWidth keeps the real width for culling in draw().
			if (isPreview())
				this.width = width;
			else
			{
				this.width = (2 * width);
			}
			this.visibleWidth = width;
			super
					.onSurfaceChanged(holder, format,
							width, height);
		}

		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// Stored so draw() can shift circle coordinates into view and onCommand() can shift
			// taps back.
			this.offsetX = xPixelOffset;
			this.offsetY = yPixelOffset;
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep,
					yOffsetStep, xPixelOffset, yPixelOffset);
		}

		void draw(Canvas c) {
			c.save();
			c.drawColor(Color.BLACK);
			c.drawBitmap(this.bg_container, 0, 0, null);
			synchronized (this.circles) {
				for (BokehRainbowCircle circle : this.circles) {
					if (circle.alpha != 0) {
						// Circles wholly outside the visible horizontal span, from -offsetX to
						// visibleWidth-offsetX, are skipped.
						if (circle.x - circle.radius > this.visibleWidth - this.offsetX)
							continue;
						if (circle.x + circle.radius < -this.offsetX)
							continue;
						this.paint.setAntiAlias(true);
						this.paint.setColor(Color.argb(circle.alpha,
								Color.red(circle.color), Color
										.green(circle.color), Color
										.blue(circle.color)));
						this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
						c.drawCircle(this.offsetX + circle.x, this.offsetY
								+ circle.y, circle.radius, this.paint);
						// The rim is a lighter shade of the fill: each channel becomes 63 + 3c/4,
						// so 0 becomes 63 and 255 becomes 254.
						this.paint.setColor(Color.argb(circle.alpha, 63 + 3
								* Color.red(circle.color) / 4, 63 + 3
								* Color.green(circle.color) / 4, 63 + 3
								* Color.blue(circle.color) / 4));
						this.paint.setStyle(Paint.Style.STROKE);
						this.paint.setStrokeWidth(3.0f);
						c.drawCircle(this.offsetX + circle.x, this.offsetY
								+ circle.y, circle.radius, this.paint);
					}
				}
			}
			c.restore();
		}

		public Bundle onCommand(String action, int x,
				int y, int z, Bundle extras,
				boolean resultRequested) {
			// Taps add circles only in style "0"; subtracting the offsets puts the circle under
			// the finger once draw() adds them back.
			if ((WallpaperManager.COMMAND_TAP.equals(action))&&(styleFlag.equals("0"))) {
				createCircle(x - this.offsetX, y
						- this.offsetY);
			}
			return super.onCommand(action, x, y,
					z, extras, resultRequested);
		}

		int iterationCount = 0;

		/**
		 * In style "0", advances and prunes circles under the list lock; any other style only
		 * reschedules the next tick.
		 */
		protected void iteration() {
			if (styleFlag.equals("0"))
			{
				synchronized (this.circles) {
					Iterator<BokehRainbowCircle> circleIter = circles.iterator();
					while (circleIter.hasNext()) {
						BokehRainbowCircle circle = circleIter.next();
						circle.tick();
						if (circle.isDone())
							circleIter.remove();
					}
					this.iterationCount++;
					// A new circle comes every other tick on the home screen and every tick in
					// preview, which is 25 or 50 per second at 20 ms.
					if (isPreview() || this.iterationCount % 2 == 0)
						createRandomCircle();
				}
			}
			super.iteration();
		}

		void createRandomCircle() {
			int x = (int) (width * Math.random());
			int y = (int) (height * Math.random());
			createCircle(x, y);
		}

		int getColor(float yFraction) {
			return Color.HSVToColor(new float[] { 360.0F * yFraction, 1.0F,
					1.0F });
		}

		void createCircle(int x, int y) {
			// Radius is 40 to under 60. Hue follows the vertical position with ±0.05 jitter and
			// wraps into 0..1; for example, a y at 0.98 of the height can give 1.02, which becomes
			// 0.02.
			float radius = (float) (40.0D + 20.0D * Math.random());
			float yRatio = (float) y / this.height;
			float yFraction = yRatio + 0.05F
					- (float) (0.1F * Math.random());
			if (yFraction < 0.0F)
				yFraction += 1.0F;
			if (yFraction > 1.0F)
				yFraction -= 1.0F;
			int color = getColor(yFraction);
			// Lifetime is 40 to 59 ticks, never zero, so tick() never divides by zero.
			int steps = (int) (40.0D + 20.0D * Math.random());
			BokehRainbowCircle circle = new BokehRainbowCircle(x, y, radius,
					color, steps);
			synchronized (this.circles) {
				this.circles.add(circle);
			}
		}

		int mAlp = 0;
		boolean mAlpIncFlag = false;

		/**
		 * A triangle wave between 0 and 255, moving one step per call: the first call returns 1,
		 * it reaches 255 after 255 calls, then it counts down.
		 */
		int getAlp() {
			if (mAlp == 0)
				mAlpIncFlag = true;
			else if (mAlp == 255)
				mAlpIncFlag = false;

			if (mAlpIncFlag)
				mAlp++;
			else
				mAlp--;

			return mAlp;
		}

		/**
		 * lockCanvas() returns null when the surface is not available, hence the checks. A style
		 * outside "0" to "3" leaves a plain black frame. Unlocking in finally releases the surface
		 * even if drawing throws.
		 */
		protected void drawFrame() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null)
					c.drawColor(Color.BLACK);
				if ((c != null) && (styleFlag.equals("0"))) {// top
					moveTop(c, null);
				} else if ((c != null) && (styleFlag.equals("1"))) {// down
					moveDown(c, null);
				} else if ((c != null) && (styleFlag.equals("2"))) {// move left
					moveLeft(c, null);
				} else if ((c != null) && (styleFlag.equals("3"))) {// move right
					moveRight(c, null);
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
		}

		Bitmap bg_container = null;
		int mX = 0;
		int mY = 0;
		boolean mIncFlag = false;
		int mStep = 4;
		/**
		 * 3000 / 20 = 150 ticks, about 3 s of pause; the superclass field mDelayms is already 20
		 * when this initializer runs.
		 */
		int mCWaitCount = 3000 / mDelayms;
		int mNoMoveCount = mCWaitCount;
		
		/**
		 * The background rises mStep pixels per tick from screenHeight to -screenHeight, then
		 * wraps. Successive values differ by mStep, so each pass lands once inside (-mStep,
		 * mStep), where it holds for mCWaitCount ticks and then steps out. Example, screenHeight
		 * 800 and mStep 4: 200 ticks to reach 0, a 150-tick pause, 200 more to -800, then a
		 * restart at 800.
		 */
		void moveTop(Canvas c, Paint p) {
			if (mY <= -screenHeight)
				mY = screenHeight;

			if ((mY < mStep) && (mY > -mStep))// pause
			{
				mNoMoveCount--;
				if (mNoMoveCount == 0) {
					mY -= mStep;
					mNoMoveCount = mCWaitCount;
				}
			} else
				mY -= mStep;

			if (null != c) {
				c.drawBitmap(bg_container, 0, mY, p);
				// The main sprite is centred just below the image's bottom edge and the other
				// sprite just above its top edge, an mStep gap from each, so both travel with the
				// background.
				drawGifFram(c, p, (bg_container.getWidth() - Am_Bitmap_Gif.getWidth()) / 2, mY + bg_container.getHeight()+mStep, (bg_container.getWidth() - Am_Bitmap_GifP.getWidth()) / 2, mY - Am_Bitmap_GifP.getHeight()-mStep);
			}
		}

		/**
		 * The mirror of moveTop(): mY grows and wraps from screenHeight to -screenHeight, with the
		 * same pause when aligned.
		 */
		void moveDown(Canvas c, Paint p) {
			if (mY >= screenHeight)
				mY = -screenHeight;

			if ((mY < mStep) && (mY > -mStep))// pause
			{
				mNoMoveCount--;
				if (mNoMoveCount == 0) {
					mY += mStep;
					mNoMoveCount = mCWaitCount;
				}
			} else
				mY += mStep;

			if (null != c) {
				c.drawBitmap(bg_container, 0, mY, p);
				drawGifFram(c, p, (bg_container.getWidth() - Am_Bitmap_Gif.getWidth()) / 2, mY + bg_container.getHeight()+mStep, (bg_container.getWidth() - Am_Bitmap_GifP.getWidth()) / 2, mY - Am_Bitmap_GifP.getHeight()-mStep);
			}
		}

		/**
		 * The horizontal version: mX grows, wraps from screenWidth to -screenWidth and pauses when
		 * aligned.
		 */
		void moveRight(Canvas c, Paint p) {
			if (mX >= screenWidth)
				mX = -screenWidth;

			if ((mX < mStep) && (mX > -mStep))// pause
			{
				mNoMoveCount--;
				if (mNoMoveCount == 0) {
					mX += mStep;
					mNoMoveCount = mCWaitCount;
				}
			} else
				mX += mStep;

			if (null != c) {
				c.drawBitmap(bg_container, mX, 0, p);
				// The main sprite sits right of the image and the other sprite left of it, both 80
				// pixels above the image's bottom edge.
				drawGifFram(c, p, mX + bg_container.getWidth()+mStep, bg_container.getHeight() - Am_Bitmap_Gif.getHeight() - 80, mX - Am_Bitmap_GifP.getWidth()-mStep, bg_container.getHeight() - Am_Bitmap_GifP.getHeight() - 80);
			}
		}

		void moveLeft(Canvas c, Paint p) {
			if (mX <= -screenWidth)
				mX = screenWidth;

			if ((mX < mStep) && (mX > -mStep))// pause
			{
				mNoMoveCount--;
				if (mNoMoveCount == 0) {
					mX -= mStep;
					mNoMoveCount = mCWaitCount;
				}
			} else
				mX -= mStep;

			if (null != c) {
				c.drawBitmap(bg_container, mX, 0, p);
				// Reversed from moveRight(): the main sprite is on the left, the side the image
				// moves toward.
				drawGifFram(c, p, mX - Am_Bitmap_Gif.getWidth()-mStep, bg_container.getHeight() - Am_Bitmap_Gif.getHeight() - 80, mX + bg_container.getWidth()+mStep, bg_container.getHeight() - Am_Bitmap_GifP.getHeight() - 80);
			}
		}

		//For snow
		SnowItem[] snowItems = new SnowItem[100];
		/**
		 * Three flake sizes at scale 1, 1/2 and 1/3, picked per flake by SnowItem.species.
		 */
		Bitmap[] snowContainer = new Bitmap[3];
		
		// For gif
		Bitmap Am_Bitmap_Gif = null;
		int mConstGifDelay = 5;
		int mGifDelay = mConstGifDelay;
		private int mCurrentImgIndex = 0;
		/**
		 * Joined with the frame index to name the drawable; set per direction in
		 * onSharedPreferenceChanged().
		 */
		private String mFilenamePref = "up";
		private int mDrawableId = 0;
		
		Bitmap Am_Bitmap_GifP = null;
		int mConstGifDelayP = 5;
		int mGifDelayP = mConstGifDelayP;
		private int mCurrentImgIndexP = 0;
		private String mFilenamePrefP = "upp";
		private int mDrawableIdP = 0;
		
		/**
		 * The key is ignored, so any change reruns the whole setup. Integer.parseInt throws
		 * NumberFormatException if "background_choose" is not numeric.
		 */
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			this.backgroundFlag = prefs.getString("background_choose", "0");
			this.styleFlag = prefs.getString("style_choose", "0");
			
			Log.e("","    "+prefs.getInt("dyspeed", 4));
			// The step is both the slide speed in pixels per tick and the half-width of the pause
			// window.
			mStep = prefs.getInt("dyspeed", 4);
						
			// Reloads when the choice changed or when the bitmap was freed by
			// onSurfaceDestroyed().
			if ((backgroundID != Integer.parseInt(this.backgroundFlag)||(bg_container==null))) {

				backgroundID = Integer.parseInt(this.backgroundFlag);
				if (backgroundID < 0) {
					backgroundID = 0;
				}
				if (backgroundID >= mImageIds.length) {
					backgroundID = mImageIds.length - 1;
				}
				Bitmap tempBitmap = BitmapFactory.decodeResource(LivePaper.this.getResources(), mImageIds[backgroundID]);
				// scale the background to the screen size
				float scaleWidth = (float) screenWidth/ tempBitmap.getWidth();
				float scaleHeight = (float) screenHeight/ tempBitmap.getHeight();
				Matrix matrix = new Matrix();
				matrix.setScale(scaleWidth, scaleHeight);
				if (bg_container != null)
					bg_container.recycle();
				bg_container = null;
				bg_container = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
				
				// With an identity matrix createBitmap returns tempBitmap itself.
				if (tempBitmap != bg_container)
					tempBitmap.recycle();
			}
			
			// Restarts the slide off screen on the side it enters from and switches sprite
			// prefixes; for example, "0" starts at mY = screenHeight, so the image rises in from
			// below.
			if (styleFlag.endsWith("0")) {// top
				mY = screenHeight;
				mFilenamePref = "up";
				mFilenamePrefP = "upp";
			} else if (styleFlag.endsWith("1")) {// down
				mY = -screenHeight;
				mFilenamePref = "down";
				mFilenamePrefP = "downp";
			} else if (styleFlag.endsWith("2")) {// left
				mX = -screenWidth;
				mFilenamePref = "left";
				mFilenamePrefP = "leftp";
			} else if (styleFlag.endsWith("3")) {// right
				mX = screenWidth;
				mFilenamePref = "right";
				mFilenamePrefP = "rightp";
			}

			// Style "0" seeds 20 circles. Other styles build the three flake sizes and 100 flakes.
			if (styleFlag.endsWith("0")) {
				for(int i=0;i<20;i++)
				{
					createRandomCircle();
				}
			} else {
				Bitmap tempsnowBitmap = BitmapFactory.decodeResource(LivePaper.this.getResources(), R.drawable.smallflake);
				Matrix matrix = new Matrix();
				for (int i = 0; i < snowContainer.length; i++) {
					matrix.setScale(1f / (i + 1), 1f / (i + 1));
					snowContainer[i] = Bitmap.createBitmap(tempsnowBitmap, 0, 0, tempsnowBitmap.getWidth(), tempsnowBitmap.getHeight(), matrix, true);
				}
				for (int i = 0, len = snowItems.length; i < len; i++) {
					snowItems[i] = new SnowItem(screenWidth, screenHeight,snowContainer);
				}
				// snowContainer[0] uses scale 1, so it may be the decoded bitmap itself; recycling
				// that would free a bitmap still in use.
				if (tempsnowBitmap != snowContainer[0])
					tempsnowBitmap.recycle();
			}					
			
		}

		public void onDestroy() {
			// Unregistering stops preference changes from calling into a destroyed engine.
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}

		public void onSurfaceDestroyed(SurfaceHolder holder) {
			
			//snow
			for (int i = 0, len = snowItems.length; i < len; i++) {
				snowItems[i] = null;
			}
			for (int i = 0, len = snowContainer.length; i < len; i++) {
				if(snowContainer[i]!=null){
					snowContainer[i].recycle();snowContainer[i] = null;} 
			}
			
			if (bg_container != null)
				bg_container.recycle();
			// A null bg_container is the marker onSurfaceCreated() checks to reload.
			bg_container = null;
			if (Am_Bitmap_Gif != null)
				Am_Bitmap_Gif.recycle();
			if (Am_Bitmap_GifP != null)
				Am_Bitmap_GifP.recycle();
			super.onSurfaceDestroyed(holder);
		}
	}

	/**
	 * A single flake that falls at its own speed and respawns above the screen after passing the
	 * bottom.
	 */
	public class SnowItem {	      
        Random random = new Random();
        int location_x, location_y;
        int screenWidth, screenHeight;
        int speed;
        Bitmap[] snowContainer;///drawable/smallflake.png
        int species;
        boolean inScreen;
       
        public SnowItem(int screenWidth, int screenHeight,Bitmap[] snowContainer){
                this.screenWidth = screenWidth;
                this.screenHeight = screenHeight;
                this.snowContainer=snowContainer;
                init();
        }
       
        public void init(){
                location_x = random.nextInt(screenWidth);
                // Starts above the top edge, with y from -screenHeight/2 up to 0. Random.nextInt
                // needs a positive bound, so the height must be at least 2 and the width at least
                // 1. Speed is 2 to 6 pixels per call.
                location_y = random.nextInt(screenHeight /2) - screenHeight /2;
                species = random.nextInt(3);
                speed = random.nextInt(5)+2;
                inScreen = false;
        }
       
        public void drawSelf(Canvas c){
                location_y += speed;
                // A flake is drawn only once it has crossed the top edge.
                if(location_y > 0){
                        inScreen = true;		
                }
                if(inScreen)
                	c.drawBitmap(snowContainer[species], location_x, location_y, null);
                respawnIfPastBottom();
        }
       
        public void respawnIfPastBottom(){
                if(location_y > screenHeight){
                        inScreen = false;
                        init();
                }
        }
	}
}
