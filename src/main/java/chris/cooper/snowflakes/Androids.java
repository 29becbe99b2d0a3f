/*
 * A live wallpaper service that draws falling snowflakes over a background that can scroll
 * sideways. On first run the engine writes default preferences, then loads every preference into
 * the shared static currentSettings. It builds one background drawable sized for the physical
 * screen and fills flakeArray with new Flake objects. A Handler-driven loop then draws the
 * background and the flakes each frame. Preference changes rebuild only the part they affect. Most
 * rebuilds run on a worker thread with the loop paused, and the worker posts mDrawFrame again when
 * it finishes. Horizontal scrolling comes either from touch inertia or from the offsets the home
 * screen reports.
 */
package chris.cooper.snowflakes;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.VelocityTracker;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.util.Random;

public class Androids extends WallpaperService {
	
	/**
	 * Name of the SharedPreferences file the engine reads, writes its defaults to and listens on.
	 */
	public static final String PREFERENCES = "chris.cooper.snowflakes.full.hd";
	public static final String PREVIOUS_PREFERENCES = "chris.cooper.snowflakes.full";
	
	/**
	 * Private app file opened with openFileInput for background patterns "12" and "0"; it is
	 * decoded as the custom background image.
	 */
	public static final String FILENAME = "custombg";

	/**
	 * Static settings shared by the service and its engine. They are filled from preferences,
	 * updated key by key in onSharedPreferenceChanged, and read on every frame.
	 */
	public static Settings currentSettings = new Settings();

	public Bitmap backgroundBitmap;
	/**
	 * Built by generateBackgroundGraphic and drawn by drawFrame for every pattern except "1". Its
	 * bounds are the fill size, which is usually wider than the canvas so that it can be slid
	 * horizontally.
	 */
	public static Drawable backgroundDrawable;
	/**
	 * Set in onCreate from the intrinsic size of the current wallpaper, or 900 by 900 when no
	 * drawable is returned.
	 */
	public static Point wallpaperSize;
	/**
	 * Full physical display size from calculateGlobalCanvasSize. It drives the background fill
	 * size, the bitmap sample size and the scroll translation.
	 */
	public static Rect globalCanvasSize;

	private DisplayMetrics metrics;
	private Display display;

	Paint debugPaint = new Paint();
	
	/**
	 * Seeded from the clock and shared by all flake creation, physics and colour setup.
	 */
	static Random random = new Random(System.currentTimeMillis());
	
	/**
	 * Holds FLAKES entries, which stay null until regenerateAll runs. drawFrame walks only the
	 * first getAmountOfFlakes() entries, so that amount must stay at or below FLAKES.
	 */
	public Flake[] flakeArray = new Flake[FLAKES];
	
	public static final int FLAKES = 100;

	/**
	 * Replaced each time the system asks for a new engine.
	 */
	public AndroidsEngine eng;

	/**
	 * Set in onCreate when the package manager finds the package named there. It decides whether a
	 * background rebuild after a colour or pattern change runs inline or on a worker thread.
	 */
	public static boolean usingLauncherPro = false;
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Drawable wallpaperDrawable = WallpaperManager.getInstance(this).getFastDrawable();
		if(wallpaperDrawable != null) {
			wallpaperSize = new Point(wallpaperDrawable.getIntrinsicWidth(), wallpaperDrawable.getIntrinsicHeight());
		} else {
			wallpaperSize = new Point(900, 900);
		}
		PackageManager packageManager = getPackageManager();
		try {
			// When the package is absent, getPackageInfo throws NameNotFoundException, so the flag
			// stays false and the stack trace printed below is the normal outcome.
			PackageInfo packageInfo = packageManager.getPackageInfo("com.fede.launcher", 0);
			if(packageInfo != null) {
				usingLauncherPro = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		eng = new AndroidsEngine();
		return eng;
	}
	
	/**
	 * Starts from getMetrics and then replaces the size with the raw display size where reflection
	 * allows it. If reflection fails, the exception is swallowed and the metrics size is kept.
	 * This method also stores metrics and display, which onVisibilityChanged reuses, so it must
	 * run before that method.
	 */
	public void calculateGlobalCanvasSize() {

		metrics = new DisplayMetrics();
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		display.getMetrics(metrics);

		//What is the size of the canvas the snowflakes will be drawn on?
		int mWidthPixels = metrics.widthPixels;
		int mHeightPixels = metrics.heightPixels;

		//raw display size, looked up by reflection
		if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17){
			try {
				mWidthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				mHeightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);    
			} catch (Exception e1){

			}
		}        

