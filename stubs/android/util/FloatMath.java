// Stand-in for android.util.FloatMath, which the Android SDK no longer ships (gone from SDK 35):
// the float sine and cosine that Flake calls, done with java.lang.Math.
package android.util;

public final class FloatMath
{
	public static float sin(float angle)
	{
		return (float) Math.sin(angle);
	}

	public static float cos(float angle)
	{
		return (float) Math.cos(angle);
	}
}
