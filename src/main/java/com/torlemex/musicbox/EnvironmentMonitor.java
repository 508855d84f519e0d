/*
 * Tracks hardware health of the device. The constructor picks PSU and amplifier temperature
 * sensors and a pressure-type sensor for fan speed by name, and gets the AudioManager.
 * startMonitoring registers the sensor listeners and starts a timer that every five seconds reads
 * amplifier status, PSU status and fan revs as audio parameters; stopMonitoring undoes both. The
 * sensor callbacks and the timer thread write the int fields that the getters and the status-text
 * methods read.
 */
package com.torlemex.musicbox;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class EnvironmentMonitor {

	private static final String TAG = "EnvMonitor";
	/**
	 * Sampling period in microseconds for registerListener: 1000 * 1000 asks for one reading per
	 * second.
	 */
	private static final int SENSOR_DELAY_MICROS = 1000 * 1000;
	/**
	 * Returned by getAudioParamInt when the key is missing from the reply or its value is not a
	 * number.
	 */
	private static final int INVALID_VALUE = -1;

	private SensorManager sensorManager = null;
	private Sensor psuTempSensor = null;
	private Sensor ampTempSensor = null;
	private Sensor fanSensor = null;
	/**
	 * One listener class serves both temperature sensors; it tells them apart by the event's
	 * sensor.
	 */
	private PsuTempListener psuTempListener = new PsuTempListener();
	private PsuTempListener ampTempListener = new PsuTempListener();
	private FanSpeedListener fanListener = new FanSpeedListener();
	private AudioManager audioManager = null;
	private Timer pollTimer = null;
	/**
	 * Status codes and revs come from the poll timer, the temperatures from the sensor listeners;
	 * all start at 0.
	 */
	private int ampStatus = 0;
	private int ampTemp = 0;
	private int psuStatus = 0;
	private int fanRevs = 0;
	private int psuTemp = 0;

	public EnvironmentMonitor(Activity activity) {

		Log.i(TAG, "created");

		sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			List<Sensor>sensors = sensorManager.getSensorList(Sensor.TYPE_TEMPERATURE);
			for (Sensor s : sensors) {
				// Only sensors whose name starts with Torlemex count; " PSU " or " Amp ", spaces
				// included, picks the role, and if several match the last listed wins.
				if (s.getName().startsWith("Torlemex")) {
					if (s.getName().contains(" PSU ")) {
						psuTempSensor = s;
						Log.i(TAG, "tempPSU resolution " + psuTempSensor.getResolution() + ", max " + psuTempSensor.getMaximumRange());
					}
					else if (s.getName().contains(" Amp ")) {
						ampTempSensor = s;
						Log.i(TAG, "tempAmp resolution " + ampTempSensor.getResolution() + ", max " + ampTempSensor.getMaximumRange());
					}
				}
			}

			// the fan speed is reported through a pressure-type sensor
			sensors = sensorManager.getSensorList(Sensor.TYPE_PRESSURE);
			for (Sensor s: sensors) {
				if (s.getName().startsWith("Torlemex")) {
					// If several pressure sensors match, the last one listed is kept.
					fanSensor = s;
					Log.i(TAG, "fan resolution " + fanSensor.getResolution() + ", max " + fanSensor.getMaximumRange());
				}
			}
		}

		audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Queries "name=" and parses a "key=value" reply: for "PSU Status" a reply "PSU Status=3"
	 * splits into "PSU Status" and "3" and returns 3; an empty reply, another key or "PSU Status="
	 * gives -1.
	 */
	private int getAudioParamInt(String name) {
		int value = INVALID_VALUE;
		name += '=';
		String result = audioManager.getParameters(name);
		StringTokenizer tok = new StringTokenizer(result, "=");
		if (tok.hasMoreTokens()) {
			String parm = tok.nextToken();
			// Strips the '=' appended above so only the bare key is compared.
			if (parm.equals(name.substring(0, name.length()-1))) {
				if (tok.hasMoreTokens()) {
					String valString = tok.nextToken();
					try {
						value = Integer.valueOf(valString);
					} catch (NumberFormatException e) {
						Log.e(TAG, "getAudioParamInt NumberFormatException: " + e + ", value " + valString);
					}
				}
			}
		}
		return value;
	}

	public String getPsuStatusText() {
		Context context = MusicBoxApplication.getAppContext();
		String status = "";
		// Unmapped codes, including -1 from a failed read, give the unknown text.
		switch (psuStatus) {
			case 0:
				status = context.getString(R.string.ok);
				break;
			case 132:
				status = context.getString(R.string.over_temp_fault);
				break;
			case 127:
				status = context.getString(R.string.i2c_fault);
				break;
			case 128:
				status = context.getString(R.string.fan_fault);
				break;
			default:
				status = context.getString(R.string.unknown);
		}
		return status;
	}

	public String getAmpStatusText() {
		Context context = MusicBoxApplication.getAppContext();
		String status = "";
		// Both 1 and 33 map to ok and 0 to off; 127 to 134 are faults, anything else, including
		// -1, is unknown.
		switch (ampStatus) {
			case 0:
				status = context.getString(R.string.off);
				break;
			case 33:
				status = context.getString(R.string.ok);
				break;
			case 3:
				status = context.getString(R.string.starting_ips);
				break;
			case 2:
				status = context.getString(R.string.testing_rails);
				break;
			case 1:
				status = context.getString(R.string.ok);
				break;
			case 64:
				status = context.getString(R.string.forced_off);
				break;
			case 132:
				status = context.getString(R.string.over_temp_fault);
				break;
			case 129:
				status = context.getString(R.string.left_rail_fault);
				break;
			case 130:
				status = context.getString(R.string.right_rail_fault);
				break;
			case 128:
				status = context.getString(R.string.mosfet_fault);
				break;
			case 131:
				status = context.getString(R.string.offset_fault);
				break;
			case 133:
				status = context.getString(R.string.temp_change_fault);
				break;
			case 134:
				status = context.getString(R.string.temp_sensor_fault);
				break;
			case 127:
				status = context.getString(R.string.i2c_fault);
				break;
			default:
				status = context.getString(R.string.unknown);
		}
		return status;
	}

	public void stopMonitoring() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(psuTempListener);
			sensorManager.unregisterListener(ampTempListener);
			sensorManager.unregisterListener(fanListener);
		}
		// A cancelled Timer cannot schedule again, so it is dropped and startMonitoring creates a
		// new one.
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
	}

	public void startMonitoring() {
		if (sensorManager != null) {
			if (psuTempSensor != null) sensorManager.registerListener(psuTempListener, psuTempSensor, SENSOR_DELAY_MICROS);
			if (ampTempSensor != null) sensorManager.registerListener(ampTempListener, ampTempSensor, SENSOR_DELAY_MICROS);
			if (fanSensor != null) sensorManager.registerListener(fanListener, fanSensor, SENSOR_DELAY_MICROS);
		}

		// Runs on the Timer's own thread, first after 5 s and then every 5 s; a value is stored
		// only when it changed, and codes of 128 and above are logged as errors.
		TimerTask pollTask = new TimerTask() {

			@Override
			public void run() {

				int status = getAudioParamInt("Pwramp Status");
				if (status != ampStatus) {
					if (status >= 128) {
						Log.e(TAG, "Power Amp error status " + status);
					}
					else {
						Log.i(TAG, "Power Amp status " + status);
					}
					ampStatus = status;
				}
				status = getAudioParamInt("PSU Status");
				if (status != psuStatus) {
					if (status >= 128) {
						Log.e(TAG, "PSU error status " + status);
					}
					else {
						Log.i(TAG, "PSU status " + status);
					}
					psuStatus = status;
				}
				status = getAudioParamInt("PSU Fan Revs");
				if (status != fanRevs) {
					// Logs only when the fan stops or starts, i.e. the reading moves to or from 0,
					// not on every speed change.
					if (status == 0  ||  fanRevs == 0) {
						Log.i(TAG, "PSU fan revs " + status);
					}
					fanRevs = status;
				}
			}
		};
		// Cancels a timer left from an earlier start so two pollers never run side by side.
		if (pollTimer != null) pollTimer.cancel();
		pollTimer = new Timer();
		pollTimer.schedule(pollTask, 5000, 5000);
	}

	public int getFanRevs() {
		return fanRevs;
	}

	public int getPsuStatus() {
		return psuStatus;
	}

	public int getPsuTemp() {
		return psuTemp;
	}

	public int getAmpStatus() {
		return ampStatus;
	}

	public int getAmpTemp() {
		return ampTemp;
	}

	private class NullSensorListener implements SensorEventListener {

		@Override
		public void onSensorChanged(SensorEvent event) {
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	}

	/**
	 * Logs every reading with its time and stores the truncated value into psuTemp or ampTemp by
	 * comparing the event's sensor.
	 */
	private class PsuTempListener implements SensorEventListener {

		@Override
		public void onSensorChanged(SensorEvent event) {
			final String name = event.sensor.getName();
			final int value = (int)event.values[0];
			// Event timestamps are in nanoseconds; 12,345,000,000 ns divided by 1e9 and truncated
			// gives 12 s.
			final long seconds = (long)((double)event.timestamp/1000000000.);
			Log.i(TAG, name + " " + value + "C at " + seconds + "s");

			if (event.sensor.equals(psuTempSensor)) {
				psuTemp = (int)event.values[0];
			}
			else if (event.sensor.equals(ampTempSensor)) {
				ampTemp = (int)event.values[0];
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int intVals) {
		}
	}

	/**
	 * Logs a fan reading only when it moves in the same direction as the previous change; from
	 * lastRevs 0, readings 1000, 1200, 1100, 1000 log only 1200 and 1000. Equal readings change
	 * nothing.
	 */
	private class FanSpeedListener implements SensorEventListener {

		private int lastRevs = 0;
		private int trend = -1;

		@Override
		public void onSensorChanged(SensorEvent event) {
			int value = (int)event.values[0];
			boolean notify = false;
			if (value < lastRevs) {
				if (trend < 0) notify = true;
				trend = -1;
				lastRevs = value;
			}
			else if (value > lastRevs) {
				if (trend > 0) notify = true;
				trend = 1;
				lastRevs = value;
			}
			if (notify) {
				final String name = event.sensor.getName();
				final long seconds = (long)((double)event.timestamp/1000000000.);
				Log.i(TAG, name + " " + value + "rpm at " + seconds + "s");
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int intVals) {
		}
	}
}
