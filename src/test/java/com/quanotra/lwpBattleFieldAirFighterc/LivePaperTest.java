/*
 * Drives LivePaper's engine through the binder path that WallpaperHost.attach uses, on a 320x470
 * screen, and checks both its fields and what its frames draw. Every test calls start first,
 * because the other helpers all use the wallpaper and engine fields that start sets, and calling
 * start again replaces both. Time only moves when the main looper is idled: show runs posted work
 * at once, frames advances the clock 20 ms per frame, and sprites parses the canvas description of
 * one extra frame.
 */
package com.quanotra.lwpBattleFieldAirFighterc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.WallpaperService;
import android.view.IWindow;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs LivePaper through WallpaperHost's start, as Android would, and reads what it draws. */
@RunWith(RobolectricTestRunner.class)
public class LivePaperTest {

	/**
	 * Pulls the resource name and the signed integer x and y from each bitmap line of a frame
	 * description, and each line must end in a newline.
	 */
	private static final Pattern SPRITE = Pattern.compile("drawable/(\\w+) at \\((-?\\d+),(-?\\d+)\\)\\n");

	private IWallpaperEngine wallpaper;
	/**
	 * The LivePaper engine held behind the system's handle in wallpaper, reached through
	 * reflection so that its fields can be read.
	 */
	private LivePaper.BokehEngine engine;

	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("lwpBattleFieldAirFighterc", 0);
	}

	/**
	 * The style is committed before attaching because the engine reads its settings when it
	 * starts, so a style written afterwards only takes effect through a settings change.
	 */
	private void start(String style, boolean preview) throws Exception {
		settings().edit().putString("style_choose", style).commit();
		wallpaper = WallpaperHost.attach(preview);
		engine = WallpaperHost.engine(wallpaper);
	}

	/**
	 * Idling the looper runs the work that the visibility change posted, so a first frame is drawn
	 * before this returns.
	 */
	private void show(boolean visible) throws Exception {
		wallpaper.setVisibility(visible);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Assumes one frame every 20 ms, so frames(10) advances the clock by 200 ms and expects ten
	 * steps.
	 */
	private static void frames(int count) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20L * count));
	}

	/**
	 * Styles "0" and "1" scroll vertically, so their position is mY. Every other style scrolls
	 * horizontally and uses mX.
	 */
	private int position() throws Exception {
		String style = (String) field("styleFlag");
		return style.equals("0") || style.equals("1") ? engine.mY : engine.mX;
	}

	/**
	 * Reads a private field of the engine itself, not of the wallpaper handle.
	 */
	private Object field(String name) throws Exception {
		Field field = LivePaper.BokehEngine.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(engine);
	}

	/** Scrolls the wallpaper to xOffset, as the launcher would. */
	private void offsets(float xOffset) throws Exception {
		// Goes through the engine's window binder, the route the system takes. The arguments are x
		// = xOffset, y = 0, xStep = 1, yStep = 0, zoom = 1 and sync = false.
		Field window = WallpaperService.Engine.class.getDeclaredField("mWindow");
		window.setAccessible(true);
		((IWindow) window.get(engine)).dispatchWallpaperOffsets(xOffset, 0f, 1f, 0f, 1f, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The sprites that one more frame draws: name, x, y each. */
	private List<String[]> sprites() {
		List<String[]> sprites = new ArrayList<String[]>();
		// The appended newline lets the last entry of the description match the pattern.
		Matcher m = SPRITE.matcher(WallpaperHost.frame(engine) + "\n");
		while (m.find())
			sprites.add(new String[] { m.group(1), m.group(2), m.group(3) });
		return sprites;
	}

	@Test
	public void startScalesTheChosenBackgroundToTheScreen() throws Exception {
		// Background "5" is drawn as photo6, so the chosen index is one below the image number.
		settings().edit().putString("background_choose", "5").putInt("dyspeed", 6).commit();
		start("2", false);
		assertEquals(320, engine.screenWidth);
		assertEquals(470, engine.screenHeight);
		assertEquals(320, engine.bg_container.getWidth());
		assertEquals(470, engine.bg_container.getHeight());
		assertEquals(6, engine.mStep);
		show(true);
		assertTrue(WallpaperHost.frame(engine).contains("drawable/photo6 "));

		// A background that already has the screen's size is kept, not recycled.
		RuntimeEnvironment.setQualifiers("w32dp-h48dp");
		start("2", false);
		assertFalse(engine.bg_container.isRecycled());
	}

	@Test
	public void framesRunEvery20msWhileVisibleAndChangesDrawAtOnce() throws Exception {
		start("0", false);
		show(true);
		wallpaper.setDesiredSize(640, 470);
		shadowOf(Looper.getMainLooper()).idle();
		int y = engine.mY;
		frames(10);
		// Style 0 moves 4 pixels per frame, so 10 frames lower mY by 40.
		assertEquals(y - 40, engine.mY);

		// A new offset and a new surface each draw one frame at once, with no time passing.
		offsets(1f);
		// With a desired width of 640 on a 320-wide screen, an offset of 1 shifts by -(640 - 320)
		// = -320. That frame also moves mY a further 4.
		assertEquals(-320, engine.offsetX);
		assertEquals(y - 44, engine.mY);
		wallpaper.setDisplayPadding(new Rect(0, 0, 0, 10));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(y - 48, engine.mY);

		show(false);
		y = engine.mY;
		frames(50);
		// While hidden, no frames run, so 50 frames of time leave mY unchanged.
		assertEquals(y, engine.mY);
	}

	@Test
	public void backgroundEntersFromAScreenAwayAtTheChosenSpeed() throws Exception {
		settings().edit().putInt("dyspeed", 10).commit();
		start("1", false);
		show(true);
		int y = engine.mY;
		// The start lies strictly between -470 and 0, and at dyspeed 10, five frames add 50.
		assertTrue(y < 0 && y > -470);
		frames(5);
		assertEquals(y + 50, engine.mY);
	}

	/** Per style: where it starts, its step, the coordinate it rests at and where it wraps to. */
	@Test
	public void scrollPausesAtRestAndWrapsInEachDirection() throws Exception {
		String[] styles = { "0", "1", "2", "3" };
		int[] screens = { 470, 470, 320, 320 };
		int[] steps = { -4, 4, -4, 4 };
		// Resting coordinates per style, which are 2, -2, 0 and 0. A style's position must land
		// exactly on this value for indexOf to find it.
		int[] rests = { 2, -2, 0, 0 };
		for (int s = 0; s < styles.length; s++) {
			start(styles[s], false);
			show(true);
			List<Integer> track = new ArrayList<Integer>();
			// 600 frames give 12 seconds, enough to pass one pause and one wrap.
			for (int i = 0; i < 600; i++) {
				frames(1);
				track.add(position());
			}
			show(false);
			int rest = track.indexOf(rests[s]);
			assertTrue(styles[s], rest > 0);
			for (int i = 1; i <= rest; i++)
				assertEquals(styles[s], steps[s], track.get(i) - track.get(i - 1));
			// The position holds at rest for 150 frames (3 s) and moves one step on the 151st
			// frame.
			for (int i = rest; i < rest + 150; i++)
				assertEquals(styles[s], rests[s], (int) track.get(i));
			assertEquals(styles[s], rests[s] + steps[s], (int) track.get(rest + 150));
			// Once a screen away on the far side, it starts again a screen away on the near side.
			int far = track.indexOf(-Integer.signum(steps[s]) * -screens[s]);
			assertTrue(styles[s], far > rest);
			assertEquals(styles[s], Integer.signum(steps[s]) * -screens[s] + steps[s], (int) track.get(far + 1));
		}
	}

	@Test
	public void spritesAreDrawnBesideTheBackgroundEdges() throws Exception {
		start("0", false);
		show(true);
		List<String[]> drawn = sprites();
		int y = engine.mY;
		// Digits are stripped so that the check holds whichever animation frame is current.
		assertEquals("up", drawn.get(0)[0].replaceAll("\\d", ""));
		// The first sprite sits 4 px below the background's bottom edge, at mY + 470 + 4. The
		// second sits 16 + 4 px above its top edge, at x 148.
		assertEquals(Integer.toString(y + 470 + 4), drawn.get(0)[2]);
		assertEquals("upp", drawn.get(1)[0].replaceAll("\\d", ""));
		assertEquals(Integer.toString(y - 16 - 4), drawn.get(1)[2]);
		assertEquals("148", drawn.get(1)[1]);
	}

	@Test
	public void spriteFrameAdvancesEvery5FramesAndWraps() throws Exception {
		start("2", false);
		show(true);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 31; i++)
			names.add(sprites().get(0)[0]);
		int change = 1;
		// Finds the first frame whose sprite differs from the first one drawn. That change must
		// come within 5 frames.
		while (names.get(change).equals(names.get(0)))
			change++;
		assertTrue(change <= 5);
		assertEquals(Set.of("left0", "left1"), Set.of(names.get(0), names.get(change)));
		for (int i = change; i < names.size(); i++)
			assertEquals(names.get((i - change) / 5 % 2 == 0 ? change : 0), names.get(i));
	}

	@Test
	public void eachSpriteFollowsItsOwnFrameIndex() throws Exception {
		start("3", false);
		show(true);
		for (int i = 0; i < 25; i++) {
			// The index is read before sprites() runs its frame. An index of 2 draws rightp0.
			int index = (Integer) field("mCurrentImgIndexP");
			assertTrue(index <= 2);
			assertEquals("rightp" + (index == 2 ? 0 : index), sprites().get(1)[0]);
		}
	}

	@Test
	public void settingsChangesReloadWhileRunning() throws Exception {
		start("0", false);
		show(true);
		frames(10);
		settings().edit().putString("style_choose", "3").putString("background_choose", "7")
				.putInt("dyspeed", 8).commit();
		List<String[]> drawn = sprites();
		// After the change, style "3" scrolls horizontally and starts a screen away at -320, so
		// one frame at step 8 gives -312.
		assertEquals(-320 + 8, engine.mX);
		assertTrue(WallpaperHost.frame(engine).contains("drawable/photo8 "));
		assertTrue(drawn.get(0)[0].startsWith("right"));
		assertTrue(drawn.get(1)[0].startsWith("rightp"));
	}

	@Test
	public void backgroundIndexIsClampedToTheImages() throws Exception {
		start("0", false);
		settings().edit().putString("background_choose", "45").commit();
		show(true);
		// Out-of-range choices clamp to the ends: 45 draws photo30 and -3 draws photo1.
		assertTrue(WallpaperHost.frame(engine).contains("drawable/photo30 "));
		settings().edit().putString("background_choose", "-3").commit();
		assertTrue(WallpaperHost.frame(engine).contains("drawable/photo1 "));
	}

	@Test
	public void bokehCirclesAreSeededAddedAndTapped() throws Exception {
		start("0", false);
		int iterations = engine.iterationCount;
		// The engine seeds 20 circles plus half of iterationCount, and this relation still holds
		// after frames have run.
		assertEquals(20 + iterations / 2, engine.circles.size());
		show(true);
		frames(10);
		assertEquals(20 + engine.iterationCount / 2, engine.circles.size());
		wallpaper.setDesiredSize(640, 470);
		offsets(1f);
		show(false);

		int count = engine.circles.size();
		wallpaper.dispatchWallpaperCommand("android.wallpaper.tap", 100, 200, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count + 1, engine.circles.size());
		LivePaper.BokehRainbowCircle tapped = engine.circles.get(count);
		// The tap's x has the scroll offset of -320 removed, giving 100 + 320 = 420, while y is
		// kept as given.
		assertEquals(100 + 320, tapped.origX, 0f);
		assertEquals(200, tapped.origY, 0f);
	}

	@Test
	public void previewAddsACircleEveryFrame() throws Exception {
		start("0", true);
		show(true);
		int count = engine.circles.size();
		frames(10);
		// In preview, each frame adds one circle, so 10 frames add 10.
		assertEquals(count + 10, engine.circles.size());
	}

	@Test
	public void circleFadesInAndOutAndIsDroppedWhenDone() throws Exception {
		start("0", false);
		wallpaper.dispatchWallpaperCommand("android.wallpaper.tap", 100, 200, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		LivePaper.BokehRainbowCircle circle = engine.circles.get(engine.circles.size() - 1);
		show(true);
		int peak = 0;
		while (engine.circles.contains(circle)) {
			int alpha = circle.alpha;
			frames(1);
			// Alpha rises through the first quarter of the steps and falls after it. The frame at
			// the turn is not checked.
			if (circle.currentStep <= circle.steps / 4)
				assertTrue(circle.alpha > alpha);
			else if (circle.currentStep > circle.steps / 4 + 1)
				assertTrue(circle.alpha < alpha);
			if (circle.currentStep == circle.steps)
				assertEquals(0, circle.alpha);
			peak = Math.max(peak, circle.alpha);
		}
		assertTrue(peak > 120 && peak <= 128);
		// The circle is removed once currentStep passes steps, by which point its radius has grown
		// to about 1.5 times origRadius.
		assertEquals(circle.steps + 1, circle.currentStep);
		assertEquals(circle.origRadius * 1.5f, circle.radius, circle.origRadius * 0.05f);
	}

	@Test
	public void otherStylesBuildFlakesAndIgnoreTaps() throws Exception {
		start("1", false);
		// Style "1" builds three flake bitmaps, 8, 4 and 3 pixels wide.
		assertEquals(List.of(8, 4, 3), List.of(engine.snowContainer[0].getWidth(),
				engine.snowContainer[1].getWidth(), engine.snowContainer[2].getWidth()));
		assertFalse(engine.snowContainer[0].isRecycled());
		for (LivePaper.SnowItem flake : engine.snowItems)
			assertNotNull(flake);
		wallpaper.dispatchWallpaperCommand("android.wallpaper.tap", 100, 200, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Style "1" leaves the circle list empty even after a tap.
		assertTrue(engine.circles.isEmpty());
	}

	@Test
	public void destroyedSurfaceFreesTheBitmaps() throws Exception {
		start("1", false);
		show(true);
		Bitmap sprite = engine.Am_Bitmap_Gif;
		Bitmap spriteP = engine.Am_Bitmap_GifP;
		wallpaper.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(engine.bg_container);
		assertTrue(sprite.isRecycled());
		assertTrue(spriteP.isRecycled());
		for (int i = 0; i < 3; i++)
			assertNull(engine.snowContainer[i]);
		int y = engine.mY;
		// Once the surface is destroyed, frames stop, so mY holds.
		frames(20);
		assertEquals(y, engine.mY);
	}

	@Test
	public void surfaceMadeAgainReloadsWhatItFreed() throws Exception {
		start("1", false);
		Method destroyed = WallpaperService.Engine.class.getDeclaredMethod("reportSurfaceDestroyed");
		Method update = WallpaperService.Engine.class.getDeclaredMethod("updateSurface", boolean.class,
				boolean.class, boolean.class);
		destroyed.setAccessible(true);
		update.setAccessible(true);
		destroyed.invoke(engine);
		// Runs updateSurface with forceRelayout true, forceReport false and redrawNeeded false.
		// This makes the surface again, and the engine then reloads the background and flakes it
		// freed.
		update.invoke(engine, true, false, false);
		show(true);
		assertTrue(WallpaperHost.frame(engine).contains("drawable/photo"));
		assertNotNull(engine.snowContainer[0]);
	}
}
