/*
 * Options screen that loads its two switches from R.xml.preferences and copies each new sound or
 * vibration value into GV as soon as the user changes it.
 */
package com.bralevio.hsimetaldetector;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;

//options screen: sound and vibration choices, kept in the default shared preferences
public class MyPreferenceActivity extends PreferenceActivity implements OnPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Only these two keys are wired, and onPreferenceChange treats every key other than
		// "soundQuestion" as "vibrateQuestion".
		findPreference("soundQuestion").setOnPreferenceChangeListener(this);
		findPreference("vibrateQuestion").setOnPreferenceChangeListener(this);
	}

	//the main screen reads the choices only once, so the running alarm follows them through GV
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("soundQuestion"))
			GV.soundQuestion = (Boolean) newValue;
		else
			GV.vibrateQuestion = (Boolean) newValue;
		// Returning true lets the preference store the new value, so the default shared
		// preferences hold it for the next start too.
		return true;
	}
}
