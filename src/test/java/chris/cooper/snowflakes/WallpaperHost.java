package chris.cooper.snowflakes;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.IWindow;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The system's part of the wallpaper: binds Androids as the wallpaper manager does, shows it, and
 * hands it touches and launcher offsets, with frames run on the main looper. Run on its own (see
 * README) it prints what came of a few seconds; the tests start the wallpaper through it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost
{
	Androids service;
	IWallpaperEngine engine;

	/** Binds the service and attaches one engine, as the wallpaper manager does. */
	static WallpaperHost attach(boolean preview) throws RemoteException
	{
		// Gives surfaces a real buffer, so that lockCanvas returns a canvas that draws.
		ShadowView.setUseRealDrawTraversals(true);
		// The screen is on: Robolectric leaves the display's committed state unknown, which the
		// engine's visibility reads.
		DisplayInfo display = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
		display.committedState = Display.STATE_ON;
		ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
				ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo.class, display));
		final WallpaperHost host = new WallpaperHost();
		host.service = Robolectric.buildService(Androids.class).create().get();
		IWallpaperConnection connection = new IWallpaperConnection.Stub()
		{
			public void attachEngine(IWallpaperEngine engine, int displayId)
			{
				host.engine = engine;
			}

			public void engineShown(IWallpaperEngine engine)
			{
			}

			public ParcelFileDescriptor setWallpaper(String name)
			{
				return null;
			}

			public void onWallpaperColorsChanged(WallpaperColors colors, int displayId)
			{
			}

			public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId)
			{
			}
		};
		IWallpaperService.Stub.asInterface(host.service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)))
				.attach(connection, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 0, 0, new Rect(),
						Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
		idle();
		return host;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs an action and what it posts to the main looper, waits for the threads that the code
	 * starts for it (its own, plain "Thread-" ones), then runs what they posted.
	 */
	static void andWait(Runnable action) throws InterruptedException
	{
		Set<Thread> seen = Thread.getAllStackTraces().keySet();
		action.run();
		idle();
		for (boolean started = true; started; )
		{
			started = false;
			for (Thread thread : Thread.getAllStackTraces().keySet())
			{
				if (!seen.contains(thread) && thread.getName().startsWith("Thread-"))
				{
					thread.join();
					started = true;
				}
			}
			seen = new HashSet<>(seen);
			seen.addAll(Thread.getAllStackTraces().keySet());
			idle();
		}
	}

	static Preset readPreset(String name) throws Exception
	{
		try (ObjectInputStream in = new ObjectInputStream(RuntimeEnvironment.getApplication().openFileInput(name)))
		{
			return (Preset) in.readObject();
		}
	}

	/** A one-colour image, as PNG bytes. */
	static byte[] png(int colour, int width, int height)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		return bytes.toByteArray();
	}

	static SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences(Androids.PREFERENCES, Context.MODE_PRIVATE);
	}

	void show(boolean visible) throws RemoteException
	{
		engine.setVisibility(visible);
		idle();
	}

	void runFor(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A swipe of moves across the screen, 10 ms apart. */
	void swipe(float fromX, float toX) throws RemoteException
	{
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 4; i++)
		{
			engine.dispatchPointer(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 100, 0));
			runFor(10);
		}
	}

	/** The launcher's scroll position, from 0 (first page) to 1 (last page). */
	void offsets(float xOffset) throws RemoteException
	{
		IWindow window = ReflectionHelpers.getField(service.eng, "mWindow");
		window.dispatchWallpaperOffsets(xOffset, 0.5f, 0.25f, 0f, 1f, false);
		idle();
	}

	static float flakeY(Flake flake)
	{
		return ReflectionHelpers.<Float>getField(flake, "flakeY");
	}

	/** How many flakes changed place over the given time. */
	int flakesMovedOver(long millis)
	{
		float[] before = new float[Androids.FLAKES];
		for (int i = 0; i < Androids.FLAKES; i++)
		{
			before[i] = flakeY(service.flakeArray[i]);
		}
		runFor(millis);
		int moved = 0;
		for (int i = 0; i < Androids.FLAKES; i++)
		{
			if (flakeY(service.flakeArray[i]) != before[i])
			{
				moved++;
			}
		}
		return moved;
	}

	@Test
	public void start() throws Exception
	{
		WallpaperHost host = attach(false);
		host.show(true);
		int moved = host.flakesMovedOver(3000);
		Settings settings = Androids.currentSettings;
		System.out.println("Canvas: " + Androids.globalCanvasSize.width() + " x " + Androids.globalCanvasSize.height());
		System.out.println("Settings: preset " + settings.getPreset() + ", background " + settings.getBackgroundPattern()
				+ " in colour " + settings.getBackgroundColour() + ", flake types " + settings.getSnowType()
				+ " in colour " + settings.getFlakeColour() + ", " + settings.getAmountOfFlakes() + " flakes, physics "
				+ settings.getPhysicsType() + ", effect " + settings.getEffectMode() + ", scroll type "
				+ settings.getScrollType() + ", " + settings.getUpdateSpeed() + " ms a frame");
		System.out.println("Flakes drawn and moved over 3 s: " + moved + " of " + Androids.FLAKES);
		host.show(false);
		System.out.println("Flakes moved over 1 s while hidden: " + host.flakesMovedOver(1000));
	}
}
