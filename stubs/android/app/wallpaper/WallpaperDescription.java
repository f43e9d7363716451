package android.app.wallpaper;

/**
 * Stand-in for Android 16's (API 36) WallpaperDescription, which android-all 15 lacks. Robolectric
 * 4.18.1's ShadowWallpaperManager names it; this empty class, on the test class path only, lets
 * WallpaperManager load so that a wallpaper engine can attach.
 */
public class WallpaperDescription {
}