		// From API 17 getRealSize fills a Point, and its values override the earlier ones.
		if (Build.VERSION.SDK_INT >= 17){
			try {
				Point tempPoint = new Point(); 

				Display.class.getMethod("getRealSize", Point.class).invoke(display, tempPoint);

				mWidthPixels = tempPoint.x;
				mHeightPixels = tempPoint.y;  
			} catch (Exception e1){

			}
		}        

		// Origin is always 0,0, so width() and height() equal the pixel size.
		globalCanvasSize = new Rect(0, 0, (mWidthPixels), (mHeightPixels));
		
		Log.e("Screen Size =====>", String.valueOf(mWidthPixels) + " : " + String.valueOf(mHeightPixels));
	}

	/**
	 * The per-surface renderer. It owns the frame loop, touch scrolling and the preference
	 * listener, and it keeps background and flake state in sync with currentSettings.
	 */
	class AndroidsEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		private SharedPreferences prefs;
		private SharedPreferences.Editor editor;
		
		/**
		 * Created during engine construction, so posted frames run on the looper of that thread.
		 */
		private Handler mHandler = new Handler();
		/**
		 * Gates rescheduling: drawFrame queues another frame only while this is true.
		 */
		private boolean mVisible;
		private long oldTime;
		private long newTime;
		ColorFilter backgroundColorFilter;
		/**
		 * Set true by regenerateAll and cleared after each drawn frame.
		 */
		private boolean regeneratingAll = false;

		/**
		 * Fraction from 0 to 1 of the background's extra width used for scroll type 1; 0.5 centres
		 * the background.
		 */
		private float bgXOffset;
		/**
		 * Touch velocity for scroll type 1. drawFrame multiplies it by 0.85 on every frame.
		 */
		private float bgInertia;
		/**
		 * Last horizontal translation of the background; drawFrame passes it, negated, to each
		 * flake.
		 */
		private float xPixels;

		private VelocityTracker tracker;

		/**
		 * Offset from the previous frame. The difference per frame becomes the flake scroll speed.
		 */
		private float oldScreen;
		private float move;
		/**
		 * Scroll offset set by onOffsetsChanged and, for scroll type 1, nudged by touch.
		 */
		float mXOffset = 0.0f;

		private long timeTaken;
		private long delay;

		private SurfaceHolder holder;
		/**
		 * One canvas field shared by every lock and unlock site in the engine.
		 */
		private Canvas c;

		private final Paint backgroundPaint = new Paint();

		/**
		 * Writes defaults only when the pattern preference is missing, then loads settings, then
		 * starts listening. Registering last keeps the default writes from reaching
		 * onSharedPreferenceChanged.
		 */
		AndroidsEngine() {

			oldTime = System.currentTimeMillis();

			setTouchEventsEnabled(true);
			tracker = VelocityTracker.obtain();

			bgXOffset = 0.5f;

			mHandler.removeCallbacks(mDrawFrame);

			prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
			
			// "-1" is the fallback used here to detect that no pattern was ever saved.
			if(prefs.getString("backgroundPatternTypePref", "-1").equals("-1")) {
				LiveWallpaperSettings.editedSettings = false;
				editor = prefs.edit();
				currentSettings.setPreset("1");
				
				editor.putString("presetPref", "1");
				
				editor.putString("backgroundPatternTypePref", "2");
				editor.putInt("backgroundColourPref3Int", -16514817);
				
				editor.putString("snowflakesTypePref", "1");
				editor.putInt("flakesColourPref3Int", -262164);
				editor.putInt("flakesAlphaPref", 89);
				editor.putInt("amountOfFlakesPref", 79);
				editor.putInt("sizeOfFlakesPref", 70);
				
				editor.putString("physicsTypePref", "1");
				editor.putInt("speedOfFlakesPref", 60);
				
				editor.putString("sparkleTypePref", "1");
				editor.putInt("sparkleSpeedPref", 19);
				editor.putInt("sparkleIntensityPref", 84);
				
				editor.putString("scrollTypePref", "1");
				editor.putInt("scrollSpeedPref", 100);

				editor.putInt("otherRefreshRatePref", 64);
				// commit is synchronous, so init below reads the defaults that were just written.
				editor.commit();
				
				PresetInstaller.installPresets(Androids.this);
				
			}
			
			currentSettings.init(prefs);
			
			prefs.registerOnSharedPreferenceChangeListener(this);
		}

		/**
		 * Only scroll type 1 reacts, and only to ACTION_MOVE. computeCurrentVelocity(100) gives
		 * pixels per 100 ms. For example, a velocity of 500 with getScrollSpeed() at 100 gives
		 * bgInertia 0.05. drawFrame then shifts bgXOffset by 0.0425, 0.036 and so on, about 0.28
		 * in total. The same move also lowers mXOffset by 0.03.
		 */
		public void onTouchEvent(MotionEvent event) {

			if(currentSettings.getScrollType() == 1) {
				if(event.getAction() == MotionEvent.ACTION_MOVE) {
					tracker.addMovement(event);
					tracker.computeCurrentVelocity(100);
					move = tracker.getXVelocity();
					bgInertia = move * (0.000001f * currentSettings.getScrollSpeed());
					mXOffset +=  -move * 0.00006f;
				}
			}

			super.onTouchEvent(event);
		}	

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			surfaceHolder.setFormat(PixelFormat.RGBA_8888);
			holder = surfaceHolder;
			c = null;

			try {
				calculateGlobalCanvasSize();
				c = holder.lockCanvas();
				if(c != null) {
					regenerateAll();
				}
				if (isPreview()) {
					mHandler.post(mDrawFrame);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally { 
				// The canvas is posted back only if it was locked, so the surface is released even
				// when regenerateAll throws.
				if (c != null) {
					try {
						holder.unlockCanvasAndPost(c);
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
				} 
			}

		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mVisible = false;
			mHandler.removeCallbacks(mDrawFrame);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			tracker.recycle();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (isPreview()) {
				//using built-in preview instead
				mVisible = true;
				oldScreen = mXOffset;
			} else {
				mVisible = visible;
				oldScreen = mXOffset;
				bgXOffset = 0.5f;
			}

			if (mVisible) {
				// A height change, for example 1920 to 1080 after rotating a 1080 by 1920 screen,
				// means the stored size is stale. The size is then recomputed and everything is
				// rebuilt.
				display.getMetrics(metrics);
				if(metrics.heightPixels != globalCanvasSize.height()) {
					calculateGlobalCanvasSize();
					regenerateAll();
				}
				// Extra posts collapse: drawFrame removes pending callbacks before it queues its
				// own, so only one loop survives.
				mHandler.post(mDrawFrame);
			} else {
				mHandler.removeCallbacks(mDrawFrame);
			}

			
			
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format,
				int width, int height) {
			super.onSurfaceChanged(surfaceHolder, format, width, height);

			surfaceHolder.setFormat(PixelFormat.RGBA_8888);
			holder = surfaceHolder;
			c = null;

			try {
				calculateGlobalCanvasSize();
				c = holder.lockCanvas();
				if(c != null) {
					regenerateAll();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally { 
				if (c != null) {
					try {
						holder.unlockCanvasAndPost(c);
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
				} 
			}

		}

		@Override
		public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
			super.onSurfaceCreated(surfaceHolder);

			surfaceHolder.setFormat(PixelFormat.RGBA_8888);
			holder = surfaceHolder;
			c = null;
			try {
				calculateGlobalCanvasSize();
				c = holder.lockCanvas();
				if(c != null) {
					regenerateAll();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally { 
				if (c != null) {
					try {
						holder.unlockCanvasAndPost(c);
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
				} 
			}

		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
			super.onSurfaceDestroyed(surfaceHolder);
			mVisible = false;
			mHandler.removeCallbacks(mDrawFrame);

			Androids.this.stopSelf();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			mXOffset = xOffset;

		}


		Resources res = Androids.this.getResources(); 
		private Runnable mDrawFrame = new Runnable() {

			@Override
			public void run() {
				drawFrame();

			}
		};
		
		
		/**
		 * Synchronized on the engine, so it never overlaps generateBackgroundGraphic or
		 * regenerateAll running on a worker thread.
		 */
		synchronized void drawFrame() {

			oldTime = System.currentTimeMillis();
			
			// oldScreen becomes the previous offset minus the current one. A move from 0.25 to 0.5
			// gives -0.25, which is then multiplied by the scroll speed.
			oldScreen -= mXOffset;

			Flake.scrollSpeed = oldScreen * currentSettings.getScrollSpeed();

			oldScreen = mXOffset;

			try {
				c = holder.lockCanvas();
				if (c != null) {

					// Pattern "1" is a solid colour, parsed from the stored string. No translation
					// happens, and xPixels keeps its last value.
					if(currentSettings.getBackgroundPattern().equals("1")) {
						c.drawColor(Integer.parseInt(currentSettings.getBackgroundColour()));
					} else {
						if(currentSettings.getScrollType() == 1) {

							// Decay is applied before the subtraction, and the result is clamped
							// so the background edge never comes into view.
							bgInertia *= 0.85f;
							bgXOffset -= bgInertia;

							if(bgXOffset < 0.0f) {
								bgXOffset = 0.0f;
							}
							if(bgXOffset > 1.0f) {
								bgXOffset = 1.0f;
							}

							// Canvas 1080 wide and drawable 2160 wide: an offset of 0.5 gives
							// -539.5, 0 gives 0.5 and 1 gives -1079.5. The background therefore
							// slides across its extra 1080 pixels.
							xPixels = ((globalCanvasSize.width() - backgroundDrawable.getIntrinsicWidth()) * bgXOffset + 0.5f);
							c.translate(xPixels - 1,  0.f);
							backgroundDrawable.draw(c);

						} else if(currentSettings.getScrollType() == 2) {

							// Scroll type 2 follows the offset reported by the home screen
							// directly.
							xPixels = ((globalCanvasSize.width() - backgroundDrawable.getIntrinsicWidth()) * mXOffset + 0.5f);
							c.translate(xPixels - 1,  0.f);

							backgroundDrawable.draw(c);

						} else {
							
							// Any other scroll type keeps the background centred.
							xPixels = ((globalCanvasSize.width() - backgroundDrawable.getIntrinsicWidth()) * 0.5f + 0.5f);
							c.translate(xPixels - 1,  0.f);

							backgroundDrawable.draw(c);
						}
					}
					
					// Flakes are drawn on the canvas the background already translated. The
					// negated translation is passed on with them.
					for(int ii = 0; ii < currentSettings.getAmountOfFlakes(); ii++) {
						flakeArray[ii].updateFlake(c, random, res, -xPixels);
					}

					// Pending callbacks are cleared before one new frame is queued, so only one
					// draw loop ever runs. The next frame is queued only while visible and only if
					// a canvas was locked. If lockCanvas returns null, drawing stops until
					// something posts mDrawFrame again.
					mHandler.removeCallbacks(mDrawFrame);
					if (mVisible) {
						newTime = System.currentTimeMillis();
						timeTaken = newTime - oldTime;
						// The target frame time minus the time taken, with a floor of 12 ms. With
						// a target of 65, a 20 ms frame waits 45 ms and a 60 ms frame waits 12 ms.
						delay = (currentSettings.getUpdateSpeed() - timeTaken);
						if(delay < 12) {
							delay = 12;
						}
						mHandler.postDelayed(mDrawFrame, delay);
					}
					regeneratingAll = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// Runs in finally so the surface is unlocked even when drawing throws; any
					// error from the unlock is only printed.
					holder.unlockCanvasAndPost(c);
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
			}
		}

		/**
		 * Picks a source bitmap by pattern id and a fill size by aspect type. Pattern "2" gets a
		 * gradient. Other patterns are cropped if custom, then tinted and scaled to the fill size.
		 * Any Throwable, including running out of memory, switches the pattern to "1", so
		 * drawFrame never draws the drawable that was cleared here.
		 */
		synchronized void generateBackgroundGraphic(){
			// Pattern "1" keeps whatever backgroundDrawable was set before, since drawFrame does
			// not use it.
			if(!currentSettings.getBackgroundPattern().equals("1")) {
				boolean colorize = true;
				backgroundDrawable = null;
				backgroundBitmap = null;

				backgroundPaint.setDither(true);	

				try {

					// Patterns not set to 1 or 2 below keep type 0.
					int aspectType = 0;
					//0 is default
					//1 is super-wide
					//2 is not wide at all

					if(currentSettings.getBackgroundPattern().equals("12") || currentSettings.getBackgroundPattern().equals("0")) {
						FileInputStream customStream = openFileInput(FILENAME);
						backgroundBitmap = BitmapFactory.decodeStream(customStream);
						customStream.close();
						// Custom images are multiplied by white instead of the user colour, so
						// their colours stay as they are.
						colorize = false;
					}

					if(currentSettings.getBackgroundPattern().equals("2")) {
						aspectType = 2;
					}
					if(currentSettings.getBackgroundPattern().equals("3")) {
						
						backgroundBitmap = decodeBitmapRes(R.raw.bg03);
					}
					if(currentSettings.getBackgroundPattern().equals("4")) {
						
						backgroundBitmap = decodeBitmapRes(R.raw.bg04);
					}
					if(currentSettings.getBackgroundPattern().equals("5")) {
						
						backgroundBitmap = decodeBitmapRes(R.raw.bg05);
					}
					if(currentSettings.getBackgroundPattern().equals("6")) {
						
						backgroundBitmap = decodeBitmapRes(R.raw.bg06);
						aspectType = 1;
					}
					if(currentSettings.getBackgroundPattern().equals("7")) {
						
						backgroundBitmap = decodeBitmapRes(R.raw.bg07);
						aspectType = 1;
					}
					if(currentSettings.getBackgroundPattern().equals("8")) {
						
						backgroundBitmap = decodeBitmapRes(R.raw.bg08);
					}
					if(currentSettings.getBackgroundPattern().equals("9")) {
						
						backgroundBitmap = decodeBitmapRes(R.raw.bg09);
					}
					if(currentSettings.getBackgroundPattern().equals("10")) {
						
						backgroundBitmap = decodeBitmapRes(R.raw.bg10);
					}
					if(currentSettings.getBackgroundPattern().equals("11")) {
						
						backgroundBitmap = decodeBitmapRes(R.raw.bg11);
					}
					if(currentSettings.getBackgroundPattern().equals("13")) {
						
						backgroundBitmap = decodeBitmapRes(R.raw.bg13);
					}
					if(currentSettings.getBackgroundPattern().equals("14")) {
						
						backgroundBitmap = decodeBitmapRes(R.raw.bg14);
					}
					if(currentSettings.getBackgroundPattern().equals("16")) {
						
						backgroundBitmap = decodeBitmapRes(R.raw.bg16);
						aspectType = 1;
					}
					if(currentSettings.getBackgroundPattern().equals("17")) {
						
						backgroundBitmap = decodeBitmapRes(R.raw.bg17);
					}
					if(currentSettings.getBackgroundPattern().equals("99")) {
						
						backgroundBitmap = decodeBitmapRes(R.raw.bg99);
						aspectType = 1;
					}

					// For a 1080 by 1920 screen, type 0 gives 2160 by 1920. A 1920 by 1080 screen
					// gets 2400 by 1080 with type 0, 2880 by 1080 with type 1 and 1920 by 1080
					// with type 2. Type 2 leaves no room to scroll.
					int fillWidth = globalCanvasSize.width();
					int fillHeight = globalCanvasSize.height();

					if(aspectType == 0) {
						if(globalCanvasSize.width() > globalCanvasSize.height()) {
							fillWidth = (int) (globalCanvasSize.width() * 1.25f);
							fillHeight = globalCanvasSize.height();
						} else {
							fillWidth = globalCanvasSize.width() * 2;
							fillHeight = globalCanvasSize.height();
						}
					} else if (aspectType == 1) {
						if(globalCanvasSize.width() > globalCanvasSize.height()) {
							fillWidth = (int) (globalCanvasSize.width() * 1.5f);
							fillHeight = globalCanvasSize.height();
						} else {
							fillWidth = globalCanvasSize.width() * 2;
							fillHeight = globalCanvasSize.height();
						}
					} else if (aspectType == 2) {
						fillWidth = globalCanvasSize.width();
						fillHeight = globalCanvasSize.height();
					}

					if(currentSettings.getBackgroundPattern().equals("2")) {

						// Opaque black holds down to 50 pixels above the middle, then fades to the
						// user colour at the bottom. CLAMP keeps the area above the gradient
						// black.
						LinearGradient gradient = new LinearGradient(0, (fillHeight / 2) - 50, 0, fillHeight, 0xff000000, Integer.valueOf(currentSettings.getBackgroundColour()), Shader.TileMode.CLAMP);
						Paint p = new Paint();
						p.setDither(true);
						p.setShader(gradient);
						backgroundBitmap = Bitmap.createBitmap(fillWidth, fillHeight, Bitmap.Config.ARGB_8888);
						Canvas c = new Canvas(backgroundBitmap);
						Rect r = new Rect(0,0,fillWidth, fillHeight);
						c.drawRect(r, p);
					} else {

						if(currentSettings.getBackgroundPattern().equals("12") || currentSettings.getBackgroundPattern().equals("0")) {

							// Centre-crops the custom image to the aspect of the fill size. A 3000
							// by 2000 image and a 2160 by 1920 fill need a width of 2250, so
							// columns 375 to 2625 are kept. A 1000 by 2000 image keeps 888 rows
							// from row 556.
							float ratioBitmap1 = (float) backgroundBitmap.getWidth() / (float) backgroundBitmap.getHeight();
							float ratioCanvas1 = (float) fillWidth / (float) fillHeight;
							float ratioCanvas2 = (float) fillHeight / (float) fillWidth;

							int xOffset = (int) ((backgroundBitmap.getWidth() - (backgroundBitmap.getHeight() / ratioCanvas2)) / 2);
							int yOffset = (int) ((backgroundBitmap.getHeight() - (backgroundBitmap.getWidth() / ratioCanvas1)) / 2);

							if (ratioBitmap1 > ratioCanvas1) { 
								backgroundBitmap = Bitmap.createBitmap(backgroundBitmap, xOffset, 0, (int) (backgroundBitmap.getHeight() / ratioCanvas2), backgroundBitmap.getHeight());
							} else { 
								backgroundBitmap = Bitmap.createBitmap(backgroundBitmap, 0, yOffset, backgroundBitmap.getWidth(), (int) (backgroundBitmap.getWidth() / ratioCanvas1));
							}
						}


						//draw the flat colour dictated by the user
						Bitmap tempB;

						// Each retry uses a config with less memory per pixel. If all three fail,
						// the last error goes to the outer catch, which falls back to pattern "1".
						try {
					        tempB = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
					    } catch (Throwable e) {
					        try {
					            tempB = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.RGB_565);
					        } catch (Throwable e1) {
					            try {
					                tempB = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.ARGB_4444);
					            } catch (Throwable e2) {
					                throw e2;
					            }
					        }
					    }	
					    
						Canvas tempC = new Canvas(tempB);

						// MULTIPLY scales every channel of the image by the chosen colour.
						if(colorize) {
							backgroundColorFilter = new PorterDuffColorFilter(Integer.valueOf(currentSettings.getBackgroundColour()), PorterDuff.Mode.MULTIPLY);	
						} else {
							backgroundColorFilter = new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.MULTIPLY);	
						}

						backgroundPaint.setColorFilter(backgroundColorFilter);
						backgroundPaint.setDither(true);
						backgroundPaint.setAntiAlias(true);

						// The second colour is painted first, so it shows through wherever the
						// filtered bitmap is transparent.
						tempC.drawColor(Integer.valueOf(currentSettings.getBackgroundColourB()));//tint
						tempC.drawBitmap(backgroundBitmap, 0, 0, backgroundPaint);

						// The scale ignores aspect; only the crop above keeps custom images in
						// proportion.
						backgroundBitmap = Bitmap.createScaledBitmap(tempB, fillWidth, fillHeight, false);

						tempB.recycle();
					}

					backgroundDrawable = new BitmapDrawable(res, backgroundBitmap);
					backgroundDrawable.setDither(true);

					// Bounds start at 0,0 and drawFrame moves them with translate.
					backgroundDrawable.setBounds(0, 0, (fillWidth), (fillHeight));

					// The drawable now holds the bitmap, so the field reference is dropped.
					backgroundBitmap = null;


					bgXOffset = 0.5f;

				} catch(Throwable e) {
						e.printStackTrace();
						currentSettings.setBackgroundPattern("1");
					}
				}	

		}
		
		/**
		 * First reads only the dimensions. Then it finds the largest power of two that still
		 * leaves both sides at least the canvas size. A 4320 by 7680 resource on a 1080 by 1920
		 * screen halves twice to 1080 by 1920, giving a scale of 4.
		 */
		private Bitmap decodeBitmapRes(int resID){
			
			int width_tmp, height_tmp, scale;
			
			// First decode with inJustDecodeBounds=true to check dimensions
		    final BitmapFactory.Options o = new BitmapFactory.Options();
		    o.inJustDecodeBounds = true;
		    BitmapFactory.decodeResource(res, resID, o);
		    
		    width_tmp = o.outWidth;
		    height_tmp = o.outHeight;
		    scale = 1;

		    while (true) {
		        if (width_tmp / 2 < globalCanvasSize.width()
		            || height_tmp / 2 < globalCanvasSize.height()) {
		            break;
		        }
		        width_tmp /= 2;
		        height_tmp /= 2;
		        scale *= 2;
		    }

		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inSampleSize = scale;
		    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    
			return BitmapFactory.decodeResource(res, resID, options);
		}
		
		/**
		 * Reloads every setting, rebuilds the background, resets the scroll baseline and creates
		 * all FLAKES flakes, not just the active amount.
		 */
		private synchronized void regenerateAll() {
			
			if(res == null) {
				res = getResources();
			}
			if(random == null) {
				random = new Random();
			}
			regeneratingAll = true;

			currentSettings.init(prefs);

			generateBackgroundGraphic();

			oldScreen = mXOffset;

			Flake.scrollSpeed = currentSettings.getScrollSpeed();

			for(int ii = 0; ii < Androids.FLAKES; ii++) {
				flakeArray[ii] = new Flake(random, res); 
			}

		}

	/**
	 * Only acts while visible, and ignores presetPref, randomizePref and a switch of the pattern
	 * to "12". regenerateResourcesFlag triggers a full rebuild on a worker thread. Other keys mark
	 * the preset as custom and update one setting, then rebuild only the background or the flakes.
	 * Scroll and refresh keys only change settings.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		
		if(!(key.equals("backgroundPatternTypePref") && prefs.getString("backgroundPatternTypePref", "1").equals("12"))) { 
			
			if(mVisible) {

				if(!key.equals("presetPref") && !key.equals("randomizePref")) {

					// The full rebuild runs off the main thread, with drawing paused until it
					// posts mDrawFrame again.
					if (key.equals("regenerateResourcesFlag")){

						// The loop is paused first. The worker reposts to mHandler, so frames
						// resume on the handler's thread.
						mHandler.removeCallbacks(mDrawFrame);

						Thread t = new Thread(){
							@Override
							public void run(){
								regenerateAll();

								if(LiveWallpaperSettings.progressDialog.isShowing()) {
									LiveWallpaperSettings.progressDialog.dismiss();
								}

								LiveWallpaperSettings.endPreferenceActivityHandler.post(LiveWallpaperSettings.endPreferenceActivityRunnable);

								// Restores mVisible, which may have been false before the rebuild.
								if(isVisible()) {
									mVisible = true;
								}

								mHandler.post(mDrawFrame);
							}
						};
						t.start();	

					} else {

						if(!LiveWallpaperSettings.applyingAllSettings) {
							
							if(!LiveWallpaperSettings.applyingAllSettings) {
								// Writing presetPref here calls this listener again with that key,
								// which the check above ignores.
								LiveWallpaperSettings.editedSettings = true;
								currentSettings.setPreset("0");
								editor = prefs.edit();
								editor.putString("presetPref", "0");
								editor.commit();
							}
							

							boolean regenerateBackground = false;

							if(key.equals("backgroundPatternTypePref")) {
								currentSettings.setBackgroundPattern(prefs.getString("backgroundPatternTypePref", "1"));
								regenerateBackground = true;
							}
							if(key.equals("backgroundColourPref3Int")) {
								currentSettings.setBackgroundColour(prefs.getInt("backgroundColourPref3Int", 0xff3a28ab));
								// Custom patterns "12" and "0" are not tinted by this colour, so
								// they need no rebuild.
								if(!(prefs.getString("backgroundPatternTypePref", "1").equals("12") || prefs.getString("backgroundPatternTypePref", "1").equals("0"))) {										
									regenerateBackground = true;
								}
							}
							if(key.equals("backgroundColourPref4")) {
								currentSettings.setBackgroundColourB(prefs.getString("backgroundColourPref4", "-12965717"));
								regenerateBackground = true;
							}

							if(regenerateBackground) {

								// Without the flag the rebuild runs on a worker thread with frames
								// paused. With it, the rebuild runs inline.
								if(!usingLauncherPro) {

									mHandler.removeCallbacks(mDrawFrame);

									Thread t2 = new Thread(){
										@Override
										public void run(){
											generateBackgroundGraphic();

											if(LiveWallpaperSettings.progressDialog.isShowing()) {
												LiveWallpaperSettings.progressDialog.dismiss();
											}

											try {
												if(isVisible()) {
													mVisible = true;
												}

												mHandler.post(mDrawFrame);
											} catch (Throwable e) {
												e.printStackTrace();
											}
										}

									};
									t2.start();	
								} else {
									generateBackgroundGraphic();

									if(LiveWallpaperSettings.progressDialog.isShowing()) {
										LiveWallpaperSettings.progressDialog.dismiss();
									}

									try {
										if(isVisible()) {
											mVisible = true;
										}

										mHandler.post(mDrawFrame);
									} catch (Throwable e) {
										e.printStackTrace();
									}
								}

							} else {

								// A full flake rebuild takes priority over physics, and physics
								// over colours; only one of them runs.
								boolean regenerateFlakes = false;
								boolean regenerateFlakePhysics = false;
								boolean regenerateFlakeColours = false;

								if(key.equals("snowflakesTypePref")) {
									currentSettings.setSnowType(prefs.getString("snowflakesTypePref", "1"));    
									regenerateFlakes = true;
								}
								if(key.equals("flakesColourPref3Int")) {
									currentSettings.setFlakeColour(prefs.getInt("flakesColourPref3Int", 0xfffcf7ff));
									regenerateFlakeColours = true;
								}
								if(key.equals("flakesAlphaPref")) {
									currentSettings.setOpacity(prefs.getInt("flakesAlphaPref", 1));
									regenerateFlakeColours = true;
								}									
								// No rebuild is needed, since all FLAKES flakes already exist and
								// drawFrame draws only the first N.
								if(key.equals("amountOfFlakesPref")) {
									currentSettings.setAmountOfFlakes(prefs.getInt("amountOfFlakesPref", 1));
								} else {
									if(key.equals("sizeOfFlakesPref")) {
										currentSettings.setMaxSize(prefs.getInt("sizeOfFlakesPref", 1));
										regenerateFlakes = true;
									}
									if(key.equals("physicsTypePref")) {
										currentSettings.setPhysicsType(prefs.getString("physicsTypePref", "1"));
										regenerateFlakePhysics = true;
									}
									if(key.equals("speedOfFlakesPref")) {
										currentSettings.setFlakeSpeed(prefs.getInt("speedOfFlakesPref", 1));
										regenerateFlakePhysics = true;
									}
									if(key.equals("sparkleTypePref")) {
										currentSettings.setEffectMode(prefs.getString("sparkleTypePref", "0"));  
										regenerateFlakeColours = true;
									}
									if(key.equals("sparkleSpeedPref")) {
										// The stored slider value is raised by one; 19 becomes 20.
										currentSettings.setEffectSpeed(prefs.getInt("sparkleSpeedPref", 75) + 1);
										regenerateFlakeColours = true;
									}
									if(key.equals("sparkleIntensityPref")) {
										currentSettings.setEffectIntensity(prefs.getInt("sparkleIntensityPref", 75) + 1);
										regenerateFlakeColours = true;
									}
									if(regenerateFlakes) {

										mHandler.removeCallbacks(mDrawFrame);

										Thread t = new Thread(){
											@Override
											public void run(){
												// Replaces all flakes on a worker thread while
												// frames are paused.
												for(int ii = 0; ii < FLAKES; ii++) {
													flakeArray[ii] = new Flake(random, res); 
												}

												if(mVisible) {
													mHandler.post(mDrawFrame);
												}
											}
										};
										t.start();

									} else if(regenerateFlakePhysics) {

										mHandler.removeCallbacks(mDrawFrame);

										Thread t = new Thread(){
											@Override
											public void run(){
												for(int ii = 0; ii < FLAKES; ii++) {
													// Missing entries are created fresh instead of
													// reinitialised.
													if(flakeArray[ii] != null) {
														flakeArray[ii].initialiseFlakePhysics(random);
													} else {
														flakeArray[ii] = new Flake(random, res);
													}
												}

												if(mVisible) {
													mHandler.post(mDrawFrame);
												}
											}

										};
										t.start();

									} else if(regenerateFlakeColours) {

										mHandler.removeCallbacks(mDrawFrame);

										Thread t = new Thread(){
											@Override
											public void run(){
												for(int ii = 0; ii < FLAKES; ii++) {
													if(flakeArray[ii] != null) {
														flakeArray[ii].initialiseFlakeColours(random);
													} else {
														flakeArray[ii] = new Flake(random, res);
													}
												}

												if(mVisible) {
													mHandler.post(mDrawFrame);
												}
											}

										};
										t.start();
									} else if(key.equals("scrollTypePref")) {
										currentSettings.setScrollType(prefs.getString("scrollTypePref", "1"));    

										// In preview the offset is re-centred. Setting oldScreen
										// to it makes the next frame's scroll delta zero.
										if(isPreview()) {
											mXOffset = 0.5f;
										}

										oldScreen = mXOffset;
									} else if(key.equals("scrollSpeedPref")) {
										currentSettings.setScrollSpeed(prefs.getInt("scrollSpeedPref", 75));  

										// Resets the base flake scroll speed until the next frame
										// replaces it with offset delta times speed.
										Flake.scrollSpeed = currentSettings.getScrollSpeed();

									} else if(key.equals("otherRefreshRatePref")) {
										// drawFrame subtracts each frame's duration from
										// getUpdateSpeed() to time the next frame; a stored 64
										// becomes 65 here.
										currentSettings.setUpdateSpeed(prefs.getInt("otherRefreshRatePref", 30) + 1);
									}
								}
							}
						}
					}
				}
			}
		}	

	}
	}
}
