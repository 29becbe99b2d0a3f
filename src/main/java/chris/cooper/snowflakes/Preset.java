/*
 * Serializable record of one set of wallpaper settings, written to a private file by
 * Settings.savePreset and filled with built-in values by PresetInstaller. Its fields are
 * package-private, so code in this package may read them directly as well as through the plain
 * getters and setters. The Integer and Boolean fields are boxed so a value can stay null when it
 * is never set; the installer's presets, for example, never set the custom bitmap or
 * otherScrollBackground.
 */
package chris.cooper.snowflakes;

import java.io.Serializable;

public class Preset implements Serializable
{
	/**
	 * Fixed so that files written earlier still deserialize after compatible changes to the class;
	 * a new value makes older saved presets fail to load.
	 */
	private static final long serialVersionUID = -7520384739411384615L;
	
	/**
	 * savePreset uses this as the file name, so two presets with the same name overwrite one
	 * another.
	 */
	String name;
    String backgroundType;
    /**
     * Stored and returned as the same array reference; neither accessor copies it, so a caller's
     * later changes to the array show up in the preset.
     */
    byte[] backgroundCustomBitmap;
    /**
     * Colours are kept as decimal strings of signed int values, as in the installer's "-262164".
     */
    String backgroundColour;
    /**
     * Kept exactly as given; the installer stores single values such as "1" and also "3<S>4".
     */
    String shapeTypes;
    String shapeColour;
    Integer shapeOpacity;
    Integer shapeAmount;
    Integer shapeSize;
    String physicType;
    Integer physicSpeed;
    String effectType;
    Integer effectSpeed;
    Integer effectIntensity;
    Boolean otherScrollBackground;
    Integer otherScrollSpeed;
    String scrollType;
    Integer otherRefreshRate;
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getBackgroundType()
	{
		return backgroundType;
	}
	
	public void setBackgroundType(String backgroundType)
	{
		this.backgroundType = backgroundType;
	}
	
	public byte[] getBackgroundCustomBitmap()
	{
		return backgroundCustomBitmap;
	}
	
	public void setBackgroundCustomBitmap(byte[] backgroundCustomBitmap)
	{
		this.backgroundCustomBitmap = backgroundCustomBitmap;
	}
	
	public String getBackgroundColour()
	{
		return backgroundColour;
	}
	
	public void setBackgroundColour(String backgroundColour)
	{
		this.backgroundColour = backgroundColour;
	}
	
	public String getShapeTypes()
	{
		return shapeTypes;
	}
	
	public void setShapeTypes(String shapeTypes)
	{
		this.shapeTypes = shapeTypes;
	}
	
	public String getShapeColour()
	{
		return shapeColour;
	}
	
	public void setShapeColour(String shapeColour)
	{
		this.shapeColour = shapeColour;
	}
	
	public Integer getShapeOpacity()
	{
		return shapeOpacity;
	}
	
	public void setShapeOpacity(Integer shapeOpacity)
	{
		this.shapeOpacity = shapeOpacity;
	}
	
	public Integer getShapeAmount()
	{
		return shapeAmount;
	}
	
	public void setShapeAmount(Integer shapeAmount)
	{
		this.shapeAmount = shapeAmount;
	}
	
	public Integer getShapeSize()
	{
		return shapeSize;
	}
	
	public void setShapeSize(Integer shapeSize)
	{
		this.shapeSize = shapeSize;
	}
	
	public String getPhysicType()
	{
		return physicType;
	}
	
	public void setPhysicType(String physicType)
	{
		this.physicType = physicType;
	}
	
	public Integer getPhysicSpeed()
	{
		return physicSpeed;
	}
	
	public void setPhysicSpeed(Integer physicSpeed)
	{
		this.physicSpeed = physicSpeed;
	}
	
	public String getEffectType()
	{
		return effectType;
	}
	
	public void setEffectType(String effectType)
	{
		this.effectType = effectType;
	}
	
	public Integer getEffectSpeed()
	{
		return effectSpeed;
	}
	
	public void setEffectSpeed(Integer effectSpeed)
	{
		this.effectSpeed = effectSpeed;
	}
	
	public Integer getEffectIntensity()
	{
		return effectIntensity;
	}
	
	public void setEffectIntensity(Integer effectIntensity)
	{
		this.effectIntensity = effectIntensity;
	}
	
	public Boolean getOtherScrollBackground()
	{
		return otherScrollBackground;
	}
	
	public void setOtherScrollBackground(Boolean otherScrollBackground)
	{
		this.otherScrollBackground = otherScrollBackground;
	}
	
	public Integer getOtherScrollSpeed()
	{
		return otherScrollSpeed;
	}
	
	public void setOtherScrollSpeed(Integer otherScrollSpeed)
	{
		this.otherScrollSpeed = otherScrollSpeed;
	}
	
	public String getScrollType()
	{
		return scrollType;
	}
	
	public void setScrollType(String scrollType)
	{
		this.scrollType = scrollType;
	}
	
	public Integer getOtherRefreshRate()
	{
		return otherRefreshRate;
	}
	
	public void setOtherRefreshRate(Integer otherRefreshRate)
	{
		this.otherRefreshRate = otherRefreshRate;
	}
}
