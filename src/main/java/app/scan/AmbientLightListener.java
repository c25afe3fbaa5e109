package app.scan;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.journeyapps.barcodescanner.camera.CameraManager;
import com.journeyapps.barcodescanner.camera.CameraSettings;

/**
 * Detects ambient light and reports the light state as on when it is too dark, and as off when it
 * is bright enough.
 */
public final class AmbientLightListener implements SensorEventListener {

  private Context context;
  private CameraManager cameraManager;
  private Sensor lightSensor;
  private CameraSettings settings;
  private Handler handler;

  public AmbientLightListener(Context context, CameraManager cameraManager, CameraSettings settings) {
    this.context = context;
    this.cameraManager = cameraManager;
    this.settings = settings;
    // A Handler built with no arguments binds to the calling thread's looper, so the constructor
    // must run on a looper thread; posted states are applied there.
    this.handler = new Handler();
  }

  private void applyLightState(boolean lightState) {
    cameraManager.setTorch(lightState);
  }

  private void postLightState(boolean lightState) {
    // Sensor events are re-posted through the handler rather than handed to the camera manager directly.
    handler.post(() -> applyLightState(lightState));
  }

  /**
   * Registers nothing when settings.isAutoTorchEnabled() is false or the device has no light
   * sensor; stop is then a no-op.
   */
  public void start() {
    if (settings.isAutoTorchEnabled()) {
      SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
      if (lightSensor != null) {
        sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
      }
    }
  }

  public void stop() {
    if (lightSensor != null) {
      SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      sensorManager.unregisterListener(this);
      // Clearing the sensor makes a second stop call do nothing.
      lightSensor = null;
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    float ambientLightLux = event.values[0];
    if (cameraManager != null) {
      // Readings between 45 and 450 lux post nothing, so the previous state holds and values
      // hovering near one threshold do not toggle it.
      if (ambientLightLux <= 45.0f) {
        // too dark: light on
        postLightState(true);
      } else if (ambientLightLux >= 450.0f) {
        postLightState(false);
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // do nothing
  }

}
