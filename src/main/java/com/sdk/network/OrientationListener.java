/*
 * Turns sensor events into a rotation matrix and passes it to a callback for each event that has
 * values. From API level 9, each event's values are treated as a rotation vector. On older levels,
 * magnetic-field readings are stored and each accelerometer reading is combined with the last
 * stored one. The same array is passed every time, so a callback that keeps it will see later
 * updates.
 */
package com.sdk.network;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

public class OrientationListener implements SensorEventListener
{
	private RotationCallback callback;
	private SensorManager sensorManager;
	/**
	 * With 16 entries, SensorManager fills a 4x4 matrix.
	 */
	private float[] rotationMatrix = new float[16];
	private float[] geomagnetic = new float[3];
	private boolean ready = false;
	
	public interface RotationCallback
	{
		void onRotation(float[] rotationMatrix);
	}
	
	public OrientationListener(Context parent, RotationCallback callback)
	{
		this.callback = callback;
		this.sensorManager = (SensorManager)parent.getSystemService(Context.SENSOR_SERVICE);
	}
	
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
    
	public void onSensorChanged(SensorEvent event)
	{
		if ( event == null || event.values == null ) return;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
		}
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
		{
			geomagnetic = event.values;
		}
		else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			SensorManager.getRotationMatrix(rotationMatrix, null, event.values, geomagnetic);
		}
		
		if ( callback != null ) callback.onRotation(rotationMatrix);
		
	}
}
