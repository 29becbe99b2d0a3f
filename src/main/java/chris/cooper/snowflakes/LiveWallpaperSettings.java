/*
 * Hosts the wallpaper's settings screen: it binds the preference list to the shared preferences
 * file and reacts when the background type changes. It also saves, loads and deletes named presets
 * stored as serialized Preset objects in private app storage. Choosing background type "12" opens
 * an image picker, and a worker thread shrinks, rotates and writes the picked image as a JPEG
 * under Androids.FILENAME. Preset dialogs are rebuilt by updateFileListDialogs after each save or
 * delete, because their item arrays are fixed when they are created. The static flag
 * applyingAllSettings makes the change listener ignore the burst of writes a preset load performs.
 */
package chris.cooper.snowflakes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Registers itself as the preference change listener in onCreate and unregisters in onDestroy, so
 * it only reacts while the screen exists.
 */
public class LiveWallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Static and set only around a bulk preset load; while true, onSharedPreferenceChanged ignores
	 * every key, so loading a preset with background type "12" does not open the image picker.
	 */
	public static boolean applyingAllSettings = false;
	/**
	 * Set to false after a preset load completes; nothing else in this class reads or writes it.
	 */
	public static boolean editedSettings = true;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Preference myPref;
	private Preference ratePref;
	private Preference moreAppsPref;
	private Preference loadPresetPref;
	private Preference myPref5;
	static Uri selectedImage;
	private AlertDialog.Builder builder = null;
	/**
	 * Static, so the same dialog is reachable from the image decode thread and the static runnable
	 * below; it is built in onCreate and dismissed on failure paths and in onDestroy.
	 */
	static ProgressDialog progressDialog;
	static Toast successToast;
	static Toast failedToast;
	static Toast outOfMemoryToast;
	private InterstitialAd interstitial;
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private AlertDialog.Builder loadbuilder;
	private AlertDialog.Builder deletebuilder;
	private AlertDialog presetDeleteDialog;
	private AlertDialog confirmPresetOverwrite;
	protected String inputText;
	private AlertDialog presetLoadDialog;
	private AlertDialog.Builder savePresetTextInputAlert;
	private AlertDialog savePresetTextAlert;
	private EditText presetTextInput;
	private AlertDialog.Builder deleteConfirmBuilder;
	private AlertDialog deleteConfirmDialog;
	/**
	 * User-saved preset file names only, with the five built-in names removed; index i here
	 * matches checkbox index i in the delete dialog and mSelected.
	 */
	private String[] deletableFilenames;
	/**
	 * Display labels for the load dialog, in the same order as getExistingFilenames(), with
	 * built-in file names replaced by their string resources.
	 */
	private String[] presetLabels;
	public static boolean isStartedAds = false;
	private Context currentContext;
	private Handler customHandler = new Handler();
	/**
	 * One checkbox state per entry of deletableFilenames, reallocated each time the dialogs are
	 * rebuilt.
	 */
	private boolean[] mSelected;
	
	/**
	 * Skips showing when the activity is finishing, when the usingLauncherPro flag is set, or
	 * before onCreate has built the dialog.
	 */
	private void showProgressDialog() 
	{
		if ((!this.isFinishing())&&(!Androids.usingLauncherPro)&&(progressDialog != null)) {
			progressDialog.show();
		}
	}
	
	/**
	 * Static handler and runnable that show the success toast and close this screen; the runnable
	 * recreates the toast if it has been cleared.
	 */
	static Handler endPreferenceActivityHandler;
	static Runnable endPreferenceActivityRunnable;
	static Context prefContext;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.preference_screen);
		// The preference manager must use the same named file as prefs, or the preference widgets
		// would write to a file the rest of the code never reads.
		getPreferenceManager().setSharedPreferencesName(Androids.PREFERENCES);
		prefs = getSharedPreferences(Androids.PREFERENCES, Context.MODE_PRIVATE);
		editor = prefs.edit();
		
		ListView prefsView = getListView();
		currentContext = this;
		// Posted with no delay, so the ad request starts on a later pass of the main loop, after
		// onCreate has returned.
		this.customHandler.postDelayed(loadInterstitialAd, 0);
		prefsView.setBackgroundResource(R.drawable.alpha);
		
		addPreferencesFromResource(R.xml.preferences);
		// From here on, each preference change reaches onSharedPreferenceChanged unless
		// applyingAllSettings is set.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Must run after addPreferencesFromResource, because it looks up the load and delete
		// preferences by key.
		updateFileListDialogs();
		
		// builder stays null in this class, so this block builds the shared dialogs, toasts and
		// click handlers on each creation of the activity.
		if (builder == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCancelable(false);
			successToast = Toast.makeText(this, R.string.bg_custom_success, Toast.LENGTH_SHORT);
			failedToast = Toast.makeText(this, R.string.savePresetFailed, Toast.LENGTH_SHORT);
			outOfMemoryToast = Toast.makeText(this, R.string.bg_custom_too_large, Toast.LENGTH_SHORT);
			endPreferenceActivityHandler = new Handler();
			endPreferenceActivityRunnable = new Runnable()
			{
				public void run()
				{
					if (successToast == null)
					{
						successToast = Toast.makeText(LiveWallpaperSettings.this, R.string.bg_custom_success, Toast.LENGTH_SHORT);
					}
					if (!Androids.usingLauncherPro)
					{
						successToast.show();
					}
					finish();
				}
			};

			ratePref = findPreference("ratePref");
			ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					if (!Androids.usingLauncherPro) {
						Toast.makeText(LiveWallpaperSettings.this, R.string.loading, Toast.LENGTH_SHORT).show();
					}
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=chris.cooper.snowflakes")));
					return true;
				}
			});
			moreAppsPref = findPreference("moreAppsPref");
			moreAppsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					if (!Androids.usingLauncherPro) {
						Toast.makeText(LiveWallpaperSettings.this, R.string.loading, Toast.LENGTH_SHORT).show();
					}
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example%20Developer&hl=en")));
					return true;
				}
			});
			// Confirms overwriting: "yes" saves using the name already held in inputText, "no"
			// only closes the dialog.
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this).setMessage(getString(R.string.savePresetOverwrite)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, final int whichButton)
				{
					dialog.dismiss();
					proceedToSavePreset();
				}
			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, final int whichButton)
				{
					dialog.dismiss();
				}
			});
			confirmPresetOverwrite = builder2.create();
			
			savePresetTextInputAlert = new AlertDialog.Builder(this);
			presetTextInput = new EditText(this);
			savePresetTextInputAlert.setView(presetTextInput);
			savePresetTextInputAlert.setMessage(R.string.savePresetName).setPositiveButton(R.string.erase_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					inputText = presetTextInput.getText().toString();
					// The background image file name and the five built-in preset names are
					// refused, so a user save cannot replace them; an empty name is refused in the
					// last branch.
					if ((inputText.equals(Androids.FILENAME))||(inputText.equals("#=-111-=#"))||(inputText.equals("#=-222-=#"))||(inputText.equals("#=-333-=#"))||(inputText.equals("#=-444-=#"))||(inputText.equals("#=-555-=#")))
					{
						if (!Androids.usingLauncherPro) failedToast.show();
					}
					else if (inputText.length() != 0)
					{
						// Matching is exact. For example, a name "Night" that already exists in
						// fileList() opens the overwrite confirmation instead of saving straight
						// away.
						String[] existingFilenames = fileList();
						for (String filename : existingFilenames)
						{
							if (inputText.equals(filename))
							{
								confirmPresetOverwrite.show();
								return;
							}
						}
						proceedToSavePreset();
					}
					else
					{
						if (!Androids.usingLauncherPro) failedToast.show();
					}
				}
			}).setNegativeButton(R.string.erase_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					// Commits the activity's editor even though nothing is queued on it here.
					editor.commit();
				}
			});
			savePresetTextAlert = savePresetTextInputAlert.create();
			
			myPref5 = findPreference("savePresetPref");
			myPref5.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					// The EditText is reused between shows; proceedToSavePreset empties it after
					// each save.
					savePresetTextAlert.show();
					return true;
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	protected void updateFileListDialogs() {
		// With fewer than four private files, the built-in presets are installed first. If there
		// are still fewer than four afterwards, a storage error toast is shown and the dialogs are
		// not built, so the load and delete dialogs stay as they were, or null on first creation.
		if (fileList().length < 4) {
			PresetInstaller.installPresets(this);
			if (fileList().length < 4) {
				if (!Androids.usingLauncherPro) Toast.makeText(this, R.string.bg_custom_no_storage, Toast.LENGTH_LONG).show();
				return;
			}
		}
		// myPref5 is reused here for the delete preference, replacing the save preference
		// reference held from onCreate.
		myPref5 = findPreference("deletePresetPref");
		
		// The built-in presets are left out, so this array lists only user-saved presets.
		ArrayList<String> userFilenames = getExistingFilenames();
		userFilenames.removeAll(Arrays.asList("#=-111-=#", "#=-222-=#", "#=-333-=#", "#=-444-=#", "#=-555-=#"));
		deletableFilenames = userFilenames.toArray(new String[0]);
		myPref5.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				// Without a user preset beyond the built-ins there is nothing to delete.
				if (deletableFilenames.length == 0) {
					Toast.makeText(LiveWallpaperSettings.this, R.string.noSavesFound, Toast.LENGTH_SHORT).show();
				} else {
					// Returning true only in this branch marks the click as handled; the
					// empty-list toast path returns false.
					if (presetDeleteDialog != null) {
						presetDeleteDialog.show();
					}
					return true;
				}
				return false;
			}
		});
		deleteConfirmBuilder = new AlertDialog.Builder(this);
		// Deletion happens only after this second confirmation, and only for checked entries.
		deleteConfirmBuilder.setMessage(R.string.deleteConfirm).setPositiveButton(R.string.erase_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				// mSelected and deletableFilenames are parallel arrays built together, so index i in
				// one is the checkbox for the file name at index i in the other.
				for (int i=0; i<mSelected.length; i++) {
					if (mSelected[i]){
						deletePreset(deletableFilenames[i]);
					}
				}
				// Rebuilds all dialogs so the deleted names disappear and mSelected is reset to
				// all false for the shorter list.
				updateFileListDialogs();
				Toast.makeText(LiveWallpaperSettings.this, R.string.bg_custom_success, Toast.LENGTH_LONG).show();
			}
		}).setNegativeButton(R.string.erase_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		deleteConfirmDialog = deleteConfirmBuilder.create();
		loadPresetPref = findPreference("loadPresetPref");
		loadPresetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				if (presetLoadDialog != null) {
					presetLoadDialog.show();
				}
				return true;
			}
		});
		loadbuilder = new AlertDialog.Builder(this);
		loadbuilder.setTitle(R.string.loadPresetDialog);
		// getExistingFilenames() is called twice here and must return the same order both times,
		// because labels are matched back to file names by text, not by index.
		presetLabels = new String[getExistingFilenames().size()];
		int ind = 0;
		for (String filename : getExistingFilenames())
		{
			if (filename.equals("#=-111-=#")) {
				filename = getResources().getString(R.string.preset01);
			}
			if (filename.equals("#=-222-=#")) {
				filename = getResources().getString(R.string.preset02);
			}
			if (filename.equals("#=-333-=#")) {
				filename = getResources().getString(R.string.preset03);
			}
			if (filename.equals("#=-444-=#")) {
				filename = getResources().getString(R.string.preset04);
			}
			if (filename.equals("#=-555-=#")) {
				filename = getResources().getString(R.string.preset05);
			}
			presetLabels[ind] = filename;
			ind++;
		}
		loadbuilder.setSingleChoiceItems(presetLabels, -1, new DialogInterface.OnClickListener()
		{
			private String chosenPresetName;

			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				showProgressDialog();
				// The label is turned back into a file name. For example, if the preset02 label is
				// picked, it becomes "#=-222-=#" before the file is opened; a user preset label is
				// already its file name.
				chosenPresetName = presetLabels[which];
				if (chosenPresetName.length() != 0) {
					if (chosenPresetName.equals(getResources().getString(R.string.preset01))) {
						chosenPresetName = "#=-111-=#";
					}
					if (chosenPresetName.equals(getResources().getString(R.string.preset02))) {
						chosenPresetName = "#=-222-=#";
					}
					if (chosenPresetName.equals(getResources().getString(R.string.preset03))) {
						chosenPresetName = "#=-333-=#";
					}
					if (chosenPresetName.equals(getResources().getString(R.string.preset04))) {
						chosenPresetName = "#=-444-=#";
					}
					if (chosenPresetName.equals(getResources().getString(R.string.preset05))) {
						chosenPresetName = "#=-555-=#";
					}
					// A file that cannot be read gives null here, and proceedToLoadPreset then
					// fails fast and takes the progress dialog down.
					Preset presetToLoad = getPresetFromFilename(chosenPresetName);
					proceedToLoadPreset(presetToLoad);
				}
			}
		});
		presetLoadDialog = loadbuilder.create();
		deletebuilder = new AlertDialog.Builder(this);
		deletebuilder.setTitle(R.string.deletePresetDialog);
		// we set that we want all the check boxes unchecked by default
		mSelected = new boolean[deletableFilenames.length];
		deletebuilder.setMultiChoiceItems(deletableFilenames, null, new DialogInterface.OnMultiChoiceClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// which is the position in deletableFilenames, so it indexes mSelected directly.
				mSelected[which] = isChecked;
			}
		});
		deletebuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				boolean atLeastOneSelected = false;
				// If nothing is checked, OK just closes the dialog without asking for
				// confirmation.
				for (boolean selected : mSelected) {
					if (selected) atLeastOneSelected = true;
				}
				if (atLeastOneSelected) {
					if (deleteConfirmDialog != null) {
						deleteConfirmDialog.show();
					}
				}
			}
		});
		deletebuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			  @Override
			public void onClick(DialogInterface dialog, int which) {
				  dialog.dismiss();
			}
		});
		presetDeleteDialog = deletebuilder.create();
	}

	/**
	 * Deletes the named file from the private files directory; the boolean result of delete() is
	 * ignored, so a missing file is passed over silently.
	 */
	protected void deletePreset(String fileName) {
		File dir = getFilesDir();
        File deleteFile = new File(dir, fileName);
        deleteFile.delete();
	}

	/**
	 * Returns null when the file is missing, cannot be deserialized, or holds an object that is
	 * not a Preset; every Throwable is caught and only printed.
	 */
	protected Preset getPresetFromFilename(String chosenPresetName) {
		Preset loadedPreset = null;
		try {
			InputStream fis = openFileInput(chosenPresetName);
			ObjectInputStream ois = new ObjectInputStream(fis);
			Object readObject = ois.readObject();
			ois.close();
			if (readObject instanceof Preset) {
				loadedPreset = (Preset) readObject;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return loadedPreset;
	}

	/**
	 * Writes every preset field into the shared preferences, refreshes the engine's settings from
	 * them, then flips a flag so the wallpaper rebuilds its resources.
	 */
	protected void proceedToLoadPreset(Preset presetToLoad)
	{
		try {
			// Called only to fail fast when the preset is null (an unreadable file), before any
			// preference is changed; the outer catch swallows that failure or a field that does
			// not parse, lets preference changes through again and takes down the progress
			// dialog that the load put up, since no rebuild will.
			presetToLoad.getBackgroundType();
			SharedPreferences prefs = getSharedPreferences(Androids.PREFERENCES, Context.MODE_PRIVATE);
			applyingAllSettings = true;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("backgroundPatternTypePref", presetToLoad.getBackgroundType());
			// Background types "12" and "0" carry a custom image, so its bytes are decoded and
			// rewritten as a JPEG at quality 90 into the same file the image picker path writes.
			if ((presetToLoad.getBackgroundType().equals("12")) || (presetToLoad.getBackgroundType().equals("0"))) {
				byte[] backgroundCustomBitmapBytes = presetToLoad.getBackgroundCustomBitmap();
				Bitmap bitmapPicture = BitmapFactory.decodeByteArray(backgroundCustomBitmapBytes, 0, backgroundCustomBitmapBytes.length);
				try {
					FileOutputStream fos = openFileOutput(Androids.FILENAME, Context.MODE_PRIVATE);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					bitmapPicture.compress(Bitmap.CompressFormat.JPEG, 90, bos);
					bitmapPicture.recycle();
					fos.close();
				} catch (FileNotFoundException e) {
					// If the image file cannot be written, the background type falls back to "1",
					// so the preset still loads without its image.
					editor.putString("backgroundPatternTypePref", "1");
					e.printStackTrace();
				} catch (IOException e) {
					editor.putString("backgroundPatternTypePref", "1");
					e.printStackTrace();
				}
			}
			// Colours are stored in the preset as decimal strings and parsed back to int here;
			// text that does not parse throws and lands in the outer catch.
			editor.putInt("backgroundColourPref3Int", Integer.valueOf(presetToLoad.getBackgroundColour()));
			editor.putString("snowflakesTypePref", presetToLoad.getShapeTypes());
			editor.putInt("flakesColourPref3Int", Integer.valueOf(presetToLoad.getShapeColour()));
			editor.putInt("flakesAlphaPref", presetToLoad.getShapeOpacity());
			editor.putInt("amountOfFlakesPref", presetToLoad.getShapeAmount());
			editor.putInt("sizeOfFlakesPref", presetToLoad.getShapeSize());
			editor.putString("physicsTypePref", presetToLoad.getPhysicType());
			editor.putInt("speedOfFlakesPref", presetToLoad.getPhysicSpeed());
			editor.putString("sparkleTypePref", presetToLoad.getEffectType());
			editor.putInt("sparkleSpeedPref", presetToLoad.getEffectSpeed());
			editor.putInt("sparkleIntensityPref", presetToLoad.getEffectIntensity());
			// A preset carrying the boolean scroll field maps false to scroll type "3" and true to
			// "1"; when that field is null, the stored scroll type string is used as is.
			if (presetToLoad.getOtherScrollBackground() != null) {
				if (!presetToLoad.getOtherScrollBackground()) {
					editor.putString("scrollTypePref", "3");
				} else {
					editor.putString("scrollTypePref", "1");
				}
			} else {
				editor.putString("scrollTypePref", presetToLoad.getScrollType());
			}
			editor.putInt("scrollSpeedPref", presetToLoad.getOtherScrollSpeed());
			editor.putInt("otherRefreshRatePref", presetToLoad.getOtherRefreshRate());
			// All preset values are committed together before the engine reads them through
			// init(prefs).
			editor.commit();
			// refresh snowflakes engine variables
			Androids.currentSettings.init(prefs);
			applyingAllSettings = false;
			// trigger complete regenerate
			editor.putInt("regenerateResourcesFlag", 1 - prefs.getInt("regenerateResourcesFlag", 0));
			editor.commit();
			editedSettings = false;
		} catch (Throwable e) {
			e.printStackTrace();
			applyingAllSettings = false;
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Reads the current preferences into a new Preset and hands it to
	 * Androids.currentSettings.savePreset. Uses inputText, so it must run after the name dialog
	 * has set it.
	 */
	public void proceedToSavePreset()
	{
		// Clears the name field so the next save dialog opens empty.
		presetTextInput.setText("");
		try {
			showProgressDialog();
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		SharedPreferences prefs = getSharedPreferences(Androids.PREFERENCES, Context.MODE_PRIVATE);
		Preset myPreset = new Preset();
		// Each "/" in the name becomes "?", for example "day/night" becomes "day?night". This
		// happens after the overwrite check, which compared the name as typed.
		inputText = inputText.replaceAll("/", "?");
		myPreset.setName(inputText);
		myPreset.setBackgroundType(prefs.getString("backgroundPatternTypePref", "-1"));
		// For custom image backgrounds, the bitmap currently held by Androids.backgroundDrawable
		// is cast to BitmapDrawable and embedded as a JPEG at quality 90.
		if ((myPreset.getBackgroundType().equals("12")) || (myPreset.getBackgroundType().equals("0"))) {
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			((BitmapDrawable)Androids.backgroundDrawable).getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, bytearrayoutputstream);
			byte[] byteArray = bytearrayoutputstream.toByteArray();
			myPreset.setBackgroundCustomBitmap(byteArray);
		}
		// Missing keys are saved as -1 or "-1", except scroll type, which defaults to "1".
		myPreset.setBackgroundColour(String.valueOf(prefs.getInt("backgroundColourPref3Int", -1)));
		myPreset.setShapeTypes(prefs.getString("snowflakesTypePref", "-1"));
		myPreset.setShapeColour(String.valueOf(prefs.getInt("flakesColourPref3Int", -1)));
		myPreset.setShapeOpacity(prefs.getInt("flakesAlphaPref", -1));
		myPreset.setShapeAmount(prefs.getInt("amountOfFlakesPref", -1));
		myPreset.setShapeSize(prefs.getInt("sizeOfFlakesPref", -1));
		myPreset.setPhysicType(prefs.getString("physicsTypePref", "-1"));
		myPreset.setPhysicSpeed(prefs.getInt("speedOfFlakesPref", -1));
		myPreset.setEffectType(prefs.getString("sparkleTypePref", "-1"));
		myPreset.setEffectSpeed(prefs.getInt("sparkleSpeedPref", -1));
		myPreset.setEffectIntensity(prefs.getInt("sparkleIntensityPref", -1));
		myPreset.setScrollType(prefs.getString("scrollTypePref", "1"));
		myPreset.setOtherScrollSpeed(prefs.getInt("scrollSpeedPref", -1));
		myPreset.setOtherRefreshRate(prefs.getInt("otherRefreshRatePref", -1));

		// Only a successful save rebuilds the dialogs, so the new name appears in the load list
		// and, as a user preset, in the delete list.
		if (Androids.currentSettings.savePreset(myPreset, this)) {
			updateFileListDialogs();
			if (!Androids.usingLauncherPro) successToast.show();
		} else {
			if (!Androids.usingLauncherPro) failedToast.show();
		}
		// The progress dialog is only shown when the usingLauncherPro flag is unset, so it is only
		// dismissed under the same condition.
		if ((!Androids.usingLauncherPro)&&(progressDialog.isShowing())) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Lists private files minus the background image file, giving built-in and user presets
	 * together in fileList() order.
	 */
	protected ArrayList<String> getExistingFilenames()
	{
		ArrayList<String> existingFilenames = new ArrayList<String>();
		for (String filename : fileList())
		{
			if (!filename.equals(Androids.FILENAME))
			{
				existingFilenames.add(filename);
			}
		}
		return existingFilenames;
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops preference changes from reaching this activity after it is gone.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		if ((!Androids.usingLauncherPro)&&(progressDialog.isShowing())) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Only backgroundPatternTypePref changes to "12" lead to work here. Other keys, including
	 * randomizePref and regenerateResourcesPref, and every key during a bulk load, are ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if ((applyingAllSettings)||(key.equals("randomizePref"))||(key.equals("regenerateResourcesPref"))) {
			// nothing to do while all settings are applied at once or for these keys
		}
		else if (key.equals("backgroundPatternTypePref"))
		{
			// "12" means the user just picked a custom image background, so an image picker is
			// opened with request code 1, which onActivityResult handles.
			if (sharedPreferences.getString("backgroundPatternTypePref", "1").equals("12"))
			{
				// background image selected
				if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					try {
						Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
						photoPickerIntent.setType("image/*");
						// The picker runs as a separate activity, and its result returns through
						// onActivityResult.
						startActivityForResult(photoPickerIntent, 1);
					} catch (Throwable e) {
						e.printStackTrace();
						if (!Androids.usingLauncherPro) Toast.makeText(this, R.string.bg_custom_no_storage, Toast.LENGTH_LONG).show();
						// If no picker can be opened, the background preference is set back to the
						// engine's current pattern.
						unsuccessful();
					}
				} else {
					if (!Androids.usingLauncherPro) Toast.makeText(this, R.string.bg_custom_no_storage, Toast.LENGTH_LONG).show();
					unsuccessful();
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Only request code 1, the image picker, is handled.
		switch(requestCode) { 
		case 1:
			if(resultCode == RESULT_OK){
				showProgressDialog();
				Thread decodeThread;
				// Kept in a static field so the decode thread can read it; it is cleared when the
				// thread ends.
				selectedImage = imageReturnedIntent.getData();
				// Decoding runs off the main thread, trying processImage with multipliers 1, 2 and
				// 3 in turn. Any Throwable, such as running out of memory, moves on to the next,
				// more heavily subsampled try.
				decodeThread = new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							processImage(1);
						}
						catch(Throwable e)
						{
							try
							{
								processImage(2);
							}
							catch(Throwable e2)
							{
								try
								{
									processImage(3);
								}
								catch(Throwable e3)
								{
									// After all three tries fail, the user is told the image is
									// too large and the background preference is restored through
									// unsuccessful().
									if (!Androids.usingLauncherPro) {
										outOfMemoryToast.show();
									}
									e3.printStackTrace();
									progressDialog.dismiss();
									unsuccessful();
								}
							}
						}
						selectedImage = null;
					}

					// scaler multiplies the sample size found below, so each retry decodes a
					// smaller bitmap.
					private void processImage(int scaler) throws Throwable
					{
						// Resolves the content Uri to a file path through the "_data" column of
						// the first row, because the decoding and EXIF calls below need a path.
						String[] filePathColumn = { "_data" };
						Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
						String imagePath;
						try {
							cursor.moveToFirst();
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							imagePath = cursor.getString(columnIndex);
						} finally {
							cursor.close();
						}

						final BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						// With inJustDecodeBounds set, only outWidth and outHeight are filled and
						// no pixels are allocated.
						BitmapFactory.decodeFile(imagePath, opts);

						int width_tmp = opts.outWidth, height_tmp = opts.outHeight;
						int scale = 1;
						// Halves the size while both halves stay at least the wallpaper width and
						// canvas height. Example with target 1080x1920 and a 4320x7680 image: it
						// halves to 2160x3840 (scale 2), then to 1080x1920 (scale 4), then stops
						// because 540 < 1080.
						while (true)
						{
							if (width_tmp / 2 < Androids.wallpaperSize.x || height_tmp / 2 < Androids.globalCanvasSize.height())
							{
								break;
							}
							width_tmp /= 2;
							height_tmp /= 2;
							scale *= 2;
						}

						BitmapFactory.Options options = new BitmapFactory.Options();
						// With scaler 2, the example's scale 4 becomes inSampleSize 8.
						options.inSampleSize = scale * scaler;
						options.inDither = true;
						int quality = 80;
						Bitmap yourSelectedImage = BitmapFactory.decodeFile(imagePath, options);
						ExifInterface exif = new ExifInterface(imagePath);
						// The EXIF orientation values 3, 6 and 8 map to 180, 90 and 270 degrees.
						// Any other nonzero value leaves rotate at 0, and the bitmap is still
						// copied through an identity matrix.
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); // orientation of the image
						if (orientation != 0)
						{
							float rotate = 0;
							if (orientation == 3)
							{
								rotate = 180;
							}
							if (orientation == 6)
							{
								rotate = 90;
							}
							if (orientation == 8)
							{
								rotate = 270;
							}
							Matrix matrix = new Matrix();
							matrix.setRotate(rotate);
							yourSelectedImage = Bitmap.createBitmap(yourSelectedImage, 0, 0, yourSelectedImage.getWidth(), yourSelectedImage.getHeight(), matrix, false);
						}
						// Writes the decoded image, as a JPEG at quality 80, to the same private
						// file that preset loads write, replacing whatever was there.
						FileOutputStream fos = openFileOutput(Androids.FILENAME, Context.MODE_PRIVATE);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, quality, bos);
						yourSelectedImage.recycle();
						fos.close();
						// The engine records pattern "12", while the preference is stored as "0".
						// Writing "0" rather than "12" means the listener does not open the picker
						// again.
						Androids.currentSettings.setBackgroundPattern("12");
						editor.putString("backgroundPatternTypePref", "0");
						editor.commit();
						// Closes the settings screen once the image has been stored.
						LiveWallpaperSettings.this.finish();
					}
				};
				decodeThread.start();
			}
			// A cancelled pick restores the previous background type, so the preference does not
			// stay at "12" without an image.
			if (resultCode == RESULT_CANCELED) {
				unsuccessful();
			}
		}
	}

	/**
	 * Copies the engine's current background pattern back into the preference and commits it,
	 * undoing the choice that opened the picker.
	 */
	private void unsuccessful() {
		editor.putString("backgroundPatternTypePref", Androids.currentSettings.getBackgroundPattern());
		editor.commit();
	}

	/**
	 * Builds an interstitial ad when posted from onCreate and shows it as soon as it loads.
	 */
	private Runnable loadInterstitialAd = new Runnable()
	{
		@Override
		public void run()
		{
			interstitial = new InterstitialAd(currentContext);
			interstitial.setAdUnitId(AD_UNIT_ID);
			interstitial.setAdListener(new AdListener(){
				@Override
				public void onAdLoaded(){
					interstitial.show();
				}
				@Override
				public void onAdFailedToLoad(int errorCode) {
				}
			});
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitial.loadAd(adRequest);
		}
	};
}
