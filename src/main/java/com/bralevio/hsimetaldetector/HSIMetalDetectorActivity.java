package com.bralevio.hsimetaldetector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.text.DecimalFormat;

public class HSIMetalDetectorActivity extends Activity {

	Sensor sen;
	SensorManager smgr;
	SensorEventListener sl;
	SeekBar sbSensitivity;
	TextView tvSensitivity;
	boolean startupLock;
    boolean pauseLock;
    boolean bTablet;
    SharedPreferences prefs;
    TextView tvuT;
    ProgressBar progressBarScale;
    ImageView imgWarn, imgTopBar, imgBottomBar;
    Animation animation; //this is the flash animation
    TextView tvMsg;  //the text feedback used to report warning (metal) status
    DecimalFormat df;  //used in formatting the displayed flux value
    boolean bStartUpCalibrate;
    long startupTime;
    final int STARTUPLOCK_THRESHOLD = 1000; //1 second lock
    double background_magnetic_flux;
    double last_magnetic_flux = 45.0f; //default until the first reading
    
    /**
     * Takes the latest magnitude as the new zero point and stores it as a string, which onCreate
     * parses back. commit() writes synchronously.
     */
    public void calibrate() {
    	SharedPreferences.Editor edit = prefs.edit();
    	edit.putString("default_magnetic_flux", String.valueOf(last_magnetic_flux));
    	edit.commit();
    	background_magnetic_flux=last_magnetic_flux;
    	
    }
  
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		try {
			if (GV.mpSound != null)
				GV.mpSound.release();  //the player of an earlier creation
			GV.mpSound = MediaPlayer.create(this, R.raw.s);
			GV.mpSound.setLooping(true);  //for the duration of that warning over threshold plays the sound
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} 
		
		
		
		bTablet = false;
	
