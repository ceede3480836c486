/*
 * Test helper that plays the host's part in Robolectric: it registers a fake magnetometer and a
 * playable alarm sound, sets up the activity, and delivers sensor events through the shadow sensor
 * manager. HSIMetalDetectorActivityTest reuses launch, send and magnetometer. Its own test replays
 * the readings in a system property, one every 500 ms, and prints the screen and outputs after
 * each.
 */
package com.bralevio.hsimetaldetector;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: does the host's part that Android does on a phone, under Robolectric. It gives the
 * phone a magnetometer and the alarm sound, starts HSIMetalDetectorActivity and sends it the
 * readings of -Dreadings ("x,y,z x,y,z ..." in µT), 500 ms apart, printing after each what the
 * screen and the phone show. Run: mvn -q test -Dtest=Start -Dreadings="30,30,0 60,30,0"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Replaced on each launch; send needs the instance registered with the current sensor manager.
	 */
	static Sensor magnetometer;

	static ActivityController<HSIMetalDetectorActivity> launch() {
		// Gives every media source a 500 ms length and no preparation delay, so the alarm player
		// can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// The sensor is added before setup, so the activity can find and register for it when it
		// starts.
		shadowOf(sensorManager()).addSensor(magnetometer);
		return Robolectric.buildActivity(HSIMetalDetectorActivity.class).setup();
	}

	static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Sends one event of the sensor to the registered listeners, as the phone does. */
	static void send(Sensor sensor, float... values) {
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, values).setTimestamp(1).build());
	}

	@Test
	public void run() {
		HSIMetalDetectorActivity activity = launch().get();
		// With the property missing or blank, the split yields one empty string, which is skipped.
		for (String reading : System.getProperty("readings", "").trim().split("\\s+")) {
			if (reading.isEmpty())
				continue;
			String[] xyz = reading.split(",");
			send(magnetometer, Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2]));
			// Moves the main clock 500 ms, so the start-up lock lifts after the second reading and
			// posted tasks run before printing.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			System.out.println(reading + " -> reading '" + activity.tvuT.getText() + "', message '"
					+ activity.tvMsg.getText() + "', scale " + activity.progressBarScale.getProgress()
					+ ", sound " + (GV.mpSound.isPlaying() ? "on" : "off")
					+ ", vibration " + (shadowOf(GV.vibrator).isVibrating() ? "on" : "off"));
		}
	}
}
