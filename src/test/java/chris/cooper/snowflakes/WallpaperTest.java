/*
 * Starts the wallpaper service under Robolectric with native graphics through WallpaperHost,
 * writes shared preferences, and checks what the service builds: settings, background bitmap,
 * flakes, scroll position and how many flakes each frame moves. Every test calls attach, which
 * builds the service again from the preferences stored so far, so an edit made before attach takes
 * effect at start-up. Results are read from static fields on Androids and, by reflection, from
 * private fields of the engine and flakes. usingLauncherPro is static and is reset at the end of
 * the test that sets it.
 */
package chris.cooper.snowflakes;

import static chris.cooper.snowflakes.WallpaperHost.attach;
import static chris.cooper.snowflakes.WallpaperHost.flakeY;
import static chris.cooper.snowflakes.WallpaperHost.png;
import static chris.cooper.snowflakes.WallpaperHost.prefs;
import static chris.cooper.snowflakes.WallpaperHost.readPreset;
import static chris.cooper.snowflakes.WallpaperHost.andWait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest
{
	/**
	 * Written to both the background and the flake colour preferences; the pixel checks below look
	 * for a high red and a low green channel.
	 */
	private static final int RED = -1754827;

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Looks up the named field on the service's engine and unboxes it as a Float, so a misspelt or
	 * non-float field fails the test.
	 */
	private static float engineField(WallpaperHost host, String name)
	{
		return ReflectionHelpers.<Float>getField(host.service.eng, name);
	}

	/**
	 * Forces the alpha byte to full, so the paint's own alpha cannot change the comparison.
	 */
	private static int flakeColour(Flake flake)
	{
		return ReflectionHelpers.<Paint>getField(flake, "basePaint").getColor() | 0xff000000;
	}

	@Test
	public void firstRunWritesDefaultsAndInstallsPresetsOnce() throws Exception
	{
		attach(false);
		assertEquals("2", prefs().getString("backgroundPatternTypePref", null));
		assertEquals(-262164, prefs().getInt("flakesColourPref3Int", 0));
		assertEquals(80, Androids.currentSettings.getAmountOfFlakes());
		for (int i = 1; i <= 5; i++)
		{
			assertEquals("#=-" + i + i + i + "-=#", readPreset("#=-" + i + i + i + "-=#").getName());
		}
		Preset third = readPreset("#=-333-=#");
		assertEquals("3<S>4", third.getShapeTypes());
		assertEquals(Integer.valueOf(120), third.getShapeSize());

		// The stored amount is one below the flake count, so 9 comes back as 10.
		prefs().edit().putInt("amountOfFlakesPref", 9).commit();
		// Deleting a preset and attaching again shows that presets are only installed on the first
		// run.
		context.deleteFile("#=-555-=#");
		attach(false);
		assertEquals(10, Androids.currentSettings.getAmountOfFlakes());
		assertFalse(Arrays.asList(context.fileList()).contains("#=-555-=#"));
	}

	@Test
	public void buildsEachBackgroundPatternAndFlakeType() throws Exception
	{
		attach(false);
		try (OutputStream out = context.openFileOutput(Androids.FILENAME, Context.MODE_PRIVATE))
		{
			out.write(png(Color.GREEN, 40, 30));
		}
		prefs().edit().putInt("backgroundColourPref3Int", RED).commit();
		// Pattern "0" is the custom image, written above as a green 40 by 30 PNG, and it reads
		// back as "12".
		for (String pattern : new String[] { "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "13", "14", "16", "17", "99", "0", "1" })
		{
			prefs().edit().putString("backgroundPatternTypePref", pattern).commit();
			Drawable before = Androids.backgroundDrawable;
			WallpaperHost host = attach(false);
			// A background that fails to build falls back to "1".
			assertEquals(pattern.equals("0") ? "12" : pattern, Androids.currentSettings.getBackgroundPattern());
			// Pattern "1" is only checked for moving all 80 default flakes within 20 ms of being
			// shown.
			if (pattern.equals("1"))
			{
				host.show(true);
				assertEquals(80, host.flakesMovedOver(20));
				continue;
			}
			assertNotSame(before, Androids.backgroundDrawable);
			Bitmap background = ((BitmapDrawable) Androids.backgroundDrawable).getBitmap();
			// The gradient fills the canvas; images are twice as wide for scrolling.
			assertEquals(pattern.equals("2") ? 320 : 640, background.getWidth());
			assertEquals(470, background.getHeight());
			// The gradient is sampled near its bottom-left corner (the bitmap is 470 high); the
			// other patterns are sampled at (1, 1).
			int pixel = pattern.equals("2") ? background.getPixel(5, 465) : background.getPixel(1, 1);
			if (pattern.equals("0"))
			{
				// A custom image is not tinted.
				assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.red(pixel) < 50);
			}
			else
			{
				assertTrue(pattern + " " + Integer.toHexString(pixel), Color.red(pixel) > 150 && Color.green(pixel) < 80);
			}
		}

		// "3<S>4" is the combined shape form, the same form the third preset stores.
		for (String type : new String[] { "1", "2", "3", "4", "5", "6", "3<S>4" })
		{
			prefs().edit().putString("snowflakesTypePref", type).commit();
			WallpaperHost host = attach(false);
			for (Flake flake : host.service.flakeArray)
			{
				assertNotNull(type, flake);
			}
		}
	}

	@Test
	public void drawsTheSetAmountAtTheRefreshRateWhileVisible() throws Exception
	{
		attach(false);
		// 49 gives 50 flakes and a refresh value of 9 gives 10 frames a second.
		prefs().edit().putInt("amountOfFlakesPref", 49).putInt("otherRefreshRatePref", 9).commit();
		WallpaperHost host = attach(false);
		// No frames are drawn until the wallpaper becomes visible.
		assertEquals(0, host.flakesMovedOver(1000));
		host.show(true);
		// 10 frames a second: the next frame comes 100 ms after the last began, less the time that
		// frame took, and moves the first 50 flakes.
		assertEquals(0, host.flakesMovedOver(50));
		assertEquals(50, host.flakesMovedOver(50));
		// Hiding stops the frames; showing again draws one within 100 ms.
		host.show(false);
		assertEquals(0, host.flakesMovedOver(1000));
		host.show(true);
		assertEquals(50, host.flakesMovedOver(100));
	}

	@Test
	public void scrollsBySwipesByLauncherOffsetsOrNotAtAll() throws Exception
	{
		// Scroll type "1" follows swipes on a pattern that is wider than the canvas.
		prefs().edit().putString("backgroundPatternTypePref", "4").putString("scrollTypePref", "1").commit();
		WallpaperHost host = attach(false);
		host.show(true);
		host.runFor(100);
		// The background is 640 wide on a 320 wide canvas, centred at first.
		assertEquals(-159.5f, engineField(host, "xPixels"), 0.01f);
		host.swipe(50, 250);
		float moved = engineField(host, "xPixels");
		assertTrue(String.valueOf(moved), moved > -159.5f);
		// After a swipe the position keeps drifting for a while, stays between the swiped position
		// and the left edge (0.5), and then stops moving.
		host.runFor(3000);
		float rest = engineField(host, "xPixels");
		assertTrue(rest >= moved && rest <= 0.5f);
		host.runFor(1000);
		assertEquals(rest, engineField(host, "xPixels"), 0.001f);

		// Type "2" follows the launcher offset: x is 0.5 minus the offset times 320, so offset 0
		// gives 0.5 and offset 1 gives -319.5.
		prefs().edit().putString("scrollTypePref", "2").commit();
		host = attach(false);
		host.show(true);
		host.offsets(0f);
		host.runFor(20);
		assertEquals(0.5f, engineField(host, "xPixels"), 0.01f);
		host.offsets(1f);
		host.runFor(20);
		assertEquals(-319.5f, engineField(host, "xPixels"), 0.01f);

		// Type "3" ignores both offsets and swipes, so the background stays centred.
		prefs().edit().putString("scrollTypePref", "3").commit();
		host = attach(false);
		host.show(true);
		host.offsets(1f);
		host.swipe(50, 250);
		host.runFor(100);
		assertEquals(-159.5f, engineField(host, "xPixels"), 0.01f);
	}

	@Test
	public void singleEditsApplyToTheRunningEngineAndMarkThePresetCustom() throws Exception
	{
		// With the settings screen open, each single edit below reaches the engine that is already
		// running.
		Robolectric.buildActivity(LiveWallpaperSettings.class).setup();
		WallpaperHost host = attach(false);
		host.show(true);
		Flake[] flakes = host.service.flakeArray;

		prefs().edit().putInt("amountOfFlakesPref", 29).commit();
		// Any single edit switches the preset to "0", the custom preset.
		assertEquals(30, Androids.currentSettings.getAmountOfFlakes());
		assertEquals("0", prefs().getString("presetPref", null));
		assertEquals("0", Androids.currentSettings.getPreset());

		// flakeArray is the same array throughout, and it has at least 100 entries even when only
		// 30 flakes are drawn; a rebuild replaces its entries.
		Flake last = flakes[99];
		andWait(() -> prefs().edit().putString("snowflakesTypePref", "5").commit());
		assertNotSame(last, flakes[99]);
		assertEquals("5", Androids.currentSettings.getSnowType());

		float lastY = flakeY(flakes[99]);
		andWait(() -> prefs().edit().putString("physicsTypePref", "6").commit());
		// A new physics type moves the flakes that already exist.
		assertNotEquals(lastY, flakeY(flakes[99]), 0f);
		assertEquals(6, Androids.currentSettings.getPhysicsType());

		// Sparkle is switched off in the same edit, and the flake paint then shows the plain
		// colour.
		andWait(() -> prefs().edit().putString("sparkleTypePref", "0").putInt("flakesColourPref3Int", RED).commit());
		assertEquals(RED, flakeColour(flakes[99]));

		Drawable background = Androids.backgroundDrawable;
		andWait(() -> prefs().edit().putString("backgroundPatternTypePref", "3").commit());
		assertNotSame(background, Androids.backgroundDrawable);
		assertEquals("3", Androids.currentSettings.getBackgroundPattern());

		// A scroll speed of 50 is stored as 24, and a refresh value of 29 gives 30 frames a
		// second, which is 1000 / 30 = 33 ms per frame; within 40 ms all 30 flakes move.
		prefs().edit().putString("scrollTypePref", "3").putInt("scrollSpeedPref", 50).putInt("otherRefreshRatePref", 29).commit();
		assertEquals(3, Androids.currentSettings.getScrollType());
		assertEquals(24f, Androids.currentSettings.getScrollSpeed(), 0.001f);
		assertEquals(33, Androids.currentSettings.getUpdateSpeed());
		assertEquals(30, host.flakesMovedOver(40));
	}

	@Test
	public void regenerateFlagRebuildsAllAndClosesTheSettings() throws Exception
	{
		LiveWallpaperSettings settings = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
		WallpaperHost host = attach(false);
		host.show(true);
		// The dialog is shown first so that its dismissal by the rebuild can be seen.
		LiveWallpaperSettings.progressDialog.show();
		Flake last = host.service.flakeArray[99];
		Drawable background = Androids.backgroundDrawable;

		// The flag rebuilds the flakes and the background, closes the settings screen, dismisses
		// the dialog and shows a "Done" toast.
		andWait(() -> prefs().edit().putInt("regenerateResourcesFlag", 1).commit());
		assertTrue(settings.isFinishing());
		assertNotSame(last, host.service.flakeArray[99]);
		assertNotSame(background, Androids.backgroundDrawable);
		assertFalse(LiveWallpaperSettings.progressDialog.isShowing());
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertEquals(80, host.flakesMovedOver(20));
	}

	@Test
	public void withLauncherProTheBackgroundIsRebuiltAtOnceAndNoToastShows() throws Exception
	{
		// Installing a package with this name is what makes Androids.usingLauncherPro true.
		PackageInfo launcherPro = new PackageInfo();
		launcherPro.packageName = "com.fede.launcher";
		shadowOf(context.getPackageManager()).installPackage(launcherPro);
		try
		{
			WallpaperHost host = attach(false);
			assertTrue(Androids.usingLauncherPro);
			host.show(true);
			LiveWallpaperSettings settings = SettingsScreenTest.open();
			prefs().edit().putInt("backgroundColourPref3Int", RED).commit();
			// Read straight after the commit, with no wait, because in this mode the background is
			// rebuilt at once.
			int pixel = ((BitmapDrawable) Androids.backgroundDrawable).getBitmap().getPixel(5, 465);
			assertEquals(Color.red(RED), Color.red(pixel), 8);
			SettingsScreenTest.tap(settings, "ratePref");
			// Tapping the rate preference shows no toast in this mode.
			assertNull(ShadowToast.getTextOfLatestToast());
		}
		finally
		{
			// usingLauncherPro is static, so it is reset to keep later tests out of this mode.
			Androids.usingLauncherPro = false;
		}
	}
}
