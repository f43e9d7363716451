package com.quanotra.lwpBattleFieldAirFighterc;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManagerGlobal;

/**
 * Does Android's part for LivePaper, and no more: binds the service, attaches its engine to a
 * 320x470 screen as the system does, shows it, lets about two seconds of frames run, taps it once
 * and prints what the last frame drew. Settings given as system properties of their own names are
 * written first, as the settings part of the larger program would:
 * mvn -q test -Dtest=WallpaperHost -Dstyle_choose=2 -Dbackground_choose=5 -Ddyspeed=8
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

	@Test
	public void run() throws Exception {
		SharedPreferences.Editor settings = RuntimeEnvironment.getApplication()
				.getSharedPreferences("lwpBattleFieldAirFighterc", 0).edit();
		for (String key : new String[] { "background_choose", "style_choose" })
			if (System.getProperty(key) != null)
				settings.putString(key, System.getProperty(key));
		if (System.getProperty("dyspeed") != null)
			settings.putInt("dyspeed", Integer.getInteger("dyspeed"));
		settings.commit();

		IWallpaperEngine wallpaper = attach(false);
		wallpaper.setVisibility(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		wallpaper.dispatchWallpaperCommand("android.wallpaper.tap", 160, 235, 0, null);
		System.out.println(frame(engine(wallpaper)));
	}

	/**
	 * Binds LivePaper and attaches an engine on the default display, which is first reported on,
	 * as a screen that is lit. Returns the engine as the system's connection receives it.
	 */
	static IWallpaperEngine attach(boolean preview) throws Exception {
		DisplayManagerGlobal displays = DisplayManagerGlobal.getInstance();
		DisplayInfo on = new DisplayInfo(displays.getDisplayInfo(Display.DEFAULT_DISPLAY));
		on.committedState = Display.STATE_ON;
		Method change = ShadowDisplayManagerGlobal.class.getDeclaredMethod("changeDisplay", int.class,
				DisplayInfo.class);
		change.setAccessible(true);
		change.invoke(Shadow.extract(displays), Display.DEFAULT_DISPLAY, on);

		LivePaper service = Robolectric.buildService(LivePaper.class).create().get();
		IWallpaperService binder = IWallpaperService.Stub
				.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
		IWallpaperEngine[] received = new IWallpaperEngine[1];
		binder.attach(new IWallpaperConnection.Stub() {
			public void attachEngine(IWallpaperEngine engine, int displayId) {
				received[0] = engine;
			}

			public void engineShown(IWallpaperEngine engine) {
			}

			public ParcelFileDescriptor setWallpaper(String name) {
				return null;
			}

			public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
			}

			public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {
			}
		}, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 320, 470, new Rect(),
				Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
		shadowOf(Looper.getMainLooper()).idle();
		return received[0];
	}

	/** The engine that LivePaper created behind the system's handle. */
	static LivePaper.BokehEngine engine(IWallpaperEngine wallpaper) throws Exception {
		Field engine = wallpaper.getClass().getDeclaredField("mEngine");
		engine.setAccessible(true);
		return (LivePaper.BokehEngine) engine.get(wallpaper);
	}

	/** Runs one more frame and returns what it drew on the surface. */
	static String frame(LivePaper.BokehEngine engine) {
		SurfaceHolder holder = engine.getSurfaceHolder();
		Canvas canvas = holder.lockCanvas();
		shadowOf(canvas).resetCanvasHistory();
		holder.unlockCanvasAndPost(canvas);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(engine.mDelayms));
		canvas = holder.lockCanvas();
		holder.unlockCanvasAndPost(canvas);
		return shadowOf(canvas).getDescription();
	}
}
