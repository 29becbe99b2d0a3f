package chris.cooper.snowflakes;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference for the settings that the engine reads with getInt: the chosen entry value is
 * stored as an int, and the stored int is shown as the chosen entry.
 */
public class IntListPreference extends ListPreference
{
	public IntListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value)
	{
		return value != null && persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue)
	{
		if (!getSharedPreferences().contains(getKey()))
		{
			return defaultReturnValue;
		}
		return String.valueOf(getPersistedInt(0));
	}
}
