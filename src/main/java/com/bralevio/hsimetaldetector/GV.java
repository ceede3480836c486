package com.bralevio.hsimetaldetector;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class GV {
	   static int metal_threshold_level = 5;
	   static int sensitivity = 50; //default for preference system
	   static boolean warningEnabled; //flag that alarm sounds and warning lights are on
	   static MediaPlayer mpSound; //sound for alarm
	   /**
	    * With repeat index 0, vibrate() loops this pattern, 0 ms off then 1000 ms on, until
	    * cancel() is called.
	    */
	   static long vibratorSequence[] = {0, 1000}; //off/on alternating pattern for the alarm vibration
	   static Vibrator vibrator;
	   static boolean vibratorEnabled;
	   static boolean soundQuestion;
	   static boolean vibrateQuestion;
	   static SharedPreferences preferences; //default shared preferences of the app
	  
}
