/*
 * Tests of the settings activity as the user meets it: open builds and resumes the activity and
 * runs what it posted to the main looper, and tap clicks one preference and returns the newest
 * dialog, a pair that PresetsTest reuses. The tests check that the screen has exactly the
 * preferences in KEYS, that multi-select and int list choices are stored in the form the engine
 * reads and reach Androids.currentSettings, and that the about, rate and more-apps entries start
 * the expected intents.
 */
package chris.cooper.snowflakes;

import static chris.cooper.snowflakes.WallpaperHost.andWait;
import static chris.cooper.snowflakes.WallpaperHost.attach;
import static chris.cooper.snowflakes.WallpaperHost.idle;
import static chris.cooper.snowflakes.WallpaperHost.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest
{
	/**
	 * The adapter count must equal this array's length, so a preference added to or removed from
	 * the screen has to be added here or removed too.
	 */
	static final String[] KEYS = { "backgroundPatternTypePref", "backgroundColourPref3Int", "snowflakesTypePref",
			"flakesColourPref3Int", "flakesAlphaPref", "amountOfFlakesPref", "sizeOfFlakesPref", "physicsTypePref",
			"speedOfFlakesPref", "sparkleTypePref", "sparkleSpeedPref", "sparkleIntensityPref", "scrollTypePref",
			"scrollSpeedPref", "otherRefreshRatePref", "savePresetPref", "loadPresetPref", "deletePresetPref", "ratePref",
			"moreAppsPref", "aboutPref" };

	/**
	 * setup runs the activity through create, start and resume; idle then runs what those posted.
	 */
	static LiveWallpaperSettings open()
	{
		LiveWallpaperSettings settings = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
		idle();
		return settings;
	}

	/** Taps a preference on the screen and returns the dialog it opens. */
	static AlertDialog tap(LiveWallpaperSettings settings, String key)
	{
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		idle();
		// Returns the newest dialog of the whole test, so a tap that opens none returns an earlier
		// dialog or null.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void opensWithEverySettingTheEngineReads()
	{
		LiveWallpaperSettings settings = open();
		for (String key : KEYS)
		{
			assertNotNull(key, settings.findPreference(key));
		}
		assertEquals(KEYS.length, settings.getListView().getAdapter().getCount());
		assertNotNull(LiveWallpaperSettings.progressDialog);
		assertNotNull(LiveWallpaperSettings.failedToast);
		// The ad request went out after onCreate and failed to load, so no ad shows.
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void checkedFlakeTypesAreStoredJoinedAndBuildTheFlakes() throws Exception
	{
		WallpaperHost host = attach(false);
		host.show(true);
		LiveWallpaperSettings settings = open();
		AlertDialog dialog = tap(settings, "snowflakesTypePref");
		// The stored "1" is checked when the dialog opens.
		assertTrue(dialog.getListView().isItemChecked(0));
		assertFalse(dialog.getListView().isItemChecked(2));
		// Unchecks item 0 and checks items 2 and 3, whose values "3" and "4" are joined in index
		// order.
		shadowOf(dialog).clickOnItem(0);
		shadowOf(dialog).clickOnItem(2);
		shadowOf(dialog).clickOnItem(3);
		Flake last = host.service.flakeArray[99];
		andWait(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());

		assertEquals("3<S>4", prefs().getString("snowflakesTypePref", null));
		assertArrayEquals(new String[] { "3", "4" }, ListPreferenceMultiSelect.parseStoredValue(Androids.currentSettings.getSnowType()));
		// A new flake object at index 99 shows the flakes were rebuilt for the new types.
		assertNotSame(last, host.service.flakeArray[99]);
		assertNull(ListPreferenceMultiSelect.parseStoredValue(""));
	}

	@Test
	public void chosenListAndNumberValuesReachTheEngine() throws Exception
	{
		WallpaperHost host = attach(false);
		host.show(true);
		LiveWallpaperSettings settings = open();
		// The stored int shows as the chosen entry.
		assertEquals("79", ((ListPreference) settings.findPreference("amountOfFlakesPref")).getValue());
		AlertDialog amount = tap(settings, "amountOfFlakesPref");
		assertTrue(amount.getListView().isItemChecked(7));
		// Choosing item 4 stores the int 49, and the engine works with one more than stored: 50.
		andWait(() -> shadowOf(amount).clickOnItem(4));
		assertEquals(49, prefs().getInt("amountOfFlakesPref", 0));
		assertEquals(50, Androids.currentSettings.getAmountOfFlakes());

		AlertDialog physics = tap(settings, "physicsTypePref");
		andWait(() -> shadowOf(physics).clickOnItem(5));
		assertEquals("6", prefs().getString("physicsTypePref", null));
		assertEquals(6, Androids.currentSettings.getPhysicsType());
		// With physics 6 exactly the 50 drawn flakes move within 20 ms; the rest of the array
		// stays still.
		assertEquals(50, host.flakesMovedOver(20));
	}

	@Test
	public void aboutShowsTheVersionAndItsEmailButtonOpensAMail() throws Exception
	{
		LiveWallpaperSettings settings = open();
		AlertDialog about = tap(settings, "aboutPref");
		assertEquals("Snowflakes v1.0", shadowOf(about).getTitle().toString());
		// The negative button only closes the dialog, with no activity started.
		andWait(about.getButton(DialogInterface.BUTTON_NEGATIVE)::performClick);
		assertFalse(about.isShowing());
		assertNull(shadowOf(settings).getNextStartedActivity());

		// The positive button starts a send intent with the app name as subject.
		andWait(tap(settings, "aboutPref").getButton(DialogInterface.BUTTON_POSITIVE)::performClick);
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Snowflakes", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void rateAndMoreAppsOpenTheStorePages()
	{
		LiveWallpaperSettings settings = open();
		tap(settings, "ratePref");
		Intent rate = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// Rate opens the app's store page and shows a loading toast; more apps opens the
		// developer's page.
		assertEquals("market://details?id=chris.cooper.snowflakes", rate.getDataString());
		assertEquals("Loading…", ShadowToast.getTextOfLatestToast());
		tap(settings, "moreAppsPref");
		Intent more = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertTrue(more.getDataString().startsWith("https://play.google.com/store/apps/developer"));
	}
}
