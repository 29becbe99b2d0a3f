// Stand-in for an SDK 36 class that Robolectric 4.18.1's WallpaperManager shadow names; the SDK 35
// jar lacks it, and without it WallpaperManager.getInstance (called in Androids.onCreate) fails.
package android.app.wallpaper;

public final class WallpaperDescription {}
