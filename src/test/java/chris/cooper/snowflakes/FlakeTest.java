package chris.cooper.snowflakes;

import static chris.cooper.snowflakes.WallpaperHost.attach;
import static chris.cooper.snowflakes.WallpaperHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlakeTest
{
	private static float field(Flake flake, String name)
	{
		return ReflectionHelpers.<Float>getField(flake, name);
	}

	/** How many drawn flakes moved a little the given way over 100 ms; wraps across an edge do not count. */
	private static int movedThatWay(String physics, String axis, int sign) throws Exception
	{
		prefs().edit().putString("physicsTypePref", physics).commit();
		WallpaperHost host = attach(false);
		host.show(true);
		Flake[] flakes = host.service.flakeArray;
		float[] before = new float[Androids.FLAKES];
		for (int i = 0; i < Androids.FLAKES; i++)
		{
			before[i] = field(flakes[i], axis);
		}
		host.runFor(100);
		int count = 0;
		for (int i = 0; i < Androids.currentSettings.getAmountOfFlakes(); i++)
		{
			float step = (field(flakes[i], axis) - before[i]) * sign;
			if (step > 0 && step < 150)
			{
				count++;
			}
		}
		return count;
	}

	@Test
	public void eachPhysicsTypeMovesTheFlakesItsWay() throws Exception
	{
		attach(false);
		// Of the 80 flakes drawn, more than half go the way of their physics.
		assertTrue(movedThatWay("1", "flakeY", 1) > 40);
		assertTrue(movedThatWay("2", "flakeY", -1) > 40);
		assertTrue(movedThatWay("3", "flakeX", -1) > 40);
		assertTrue(movedThatWay("4", "flakeX", 1) > 40);
		// Bouncing flakes start at rest and fall.
		assertTrue(movedThatWay("5", "flakeY", 1) > 40);
		assertTrue(movedThatWay("7", "flakeY", -1) > 40);
		assertTrue(movedThatWay("11", "flakeY", 1) > 40);
		// Straight lines: each flake keeps its own speed.
		prefs().edit().putString("physicsTypePref", "6").commit();
		WallpaperHost host = attach(false);
		host.show(true);
		Flake flake = host.service.flakeArray[0];
		float speed = field(flake, "flakeSpeedX");
		host.runFor(100);
		assertEquals(speed, field(flake, "flakeSpeedX"), 0f);
	}

	@Test
	public void everyColourEffectButNoneChangesTheFlakesOverTime() throws Exception
	{
		attach(false);
		for (String effect : new String[] { "0", "1", "2", "3", "4", "5", "6" })
		{
			prefs().edit().putString("sparkleTypePref", effect).commit();
			WallpaperHost host = attach(false);
			host.show(true);
			int[] before = new int[80];
			for (int i = 0; i < 80; i++)
			{
				before[i] = ReflectionHelpers.<Paint>getField(host.service.flakeArray[i], "basePaint").getColor();
			}
			host.runFor(500);
			int changed = 0;
			for (int i = 0; i < 80; i++)
			{
				if (ReflectionHelpers.<Paint>getField(host.service.flakeArray[i], "basePaint").getColor() != before[i])
				{
					changed++;
				}
			}
			// Of the 80 flakes drawn, none changes colour without an effect, and most do with one.
			assertTrue(effect + ": " + changed, effect.equals("0") ? changed == 0 : changed > 40);
		}
	}
}
