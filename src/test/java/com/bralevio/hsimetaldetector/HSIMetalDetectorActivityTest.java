/*
 * Robolectric tests that drive HSIMetalDetectorActivity through Start, feeding magnetometer
 * readings and checking the message, images, bars, sound and vibration that result. Most tests
 * call startScanning first, which fixes a 50 µT background and waits out the start-up lock. With
 * the default sensitivity the allowed band is 7.5 µT on either side of the background. With no
 * preference stored, an alarm has vibration but no sound. Menu choices go through the window's own
 * options panel, so they reach the activity's real item handling.
 */
package com.bralevio.hsimetaldetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import java.security.Permission;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class HSIMetalDetectorActivityTest {
	ActivityController<HSIMetalDetectorActivity> controller;
	HSIMetalDetectorActivity activity;

	void start() {
		controller = Start.launch();
		activity = controller.get();
	}

	void read(float x, float y, float z) {
		Start.send(Start.magnetometer, x, y, z);
	}

	/** Starts the app, takes 50 µT as the background and lets the one-second start-up lock pass. */
	void startScanning() {
		start();
		// sqrt(30² + 40²) = 50, so this first reading becomes the background.
		read(30, 40, 0);
		// Advances the main looper so the activity's delayed unlock runs; alarms are ignored
		// before it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The options menu that the window built through the action bar, as the user opens it. */
	Menu optionsMenu() {
		// Reads the existing panel state for the options feature (the false flag keeps it from
		// being created) and takes its private menu field.
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}

	void choose(int menuItemId) {
		// Fails the test if no item with this id handled the action.
		assertTrue(optionsMenu().performIdentifierAction(menuItemId, 0));
	}

	void assertScreen(int message, int color, int warnImage, int barImage) {
		assertEquals(activity.getString(message), activity.tvMsg.getText().toString());
		assertEquals(color, activity.tvMsg.getCurrentTextColor());
		// Images are compared by the resource they were inflated from, since drawables have no
		// useful equality.
		assertEquals(warnImage, shadowOf(activity.imgWarn.getDrawable()).getCreatedFromResId());
		assertEquals(barImage, shadowOf(activity.imgTopBar.getBackground()).getCreatedFromResId());
		assertEquals(barImage, shadowOf(activity.imgBottomBar.getBackground()).getCreatedFromResId());
	}

	void assertScanning() {
		assertScreen(R.string.scanning, Color.BLACK, R.drawable.warn_black_white, R.drawable.yellow_harzard_bar_black_white);
		assertNull(activity.imgWarn.getAnimation());
	}

	void assertAlarm(boolean sound, boolean vibration) {
		assertScreen(R.string.metal_detected, Color.RED, R.drawable.warn, R.drawable.yellow_harzard_bar);
		// The warning image carries the activity's own animation object only while alarming.
		assertSame(activity.animation, activity.imgWarn.getAnimation());
		assertEquals(sound, GV.mpSound.isPlaying());
		assertEquals(vibration, shadowOf(GV.vibrator).isVibrating());
	}

	double storedBackground() {
		return Double.parseDouble(activity.getSharedPreferences("Options", Context.MODE_PRIVATE)
				.getString("default_magnetic_flux", "0"));
	}

	@Test
	public void opensScanningInPortraitWithScreenOnAndItsMenu() {
		start();
		assertScanning();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		Menu menu = optionsMenu();
		assertEquals(3, menu.size());
		assertEquals("Calibrate", menu.getItem(0).getTitle().toString());
		assertEquals("Options", menu.getItem(1).getTitle().toString());
		assertEquals("Exit", menu.getItem(2).getTitle().toString());
	}

	@Test
	@Config(qualifiers = "xlarge-mdpi")
	public void locksLandscapeOnAnExtraLargeScreen() {
		start();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void showsEachReadingAndItsShareOfTheBand() {
		startScanning();
		// 3 / 7.5 = 0.4, so the scale shows 40.
		read(0, 0, 47); // 3 µT under the background, the band being 7.5 µT
		assertEquals("47 µT", activity.tvuT.getText().toString());
		assertEquals(40, activity.progressBarScale.getProgress());
		// sqrt(2500 + 9) ≈ 50.09 µT; the 0.09 µT difference is 1.2 % of the band, truncated to 1.
		read(30, 40, 3);
		assertEquals("50.09 µT", activity.tvuT.getText().toString());
		assertEquals(1, activity.progressBarScale.getProgress());
		// 30 µT over is four bands, yet the scale stops at 100.
		read(0, 0, 80);
		assertEquals(100, activity.progressBarScale.getProgress());
	}

	@Test
	public void firstReadingAfterResumeBecomesTheStoredBackground() {
		start();
		// Without a wait, a reading of 60 replaces the background of the first start.
		read(0, 0, 60);
		assertEquals(60, activity.background_magnetic_flux, 0);
		controller.pause().resume();
		read(0, 0, 70);
		// The reading that sets the background is not shown and raises no alarm.
		assertEquals("", activity.tvuT.getText().toString());
		assertScanning();
		assertEquals(70, storedBackground(), 0);
		// A fresh activity reads the background back from the "Options" preferences.
		assertEquals(70, Robolectric.buildActivity(HSIMetalDetectorActivity.class).create().get().background_magnetic_flux, 0);
	}

	@Test
	public void alarmsOutsideTheBandAfterTheFirstSecondUntilBackOrPaused() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("soundQuestion", true).commit();
		start();
		read(30, 40, 0);
		// 10 µT over the band but inside the start-up lock, so the screen keeps scanning.
		read(0, 0, 60); // within the first second
		assertScanning();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		read(0, 0, 60);
		assertAlarm(true, true);
		// The player's clip lasts 500 ms (see Start.launch), so still playing after 2 s shows it
		// loops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the sound loops
		assertTrue(GV.mpSound.isPlaying());
		// Vibration starts at once, runs 1000 ms and repeats from index 0, that is, without end.
		assertArrayEquals(new long[] {0, 1000}, shadowOf(GV.vibrator).getPattern());
		assertEquals(0, shadowOf(GV.vibrator).getRepeat());
		// 2 µT from the background is inside the band, so both outputs stop.
		read(0, 0, 52);
		assertScanning();
		assertFalse(GV.mpSound.isPlaying());
		assertFalse(shadowOf(GV.vibrator).isVibrating());
		// 10 µT under the background alarms just as 10 µT over does.
		read(0, 0, 40);
		assertAlarm(true, true);
		controller.pause();
		assertFalse(GV.mpSound.isPlaying());
		assertFalse(shadowOf(GV.vibrator).isVibrating());
	}

	@Test
	public void sensitivityBarSetsTheBandAndIsRestoredAtTheNextStart() {
		startScanning();
		// 54 is 4 µT off; 4 / 15 gives 26.67 %, truncated to 26, with no alarm.
		activity.sbSensitivity.setProgress(0); // band 15 µT
		read(0, 0, 54);
		assertScanning();
		assertEquals(26, activity.progressBarScale.getProgress());
		// The same 4 µT now exceeds the 3 µT band and alarms.
		activity.sbSensitivity.setProgress(80); // band 3 µT
		read(0, 0, 54);
		assertAlarm(false, true);
		activity.sbSensitivity.setProgress(100); // the bar's top still leaves a band
		read(30, 40, 0);
		assertScanning();
		// Destroying and starting again checks that the bar position outlives the activity.
		controller.pause().stop().destroy();
		start();
		assertEquals(100, activity.sbSensitivity.getProgress());
		assertEquals(100, GV.sensitivity);
	}

	@Test
	public void calibrateMakesTheLastReadingTheStoredBackground() {
		startScanning();
		read(0, 0, 60);
		assertAlarm(false, true);
		choose(R.id.calibrate);
		assertEquals(60, storedBackground(), 0);
		read(0, 0, 61);
		assertScanning();
		// 1 µT from the new 60 µT background is 13.33 % of the band, truncated to 13.
		assertEquals(13, activity.progressBarScale.getProgress());
	}

	@Test
	public void optionsScreenChoicesTakeEffectOnTheNextAlarm() {
		startScanning();
		read(0, 0, 60);
		assertAlarm(false, true);
		// Returning to the background stops the alarm before the options screen opens.
		read(30, 40, 0);
		choose(R.id.options);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyPreferenceActivity.class.getName(), next.getComponent().getClassName());
		controller.pause();
		// The options screen gets the same intent the activity sent.
		ListView choices = Robolectric.buildActivity(MyPreferenceActivity.class, next).setup().get().getListView();
		assertEquals(2, choices.getCount());
		// Clicking a switch row toggles it, which turns sound on from its default of off.
		choices.performItemClick(null, 0, 0); // sound on
		choices.performItemClick(null, 1, 1); // vibration off
		// On resume the activity takes the new choices through GV.
		controller.resume();
		// The first reading after resume becomes the background again, so 50 µT is sent before the
		// test reading.
		read(30, 40, 0);
		read(0, 0, 60);
		assertAlarm(true, false);
	}

	@Test
	public void exitEndsTheProcessWithStatusZero() {
		start();
		// The manager lets every permission through but turns System.exit into an exception
		// carrying its status, so the JVM running the tests keeps going.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			choose(R.id.exit);
			fail("the process goes on");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored even when the assertion fails, so later tests can exit normally.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void readingsThatChangeNothing() {
		startScanning();
		read(0, 0, 47);
		// An accelerometer event reaches the same listeners, but the reading and screen stay as
		// they were.
		Start.send(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), 0, 0, 60);
		assertEquals("47 µT", activity.tvuT.getText().toString());
		assertScanning();
		// further readings outside the band don't start the outputs again
		read(0, 0, 60);
		// Clears the vibrator record, so vibrating afterwards would mean the second reading
		// started it again.
		ShadowVibrator.reset();
		read(0, 0, 61);
		assertAlarm(false, false);
	}
}
