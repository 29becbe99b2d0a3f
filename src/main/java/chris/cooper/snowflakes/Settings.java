/*
 * Holds the wallpaper parameters in derived form: most setters scale or parse a raw preference
 * value, so a getter rarely returns what was passed in. init reads every value from
 * SharedPreferences and feeds it through these setters, after first copying two colour strings
 * into int preferences if that has not yet been done. Callers must run init before reading the
 * getters, since until then the fields hold Java defaults. savePreset works apart from the fields
 * and serializes a Preset into a private app file named after it.
 */
package chris.cooper.snowflakes;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class Settings 
{
	private String backgroundPattern;
	private String backgroundColour;
	private String backgroundColourB;
	private String snowType;
	private int amountOfFlakes;
	private float maxSize;
	private float minSize;
	private int physicsType;
	private float flakeSpeed;
	private String flakeColour;
	private int opacity;
	private String effectMode;
	private float effectSpeed;
	private float effectIntensity;
	private int scrollType;
	private float scrollSpeed;
	private int updateSpeed;
	private String preset;

	public String getPreset() 
	{
		return preset;
	}

	public void setPreset(String preset) 
	{
		this.preset = preset;
	}

	public void setSnowType(String snowType) 
	{
		this.snowType = snowType;
	}

	public String getSnowType()
	{
		return snowType;
	}


	// number of snowflakes
	public void setAmountOfFlakes(int amountOfFlakes) 
	{
		// Stores one more than it is given, so the default 88 becomes 89.
		this.amountOfFlakes = amountOfFlakes + 1;
	}

	public int getAmountOfFlakes()
	{
		return amountOfFlakes;
	}

	public void setMinSize(int minSize) 
	{
		// Converts a percentage to a fraction; init always passes 25, which gives 0.25.
		this.minSize = minSize * 0.01f;
	}

	public float getMinSize()
	{
		return minSize;
	}

	public void setMaxSize(int maxSize) 
	{
		// Adds 20 before scaling, so the default 75 gives 0.95 and an input of 0 still gives 0.2.
		this.maxSize = (maxSize + 20) * 0.01f;
	}

	public float getMaxSize()
	{
		return maxSize;
	}

	public void setPhysicsType(String physicsType) 
	{
		// A non-numeric or null string makes Integer.valueOf throw NumberFormatException, here and
		// in setScrollType.
		this.physicsType = Integer.valueOf(physicsType).intValue();
	}

	public int getPhysicsType()
	{
		return physicsType;
	}

	public void setFlakeSpeed(int flakeSpeed) 
	{
		// The default of 100 becomes 2.0.
		this.flakeSpeed = flakeSpeed * 0.02f;
	}

	public float getFlakeSpeed()
	{
		return flakeSpeed;
	}

	public void setFlakeColour(int flakeColour)
	{
		this.flakeColour = String.valueOf(flakeColour);
	}

	public String getFlakeColour()
	{
		return flakeColour;
	}

	public void setOpacity(int opacity) 
	{
		// Adds 1, scales by 2.55 and truncates; the default 80 gives 81 × 2.55 ≈ 206.55, which is
		// stored as 206.
		this.opacity = (int) ((opacity + 1f) * 2.55f);
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setEffectMode(String effectMode) 
	{
		this.effectMode = effectMode;
	}

	public String getEffectMode()
	{
		return effectMode;
	}

	public void setEffectSpeed(float effectSpeed) 
	{
		// Squares the fraction, so low settings change slowly; the default 75 gives 0.75² =
		// 0.5625.
		this.effectSpeed = (float) Math.pow(effectSpeed * 0.01, 2);
	}

	public float getEffectSpeed() 
	{
		return effectSpeed;
	}

	public void setEffectIntensity(int effectIntensity) 
	{
		this.effectIntensity = effectIntensity * 0.01f;
	}

	public float getEffectIntensity()
	{
		return effectIntensity;
	}

	public void setBackgroundPattern(String backgroundPattern) 
	{
		this.backgroundPattern = backgroundPattern;
	}

	public String getBackgroundPattern() 
	{
		return backgroundPattern;
	}

	public void setBackgroundColour(int backgroundColour) 
	{
		this.backgroundColour = String.valueOf(backgroundColour);
	}

	public String getBackgroundColour() 
	{
		return backgroundColour;
	}

	public void setBackgroundColourB(String backgroundColourB) 
	{
		this.backgroundColourB = backgroundColourB;
	}

	public String getBackgroundColourB() 
	{
		return backgroundColourB;
	}

	public void setScrollType(String scrollType) 
	{
		this.scrollType = Integer.valueOf(scrollType).intValue();
	}

	public int getScrollType()
	{
		return scrollType;
	}

	public void setScrollSpeed(int scrollSpeed) 
	{
		// The default 75 gives 0.75 × 48 = 36.
		this.scrollSpeed = (scrollSpeed * 0.01f * 48.0f);
	}

	public float getScrollSpeed()
	{
		return scrollSpeed;
	}

	public void setUpdateSpeed(int updateSpeed) 
	{
		// Zero is replaced with 59 to avoid dividing by zero. The integer division then truncates,
		// so init's default of 59 + 1 = 60 gives 1000 / 60 = 16.
		if(updateSpeed == 0) {updateSpeed = 59;}
		this.updateSpeed = 1000 / updateSpeed;
	}

	public int getUpdateSpeed() 
	{
		return updateSpeed;
	}
	
	public void init(SharedPreferences sharedPreferences)
	{
		// migrate colours stored as strings to int preferences
		if(!sharedPreferences.contains("flakesColourPref3Int"))
		{
			// Only the flake key is checked, so both int keys are written together. A stored
			// string that is not a number makes Integer.valueOf throw here, and commit writes
			// synchronously before the reads below.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("backgroundColourPref3Int", Integer.valueOf(sharedPreferences.getString("backgroundColourPref3", "-16514817")));
			editor.putInt("flakesColourPref3Int", Integer.valueOf(sharedPreferences.getString("flakesColourPref3", "-262164")));
			editor.commit();
		}
		
        setPreset(sharedPreferences.getString("presetPref", "1"));
        
        setBackgroundPattern(sharedPreferences.getString("backgroundPatternTypePref", "4"));
        if(getBackgroundPattern().equals("0"))
    	{
        	setBackgroundPattern("12");
    	}
        setBackgroundColour(sharedPreferences.getInt("backgroundColourPref3Int", 0xff4900d3));
        // The second background colour is not read from preferences; it is always the decimal
        // string of 0xff000000, which is "-16777216".
        setBackgroundColourB(String.valueOf(0xff000000));
        
        setSnowType(sharedPreferences.getString("snowflakesTypePref", "1"));
        setFlakeColour(sharedPreferences.getInt("flakesColourPref3Int", 0xfffcf7ff));
        setOpacity(sharedPreferences.getInt("flakesAlphaPref", 80));
        setAmountOfFlakes(sharedPreferences.getInt("amountOfFlakesPref", 88));
        setMaxSize(sharedPreferences.getInt("sizeOfFlakesPref", 75));
        setPhysicsType(sharedPreferences.getString("physicsTypePref", "1"));
        setFlakeSpeed(sharedPreferences.getInt("speedOfFlakesPref", 100));

        setEffectMode(sharedPreferences.getString("sparkleTypePref", "0"));
        setEffectSpeed(sharedPreferences.getInt("sparkleSpeedPref", 75));
        setEffectIntensity(sharedPreferences.getInt("sparkleIntensityPref", 75));

        setScrollType(sharedPreferences.getString("scrollTypePref", "1"));
        setScrollSpeed(sharedPreferences.getInt("scrollSpeedPref", 75));
        setUpdateSpeed(sharedPreferences.getInt("otherRefreshRatePref", 59) + 1);
        setMinSize(25);
	}
	
	public boolean savePreset(Preset preset, Context context)
	{
		boolean success = false;
		
		try 
		{
			// MODE_PRIVATE creates the file, or replaces an existing file with the same name.
			FileOutputStream fileOutputStream = context.openFileOutput(preset.getName(), Context.MODE_PRIVATE);
			
			try
			{
				ObjectOutputStream oos = new ObjectOutputStream(fileOutputStream);
				oos.writeObject(preset);
				oos.close();
				// Returns true once the preset is written and closed, and false after either
				// caught exception.
				success = true;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			finally
			{
				// This runs on both paths, so the stream is closed even when writing fails; after
				// a successful write it closes a stream that oos.close has already closed.
				fileOutputStream.close();
			}
		} 
		catch (IOException e) 
		{
			  e.printStackTrace();
		}
		
		return success;
	}

}
