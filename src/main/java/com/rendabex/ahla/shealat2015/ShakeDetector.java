/*
 * Turns accelerometer readings into shake events: each reading is scaled to g, and a total above
 * the threshold reports a shake, with a running count, to the listener set by setOnShakeListener.
 */
package com.rendabex.ahla.shealat2015;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Reports a shake when the acceleration passes 2.7 g, at most once in half a second, counting the
 * shakes that follow each other within three seconds.
 */
public class ShakeDetector implements SensorEventListener {

	private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
	private static final int SHAKE_SLOP_TIME_MS = 500;
	private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;

	private OnShakeListener listener;
	/**
	 * Starting three seconds before zero lets the first shake pass both time checks, since elapsed
	 * time is never negative.
	 */
	private long shakeTimestamp = -SHAKE_COUNT_RESET_TIME_MS;
	private int shakeCount;

	public void setOnShakeListener(OnShakeListener listener) {
		this.listener = listener;
	}

	public interface OnShakeListener {
		void onShake(int count);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (listener == null) {
			return;
		}
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		// Length of the vector in g; a phone at rest reads about 1, so only strong motion passes
		// 2.7.
		if (Math.sqrt(gX * gX + gY * gY + gZ * gZ) > SHAKE_THRESHOLD_GRAVITY) {
			long now = SystemClock.elapsedRealtime();
			if (shakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
				return;
			}
			// Example: shakes at 1000, 1700 and 5000 ms give counts 1, 2 and 1, since 5000 is more
			// than 3000 after 1700.
			if (shakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
				shakeCount = 0;
			}
			shakeTimestamp = now;
			shakeCount++;
			listener.onShake(shakeCount);
		}
	}
}
