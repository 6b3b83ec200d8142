/*
 * Detects shakes from accelerometer readings and asks the owning Main activity to show a random
 * question. onSensorChanged samples at most every 50 ms. It turns the change in the summed x, y
 * and z readings per elapsed millisecond into a force value, and each sample above the threshold
 * counts as a shake. The first counted shake opens a 500 ms window on a Timer thread. If more than
 * three shakes have been counted when the window closes, the request is posted through the static
 * handler, and the count then restarts.
 */
package market.global.mind;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AccelerometerListener implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor sensor;
    private List<Sensor> sensors;
    /**
     * Starting at -1 lets the first reading pass the 50 ms check; its diffTime is then the whole
     * clock value plus one, so its force is near zero and it mainly seeds the last values.
     */
    private long lastUpdate = -1;
    private long currentTime = -1;
    private float last_x;
    private float last_y;
    private float last_z;
    private float current_x;
    private float current_y;
    private float current_z;
    private float currenForce;
    private final int DATA_X = SensorManager.DATA_X;
    private final int DATA_Y = SensorManager.DATA_Y;
    private final int DATA_Z = SensorManager.DATA_Z;

    private Main parent;
    private int shakes;
    private Timer timer;

    private static final int FORCE_THRESHOLD = 500;
    private static final Handler mHandler = new Handler();

    /**
     * With no sensor service, parent stays null; with no accelerometer listed, sensor stays null
     * and start does nothing.
     */
    public AccelerometerListener(Main parent) {
        sensorManager = (SensorManager) parent.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {

            sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

            if (sensors.size() > 0) {
                sensor = sensors.get(0);
            }
            this.parent = parent;
        }
    }

    public void start() {
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            currentTime = System.currentTimeMillis();
            if ((currentTime - lastUpdate) > 50) {

                long diffTime = (currentTime - lastUpdate);
                lastUpdate = currentTime;

                current_x = event.values[DATA_X];
                current_y = event.values[DATA_Y];
                current_z = event.values[DATA_Z];

                // Example: the summed readings change by 4 over 60 ms, giving 4 / 60 * 10000 ≈
                // 667, which is above 500; a change of 2 gives about 333 and does not count.
                currenForce = Math.abs(current_x + current_y + current_z - last_x - last_y - last_z) / diffTime * 10000;

                if (currenForce > FORCE_THRESHOLD) {
                    shakeDetected();
                }

                last_x = current_x;
                last_y = current_y;
                last_z = current_z;
            }
        }
    }

    private void shakeDetected() {
        shakes++;
        if (shakes == 1) {

            // Cancelling ends the previous Timer's background thread before a new window starts.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (shakes > 3) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                parent.showRandomQuestion();
                            }
                        });
                    }
                    shakes = 0;
                }
            }, 500);
        }
    }
}