		// Only extra-large screens with one of these densities are locked to landscape. Everything
		// else is locked to portrait.
		if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			DisplayMetrics metrics = new DisplayMetrics();
		      getWindowManager().getDefaultDisplay().getMetrics(metrics);
              int density=metrics.densityDpi;   
		         if (
		        	density == DisplayMetrics.DENSITY_DEFAULT
		                  || density == DisplayMetrics.DENSITY_MEDIUM
		                  || density == DisplayMetrics.DENSITY_HIGH
		                  || density == DisplayMetrics.DENSITY_TV
		                  || density == DisplayMetrics.DENSITY_XHIGH) {		        	 
			    	bTablet = true;
		         }
		}
		   
		if (bTablet)  //set orientation for landscape lock
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//display on always
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
		
		// Shows up to two decimals, e.g. 45.678 becomes 45.68.
		df = new DecimalFormat("#.##");

		tvuT = (TextView)findViewById(R.id.tvuT);
		pauseLock = false;
        progressBarScale = (ProgressBar)findViewById(R.id.progressBarScale);
        tvMsg = (TextView)findViewById(R.id.tvMsg);
        tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvMsg.getTextSize()+10);
        tvSensitivity=(TextView)findViewById(R.id.tvSensitivity);
        
        
        /////// allows you to read out shared preferences
        GV.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        GV.soundQuestion = GV.preferences.getBoolean("soundQuestion", false);   //reads out of preferences
        GV.vibrateQuestion = GV.preferences.getBoolean("vibrateQuestion", true);  //reads out of preferences
        ////////
        
        ///// stored background_magnetic_flux
        prefs =this.getSharedPreferences("Options", Context.MODE_PRIVATE);
        // Falls back to 45 uT until calibrate() has stored a value.
        background_magnetic_flux = Double.parseDouble(prefs.getString("default_magnetic_flux", "45"));
        
        
        System.out.println("default_magnetic_flux: " + String.valueOf(background_magnetic_flux));
        ////
        
		startupLock = true; //suppresses warnings for a moment after launch
		startupTime = SystemClock.uptimeMillis(); //start of the startup lock
		GV.warningEnabled = false;  //in case something is treated as a yes later on
		GV.vibratorEnabled = false;
        imgWarn = (ImageView)findViewById(R.id.imgWarn); //the warning icon, normal or alarm image
        imgTopBar = (ImageView)findViewById(R.id.imgTopBar);
        imgBottomBar = (ImageView)findViewById(R.id.imgBottomBar);
        sbSensitivity = (SeekBar)findViewById(R.id.sbSensitivity); //bar to set sensitivity
        int pSensitivity = GV.preferences.getInt("sensitivity", 50);
        sbSensitivity.setProgress(pSensitivity);
		GV.sensitivity = pSensitivity;

        // Attached after setProgress, so restoring the saved value does not write it back to
        // preferences.
        sbSensitivity.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				SharedPreferences.Editor editor = GV.preferences.edit();
		    	editor.putInt("sensitivity", progress);
		    	editor.commit();
		    	
				GV.sensitivity = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
        });
              
        animation = AnimationUtils.loadAnimation(this, R.anim.alpha);		
        GV.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// get a sensor manager
		smgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		// get a magnetic field sensor instance
		sen = smgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		sl = new SensorEventListener() {
			
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}
			   
			@Override
			public void onSensorChanged(SensorEvent event) {
               // This runs before the sensor check and returns early. So the first reading after
               // each resume replaces and persists the background without touching the display or
               // alarm.
               if (bStartUpCalibrate) {
            	   //first reading after resume becomes the background
				   last_magnetic_flux = Math.sqrt(event.values[0]*event.values[0] + event.values[1]*event.values[1]+event.values[2]*event.values[2]);
				   calibrate();
				   bStartUpCalibrate = false;
            	   
            	   return;
               }
				if (event.sensor == sen) {
					String str = "Result: ";
					int i;
					for (i = 0; i < 3; i++) {  //only 3 values in result
						str += String.valueOf(event.values[i])+", ";
					}
					
					//magnitude of the field vector
					double flux = Math.sqrt(event.values[0]*event.values[0] + event.values[1]*event.values[1]+event.values[2]*event.values[2]);
					last_magnetic_flux = flux;
					
				    // A higher sensitivity gives a narrower band around the background: 50 gives
				    // 15 - 7.5 = 7.5 uT, 80 gives 3 uT, and 0 gives the full 15 uT. 100 is held at
				    // one step, 0.15 uT, since a zero band would alarm at every reading.
				    float actual_threshold = Math.max(15.f- (15.f*  GV.sensitivity/100.f), 15.f/100.f); 
				    
				    //flux from probe is not calibrated so get background_magnetic_flux to define what is 0%
				    
				    double normalized = Math.abs(flux - background_magnetic_flux) / actual_threshold;
				    if (normalized > 1) 
				       normalized = 1.f;
				    //max is one so normalized value becomes progress bar value
				    progressBarScale.setProgress((int) (progressBarScale.getMax()*normalized));
		
					
					//Text display in microtesla
					tvuT.setText(R.string.uT);
					tvuT.setText(df.format(flux)+" "+tvuT.getText());
					
					
			///////
					  //setStartup state
					if (startupLock && (SystemClock.uptimeMillis() - startupTime >= STARTUPLOCK_THRESHOLD)) 
					   startupLock = false; //off
					
					    // check launch lock and pausing state
					if (startupLock || pauseLock) 
				  	   return; //return without any change in warning state
			
					//if outside the background band
					if ((flux <= background_magnetic_flux - actual_threshold) || (flux >= background_magnetic_flux + actual_threshold)) {
						// Outputs start only on the transition into warning, so later readings
						// outside the band don't restart sound or vibration.
						if (GV.warningEnabled == false) { //first time event occurring so indicate warning
							if (GV.soundQuestion && GV.mpSound.isPlaying() == false)
								GV.mpSound.start();
							
							if (GV.vibrateQuestion && GV.vibratorEnabled == false) {
								GV.vibrator.vibrate(GV.vibratorSequence, 0);
								GV.vibratorEnabled = true;								
							}
							
							//Change info screen and turn on alarm
							imgWarn.setImageResource(R.drawable.warn);
							imgTopBar.setBackgroundResource(R.drawable.yellow_harzard_bar);
							imgBottomBar.setBackgroundResource(R.drawable.yellow_harzard_bar);
							imgWarn.setAnimation(animation);							
							tvMsg.setText(R.string.metal_detected);
							tvMsg.setTextColor(Color.RED);		
							GV.warningEnabled = true;
						}
					} else {
						// The sound is paused rather than stopped, so the same looping player can
						// be started again on the next warning.
						if (GV.warningEnabled) {//event not occurring and warning is on so need to indicate end of detection
							if (GV.mpSound.isPlaying())
								GV.mpSound.pause();
							
							if (GV.vibratorEnabled) {
								GV.vibrator.cancel();							
								GV.vibratorEnabled = false;
							}
							
							//gray icon
							imgWarn.setImageResource(R.drawable.warn_black_white);
							imgTopBar.setBackgroundResource(R.drawable.yellow_harzard_bar_black_white);
							imgBottomBar.setBackgroundResource(R.drawable.yellow_harzard_bar_black_white);							
							imgWarn.setAnimation(null);	
							tvMsg.setText(R.string.scanning);	
							tvMsg.setTextColor(Color.BLACK);
							GV.warningEnabled = false;
					    }
					}
				}
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	//Menu selection method
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		switch (item.getItemId()) {
		case R.id.calibrate: //user has chosen to set the background magnetic field calibration or reset it since it drifted
			this.calibrate();
			retValue = true;
			break;
		case R.id.options:  //sound and vibration choices	
			Intent nextScreen = new Intent(this,
					MyPreferenceActivity.class);
			startActivity(nextScreen);
			retValue = true;
			break;
		case R.id.exit: //exit the app
			// Ends the whole process at once, so all GV static state is lost.
			System.exit(0);
			retValue = true;
			break;
		default: //defer to the superclass
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}

	/**
	 * Resets the display to the scanning state and arms calibration on the first reading after
	 * registering.
	 */
	@Override
	public void onResume() {
		super.onResume();
		imgWarn.setImageResource(R.drawable.warn_black_white);
		imgTopBar.setBackgroundResource(R.drawable.yellow_harzard_bar_black_white);
		imgBottomBar.setBackgroundResource(R.drawable.yellow_harzard_bar_black_white);
		imgWarn.setAnimation(null);	
		tvMsg.setText(R.string.scanning);	
		tvMsg.setTextColor(Color.BLACK);
		smgr.registerListener(sl, sen, SensorManager.SENSOR_DELAY_FASTEST);
		pauseLock = false;
		bStartUpCalibrate = true;
	}

	/**
	 * Clearing warningEnabled together with the outputs lets the first out-of-band reading after
	 * resume start them again. onResume resets the display.
	 */
	@Override
	public void onPause() {
		super.onPause();
		smgr.unregisterListener(sl, sen);
		pauseLock = true;		
		if (GV.warningEnabled) {
			if (GV.vibratorEnabled) {
				GV.vibrator.cancel();							
				GV.vibratorEnabled = false;
			}
			if (GV.mpSound.isPlaying())
				GV.mpSound.pause();
			GV.warningEnabled = false;			
		}
	}
}
