/*
 * Wires an AmbientLightListener to a real CameraManager and a shadowed light sensor, then sends
 * lux readings. The torch must turn on in dim light, hold its state in a middle band, and turn off
 * in bright light. start must register the listener with the SensorManager, and stop must remove
 * it.
 */
package app.scan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.journeyapps.barcodescanner.camera.CameraManager;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import com.sytenor.csmobile.base.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AmbientLightListenerTest
{
    @After
    public void tearDown() throws Exception
    {
        TestSupport.resetApp();
    }

    /**
     * Delivers one reading to every registered listener, then runs the main looper so that any
     * work the listener posts there is done before the caller asserts.
     */
    private static void light(SensorManager sensors, Sensor sensor, float lux)
    {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {lux}).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void torchFollowsAmbientLight()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Registers camera 0 so that CameraManager.open has a camera to open and the torch has
        // something to act on.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraManager camera = new CameraManager(context);
        camera.open();
        SensorManager sensors = context.getSystemService(SensorManager.class);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // The sensor is added before start so that the listener can find and register for it.
        shadowOf(sensors).addSensor(sensor);
        CameraSettings settings = new CameraSettings();
        settings.setAutoTorchEnabled(true);

        AmbientLightListener listener = new AmbientLightListener(context, camera, settings);
        listener.start();
        assertTrue(shadowOf(sensors).hasListener(listener, sensor));

        // 20 lux is dim enough to turn the torch on.
        light(sensors, sensor, 20f);
        assertTrue(camera.isTorchOn());
        // Between the thresholds the torch keeps its state.
        light(sensors, sensor, 200f);
        assertTrue(camera.isTorchOn());
        // 600 lux is above the upper threshold, so the torch goes off.
        light(sensors, sensor, 600f);
        assertFalse(camera.isTorchOn());

        listener.stop();
        // hasListener without a sensor checks all sensors, so no registration at all may survive
        // stop.
        assertFalse(shadowOf(sensors).hasListener(listener));
    }
}
