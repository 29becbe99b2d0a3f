package chris.cooper.snowflakes;

import static chris.cooper.snowflakes.WallpaperHost.prefs;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@Test
	public void initMovesOldStringColoursToIntsAndScalesTheStoredValues()
	{
		prefs().edit().putString("backgroundColourPref3", "-65536").putString("flakesColourPref3", "-16711936")
				.putString("backgroundPatternTypePref", "0").putInt("otherRefreshRatePref", -1).commit();
		Settings settings = new Settings();
		settings.init(prefs());

		assertEquals(-65536, prefs().getInt("backgroundColourPref3Int", 0));
		assertEquals(-16711936, prefs().getInt("flakesColourPref3Int", 0));
		assertEquals("-65536", settings.getBackgroundColour());
		assertEquals("-16711936", settings.getFlakeColour());
		// Pure white is kept, not taken for colours that were never moved.
		prefs().edit().putInt("flakesColourPref3Int", -1).commit();
		settings.init(prefs());
		assertEquals("-1", settings.getFlakeColour());
		// A custom image stored as "0" is read as "12".
		assertEquals("12", settings.getBackgroundPattern());
		// A rate that comes to 0 becomes 59 frames a second.
		assertEquals(16, settings.getUpdateSpeed());
		// The defaults, scaled.
		assertEquals(89, settings.getAmountOfFlakes());
		assertEquals(206, settings.getOpacity());
		assertEquals(0.95f, settings.getMaxSize(), 0.0001f);
		assertEquals(2.0f, settings.getFlakeSpeed(), 0.0001f);
		assertEquals(0.5625f, settings.getEffectSpeed(), 0.0001f);
		assertEquals(36f, settings.getScrollSpeed(), 0.0001f);
	}
}
