/*
 * Builds five built-in presets and saves each one to its own file through savePreset on
 * Androids.currentSettings. installPresets walks indexes 1 to 5, asks getPreset for the values,
 * names the preset and saves it. getPreset only fills fields and leaves the name to its caller.
 */
package chris.cooper.snowflakes;

import android.content.Context;

public class PresetInstaller
{
	static void installPresets(Context context)
	{
		// The upper bound of 6 matches the five index blocks in getPreset; an index outside 1 to 5
		// would yield a preset with every field null.
		for(int i = 1; i < 6; i++)
		{
			Preset preset;
			
			try
			{
				preset = getPreset(i);
				// String concatenation runs left to right, so i is appended three times rather
				// than summed; for i = 2 the name is "#=-222-=#".
				preset.setName("#=-" + i + i + i + "-=#");
				// A false return from savePreset is ignored, and the loop moves on to the next
				// index.
				Androids.currentSettings.savePreset(preset, context);
			}
			catch (Throwable e)
			{
				// Any throwable, including one from a null currentSettings or from the file API,
				// ends the whole loop, so presets after the failing index are never written.
				e.printStackTrace();
				return;
			}
		}
	}
	
	private static Preset getPreset(int index)
	{
		Preset preset = new Preset();
		
		// The index checks are separate ifs rather than else-if, but only one can match. Every
		// block sets the same fields, with amounts and speeds as ints and type and colour codes as
		// strings.
		if(index == 1)
		{
			preset.setBackgroundType("2"); 
			preset.setBackgroundColour("-16514817");
			preset.setShapeTypes("1");
			preset.setShapeColour("-262164");
			preset.setShapeOpacity(89);
			preset.setShapeAmount(79);
			preset.setShapeSize(70);
			preset.setPhysicType("1");
			preset.setPhysicSpeed(60);
			preset.setEffectType("1");
			preset.setEffectSpeed(19);
			preset.setEffectIntensity(84);
			preset.setScrollType("1");
			preset.setOtherScrollSpeed(100);
			preset.setOtherRefreshRate(64);
		}
		
		if(index == 2)
		{			
			preset.setBackgroundType("14");
			preset.setBackgroundColour("-11513776");
			preset.setShapeTypes("2");
			preset.setShapeColour("-262164");
			preset.setShapeOpacity(88);
			preset.setShapeAmount(78);
			preset.setShapeSize(80);
			preset.setPhysicType("11");
			preset.setPhysicSpeed(80);
			preset.setEffectType("1");
			preset.setEffectSpeed(19);
			preset.setEffectIntensity(74);
			preset.setScrollType("1");
			preset.setOtherScrollSpeed(100);
			preset.setOtherRefreshRate(74);
		}
		
		if(index == 3)
		{			
			preset.setBackgroundType("4");
			preset.setBackgroundColour("-7730432");
			preset.setShapeTypes("3<S>4");
			preset.setShapeColour("-3235794");
			preset.setShapeOpacity(49);
			preset.setShapeAmount(59);
			preset.setShapeSize(120);
			preset.setPhysicType("3");
			preset.setPhysicSpeed(15);
			preset.setEffectType("4");
			preset.setEffectSpeed(14);
			preset.setEffectIntensity(49);
			preset.setScrollType("1");
			preset.setOtherScrollSpeed(110);
			preset.setOtherRefreshRate(64);
		}
		
		if(index == 4)
		{			
			preset.setBackgroundType("11");
			preset.setBackgroundColour("-10019974");
			preset.setShapeTypes("5");
			preset.setShapeColour("-1715994");
			preset.setShapeOpacity(94);
			preset.setShapeAmount(99);
			preset.setShapeSize(80);
			preset.setPhysicType("7");
			preset.setPhysicSpeed(60);
			preset.setEffectType("5");
			preset.setEffectSpeed(26);
			preset.setEffectIntensity(33);
			preset.setScrollType("1");
			preset.setOtherScrollSpeed(77);
			preset.setOtherRefreshRate(69);
		}
		
		if(index == 5)
		{			
			preset.setBackgroundType("3");
			preset.setBackgroundColour("-16740072");
			preset.setShapeTypes("6");
			preset.setShapeColour("-15481340");
			preset.setShapeOpacity(39);
			preset.setShapeAmount(99);
			preset.setShapeSize(90);
			preset.setPhysicType("1");
			preset.setPhysicSpeed(10);
			preset.setEffectType("0");
			preset.setEffectSpeed(29);
			preset.setEffectIntensity(44);
			preset.setScrollType("3");
			preset.setOtherScrollSpeed(100);
			preset.setOtherRefreshRate(59);
		}
					
		return preset;
	}
}
