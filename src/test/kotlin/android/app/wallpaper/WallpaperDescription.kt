package android.app.wallpaper

/**
 * Test-only: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in method
 * signatures, so on SDK 35 (whose android-all lacks it) WallpaperManager fails to load
 * (NoClassDefFoundError). An empty class lets the shadow load; SDK 35 never calls those methods.
 */
class WallpaperDescription
