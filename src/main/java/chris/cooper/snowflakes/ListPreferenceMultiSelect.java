package chris.cooper.snowflakes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list preference whose dialog lets several entries be checked. The checked values are stored
 * as one string joined with SEPARATOR, such as "3<S>4".
 */
public class ListPreferenceMultiSelect extends ListPreference
{
	public static final String SEPARATOR = "<S>";

	private boolean[] mClickedDialogEntryIndices;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		// ListPreference's own builder is single choice without an OK button; this one keeps the
		// OK button of DialogPreference and checks the values stored now.
		CharSequence[] entryValues = getEntryValues();
		String[] storedValues = parseStoredValue(getValue());
		List<String> checkedValues = Arrays.asList(storedValues == null ? new String[0] : storedValues);
		mClickedDialogEntryIndices = new boolean[entryValues.length];
		for (int i = 0; i < entryValues.length; i++)
		{
			mClickedDialogEntryIndices[i] = checkedValues.contains(entryValues[i].toString());
		}
		builder.setMultiChoiceItems(getEntries(), mClickedDialogEntryIndices, new DialogInterface.OnMultiChoiceClickListener()
		{
			public void onClick(DialogInterface dialog, int which, boolean isChecked)
			{
				mClickedDialogEntryIndices[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
		{
			StringBuilder value = new StringBuilder();
			CharSequence[] entryValues = getEntryValues();
			for (int i = 0; i < entryValues.length; i++)
			{
				if (mClickedDialogEntryIndices[i])
				{
					if (value.length() != 0)
					{
						value.append(SEPARATOR);
					}
					value.append(entryValues[i]);
				}
			}
			if (callChangeListener(value.toString()))
			{
				setValue(value.toString());
			}
		}
	}

	/**
	 * Splits a stored value into its parts; null when nothing is stored.
	 */
	public static String[] parseStoredValue(String value)
	{
		if (value == null || value.length() == 0)
		{
			return null;
		}
		return value.split(Pattern.quote(SEPARATOR));
	}
}
