/*
 * Drives the settings activity's preset and custom-background dialogs with SettingsScreenTest's
 * open and tap and WallpaperHost's attach, then checks what landed in the app's private files, the
 * shared preferences, the toasts and Androids.currentSettings. Each test attaches a wallpaper
 * engine before anything else. A preset is read back with WallpaperHost.readPreset, which
 * deserializes a Preset from the private file of that name, so the context's file list is what the
 * load and delete dialogs are compared against. Clicks whose work runs on other threads or posts
 * to the main looper go through andWait, so the assertions after them see the finished result.
 */
package chris.cooper.snowflakes;

import static chris.cooper.snowflakes.SettingsScreenTest.open;
import static chris.cooper.snowflakes.SettingsScreenTest.tap;
import static chris.cooper.snowflakes.WallpaperHost.andWait;
import static chris.cooper.snowflakes.WallpaperHost.attach;
import static chris.cooper.snowflakes.WallpaperHost.png;
import static chris.cooper.snowflakes.WallpaperHost.prefs;
import static chris.cooper.snowflakes.WallpaperHost.readPreset;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresetsTest
{
	/**
	 * The application context, whose private file directory holds the preset files and the file
	 * named Androids.FILENAME.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** The host's media provider: answers a picked image's "_data" column with its file. */
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * Static so a test can set it before Robolectric builds the provider from its class; query
		 * reads it on each call.
		 */
		static String path;

		public boolean onCreate()
		{
			return true;
		}

		/**
		 * Returns one row whatever the uri or selection, so the projection must have exactly one
		 * column, such as "_data"; a longer projection makes MatrixCursor.addRow throw.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public String getType(Uri uri)
		{
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	/**
	 * Labels in adapter order, so indexOf on the result gives the position that clickOnItem
	 * expects.
	 */
	private static List<String> items(AlertDialog dialog)
	{
		ListAdapter adapter = dialog.getListView().getAdapter();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			items.add(adapter.getItem(i).toString());
		}
		return items;
	}

	/**
	 * Types the name into the save dialog's EditText and presses OK inside andWait, so the file
	 * write and the toast it posts are done before the caller asserts.
	 */
	private static void save(LiveWallpaperSettings settings, String name) throws Exception
	{
		AlertDialog dialog = tap(settings, "savePresetPref");
		((EditText) shadowOf(dialog).getView()).setText(name);
		andWait(dialog.getButton(DialogInterface.BUTTON_POSITIVE)::performClick);
	}

	/**
	 * Casts, so Androids.backgroundDrawable must be a BitmapDrawable; pixel (1, 1) lies inside
	 * even a small image.
	 */
	private static int backgroundPixel()
	{
		return ((BitmapDrawable) Androids.backgroundDrawable).getBitmap().getPixel(1, 1);
	}

	@Test
	public void savesUnderTheTypedNameRefusesReservedNamesAndAsksBeforeOverwriting() throws Exception
	{
		attach(false);
		LiveWallpaperSettings settings = open();
		save(settings, "Mine");
		// A fresh save records the values stored at that moment: 79 flakes and background "2".
		assertEquals(Integer.valueOf(79), readPreset("Mine").getShapeAmount());
		assertEquals("2", readPreset("Mine").getBackgroundType());
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertTrue(items(tap(settings, "loadPresetPref")).contains("Mine"));
		assertEquals(Arrays.asList("Mine"), items(tap(settings, "deletePresetPref")));

		// Each of these names is refused with the failure toast, the empty one included.
		for (String reserved : new String[] { "custombg", "#=-333-=#", "" })
		{
			ShadowToast.reset();
			save(settings, reserved);
			assertEquals(reserved, "The preset could not be saved", ShadowToast.getTextOfLatestToast());
		}
		// The refused save did not replace this file: it still holds flake types "3<S>4", not the
		// current "1".
		assertEquals("3<S>4", readPreset("#=-333-=#").getShapeTypes());
		assertEquals(6, context.fileList().length);

		// A new amount makes it visible below whether the overwrite happened.
		prefs().edit().putInt("amountOfFlakesPref", 9).commit();
		save(settings, "Mine");
		// Saving under a name that exists opens a confirmation instead of writing.
		AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A preset with this name exists. Overwrite it?", shadowOf(overwrite).getMessage().toString());
		andWait(overwrite.getButton(DialogInterface.BUTTON_NEGATIVE)::performClick);
		// Cancelling kept the old file: 79, not 9.
		assertEquals(Integer.valueOf(79), readPreset("Mine").getShapeAmount());
		save(settings, "Mine");
		andWait(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)::performClick);
		assertEquals(Integer.valueOf(9), readPreset("Mine").getShapeAmount());
	}

	@Test
	public void aCustomBackgroundTravelsWithItsPreset() throws Exception
	{
		attach(false);
		// A 40 by 30 green image as the custom background file, written before pattern "0" selects
		// it.
		try (OutputStream out = context.openFileOutput(Androids.FILENAME, Context.MODE_PRIVATE))
		{
			out.write(png(Color.GREEN, 40, 30));
		}
		prefs().edit().putString("backgroundPatternTypePref", "0").commit();
		// A second attach starts a new engine after the pattern change.
		WallpaperHost host = attach(false);
		host.show(true);
		LiveWallpaperSettings settings = open();
		save(settings, "Pic");
		Bitmap carried = BitmapFactory.decodeByteArray(readPreset("Pic").getBackgroundCustomBitmap(), 0,
				readPreset("Pic").getBackgroundCustomBitmap().length);
		// The preset carries an image 640 wide, not the 40 written, so it stores the background as
		// prepared for drawing rather than the file's bytes.
		assertEquals(640, carried.getWidth());

		// Back to a built-in image, then the preset brings its picture back as "custombg".
		andWait(() -> prefs().edit().putString("backgroundPatternTypePref", "4").commit());
		// With the file gone, its return below can only come from the preset.
		context.deleteFile(Androids.FILENAME);
		AlertDialog load = tap(settings, "loadPresetPref");
		andWait(() -> shadowOf(load).clickOnItem(items(load).indexOf("Pic")));
		assertEquals("0", prefs().getString("backgroundPatternTypePref", null));
		assertTrue(Arrays.asList(context.fileList()).contains(Androids.FILENAME));
		// The stored "0" is read as pattern "12", the same mapping SettingsTest checks.
		assertEquals("12", Androids.currentSettings.getBackgroundPattern());
		// Green and little red at (1, 1) means the restored picture is what is drawn.
		assertTrue(Color.green(backgroundPixel()) > 200 && Color.red(backgroundPixel()) < 50);
		// A successful load finishes the settings activity.
		assertTrue(settings.isFinishing());
	}

	@Test
	public void loadsABuiltInPresetAtOnceThenRebuildsAndClosesTheSettings() throws Exception
	{
		WallpaperHost host = attach(false);
		host.show(true);
		// A file that ObjectInputStream cannot read as a Preset; the load list still shows it,
		// since it lists the files.
		try (OutputStream out = context.openFileOutput("Broken", Context.MODE_PRIVATE))
		{
			out.write("not a preset".getBytes());
		}
		// Only a name and background type are set, so the rest of its values fail to parse when
		// loaded.
		Preset odd = new Preset();
		odd.setName("Odd");
		odd.setBackgroundType("2");
		Androids.currentSettings.savePreset(odd, context);
		LiveWallpaperSettings settings = open();
		AlertDialog load = tap(settings, "loadPresetPref");
		assertTrue(items(load).containsAll(Arrays.asList("Blue night", "Blizzard", "Christmas stars", "Bubbles", "Androids", "Broken")));

		// A file that does not read back as a preset changes nothing.
		andWait(() -> shadowOf(load).clickOnItem(items(load).indexOf("Broken")));
		assertEquals("1", prefs().getString("snowflakesTypePref", null));
		assertFalse(settings.isFinishing());
		assertFalse(LiveWallpaperSettings.progressDialog.isShowing());
		// Nor does one whose values do not parse, and edits are taken again after it.
		andWait(() -> shadowOf(load).clickOnItem(items(load).indexOf("Odd")));
		// The failed load leaves applyingAllSettings false, so later single edits are applied
		// again.
		assertFalse(LiveWallpaperSettings.applyingAllSettings);
		assertFalse(LiveWallpaperSettings.progressDialog.isShowing());

		// Kept to show below, by identity, that loading rebuilt the flake array.
		Flake last = host.service.flakeArray[99];
		andWait(() -> shadowOf(load).clickOnItem(items(load).indexOf("Blizzard")));
		assertEquals("14", prefs().getString("backgroundPatternTypePref", null));
		assertEquals("2", prefs().getString("snowflakesTypePref", null));
		assertEquals(78, prefs().getInt("amountOfFlakesPref", 0));
		// The engine took no single edit from that: the preset is not marked custom.
		assertEquals("1", prefs().getString("presetPref", null));
		// Physics 11 comes from the Blizzard preset, not the default.
		assertEquals(11, Androids.currentSettings.getPhysicsType());
		assertTrue(last != host.service.flakeArray[99]);
		assertFalse(LiveWallpaperSettings.progressDialog.isShowing());
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void deletesTheCheckedPresetsAfterConfirming() throws Exception
	{
		attach(false);
		// With one built-in preset gone, only the saved ones are offered.
		context.deleteFile("#=-555-=#");
		LiveWallpaperSettings settings = open();
		// getLatestAlertDialog is null because no dialog has opened in this test, so the toast is
		// the only answer.
		assertNull(tap(settings, "deletePresetPref"));
		assertEquals("No saved presets found", ShadowToast.getTextOfLatestToast());

		save(settings, "A");
		save(settings, "B");
		AlertDialog delete = tap(settings, "deletePresetPref");
		// A click in the multi-choice list only checks the entry; nothing runs until OK.
		shadowOf(delete).clickOnItem(items(delete).indexOf("A"));
		andWait(delete.getButton(DialogInterface.BUTTON_POSITIVE)::performClick);
		// OK opens a second confirmation; only its positive button deletes.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the checked presets?", shadowOf(confirm).getMessage().toString());
		andWait(confirm.getButton(DialogInterface.BUTTON_POSITIVE)::performClick);

		// Only the checked file is removed, and both lists drop it.
		assertFalse(Arrays.asList(context.fileList()).contains("A"));
		assertTrue(Arrays.asList(context.fileList()).contains("B"));
		assertEquals(Arrays.asList("B"), items(tap(settings, "deletePresetPref")));
		assertFalse(items(tap(settings, "loadPresetPref")).contains("A"));
	}

	@Test
	public void aPickedImageIsTurnedBySavedAndDrawnAsTheBackground() throws Exception
	{
		WallpaperHost host = attach(false);
		host.show(true);
		// A 60 by 40 green JPEG whose EXIF orientation says rotate by 90 degrees.
		File image = new File(context.getCacheDir(), "picked.jpg");
		Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GREEN);
		try (OutputStream out = new FileOutputStream(image))
		{
			picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		ExifInterface exif = new ExifInterface(image.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		MediaProvider.path = image.getPath();
		// The authority must match the uri handed back at the picker's result below.
		Robolectric.setupContentProvider(MediaProvider.class, "media.picked");
		// Mounted storage is needed, or the picker is never started, as the next test shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		LiveWallpaperSettings settings = open();
		AlertDialog background = tap(settings, "backgroundPatternTypePref");
		// Item 16 of the background list starts the image picker with request code 1, as the
		// assertions check.
		andWait(() -> shadowOf(background).clickOnItem(16));
		ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals(1, picker.requestCode);

		andWait(() -> shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media.picked/1"))));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(context.openFileInput(Androids.FILENAME), null, bounds);
		// The saved file is 40 by 60, width and height swapped from 60 by 40, so the EXIF rotation
		// was applied before saving.
		assertArrayEquals(new int[] { 40, 60 }, new int[] { bounds.outWidth, bounds.outHeight });
		// The preference is left at "0", while the engine draws the green picture.
		assertEquals("0", prefs().getString("backgroundPatternTypePref", null));
		assertTrue(Color.green(backgroundPixel()) > 200 && Color.red(backgroundPixel()) < 50);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void withoutStorageOrWhenCancelledThePreviousBackgroundStays() throws Exception
	{
		attach(false);
		LiveWallpaperSettings settings = open();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		andWait(() -> shadowOf(tap(settings, "backgroundPatternTypePref")).clickOnItem(16));
		assertEquals("Storage is not available", ShadowToast.getTextOfLatestToast());
		// Without storage the choice is not stored and no picker starts; only a toast answers.
		assertEquals("2", prefs().getString("backgroundPatternTypePref", null));
		assertNull(shadowOf(settings).getNextStartedActivityForResult());

		// The list on screen still shows the image choice, as the code leaves it: a new screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LiveWallpaperSettings again = open();
		andWait(() -> shadowOf(tap(again, "backgroundPatternTypePref")).clickOnItem(16));
		ShadowActivity.IntentForResult picker = shadowOf(again).getNextStartedActivityForResult();
		// While the picker is open the preference already reads "12"; cancelling puts back "2".
		assertEquals("12", prefs().getString("backgroundPatternTypePref", null));
		andWait(() -> shadowOf(again).receiveResult(picker.intent, Activity.RESULT_CANCELED, null));
		assertEquals("2", prefs().getString("backgroundPatternTypePref", null));

		// A picked file that does not decode leaves the background and takes the progress down.
		MediaProvider.path = new File(context.getCacheDir(), "missing.jpg").getPath();
		Robolectric.setupContentProvider(MediaProvider.class, "media.picked");
		// The same picker request is answered again, now with a path that cannot be decoded.
		andWait(() -> shadowOf(again).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media.picked/1"))));
		// The failure still dismisses the progress dialog and keeps background "2".
		assertFalse(LiveWallpaperSettings.progressDialog.isShowing());
		assertEquals("2", prefs().getString("backgroundPatternTypePref", null));
	}
}
