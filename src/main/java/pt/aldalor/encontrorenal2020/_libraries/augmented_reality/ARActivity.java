/*
 * Runs the camera preview with an overlay of interest points and feeds the overlay two inputs: a
 * projection matrix turned by the rotation-vector sensor, and location fixes from every enabled
 * non-passive provider. onCreate builds the views and the default projection. onResume starts the
 * sensor and location listeners, and onPause stops them. The camera opens when the preview surface
 * is created and is released when the surface is destroyed. Once the camera is open, its own view
 * angles replace the default projection used by later sensor events.
 */
package pt.aldalor.encontrorenal2020._libraries.augmented_reality;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.opengl.Matrix;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.encontrorenal2020.R;

/**
 * The augmented reality view: the back camera's preview with AROverlayView on top. The rotation
 * sensor turns the overlay's projection and the location providers move its viewer. Runs in
 * portrait (see the manifest), with the camera and location permissions asked for by Maps.
 */
@SuppressLint("MissingPermission")
public class ARActivity extends AppCompatActivity implements SensorEventListener, SurfaceHolder.Callback {

    /**
     * The running AR screen, for finishActivity.
     */
    private static ARActivity current;

    // View angles in degrees of a usual phone camera in portrait, used until the camera tells its own.
    private static final float DEFAULT_HORIZONTAL_ANGLE = 45;
    private static final float DEFAULT_VERTICAL_ANGLE = 60;

    /**
     * The fix interval requested from each provider, in milliseconds, and its minimum movement, in
     * metres.
     */
    private static final long LOCATION_MIN_TIME = 1000;
    private static final float LOCATION_MIN_DISTANCE = 1;

    private AROverlayView arOverlayView;
    private SensorManager sensorManager;
    private LocationManager locationManager;
    /**
     * Filled in onResume and emptied in onPause, which removes each listener.
     */
    private final List<LocationListener> locationListeners = new ArrayList<>();
    private Camera camera;
    /**
     * A column-major 4x4 matrix, as android.opengl.Matrix uses. Every entry except 0, 5, 10 and 11
     * stays 0.
     */
    private final float[] projectionMatrix = new float[16];

    /**
     * Closes the AR screen (the overlay's "no nearby points" dialog calls it).
     */
    public static void finishActivity() {
        // Does nothing when no AR screen is alive.
        if (current != null) {
            current.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ar_activity);
        // Set here and cleared in onDestroy.
        current = this;

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The defaults are in place before the camera opens, so sensor events that arrive first
        // already have a projection.
        setProjection(DEFAULT_HORIZONTAL_ANGLE, DEFAULT_VERTICAL_ANGLE);

        ((SurfaceView) findViewById(R.id.ar_camera_preview)).getHolder().addCallback(this);
        // Created in code and added on top of the preview inside ar_container.
        arOverlayView = new AROverlayView(this);
        ((FrameLayout) findViewById(R.id.ar_container)).addView(arOverlayView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Without this sensor, this activity never sends a rotated projection to the overlay.
        if (rotation != null) {
            sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME);
        }

        // One listener per provider, since a listener registered again replaces its first provider.
        Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            // The passive provider only relays fixes that other apps request, so it is skipped.
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            // Fixes from every provider go to the same overlay method.
            LocationListener listener = arOverlayView::updateCurrentLocation;
            locationListeners.add(listener);
            locationManager.requestLocationUpdates(provider, LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, listener);
            Location known = locationManager.getLastKnownLocation(provider);
            // Keeps the newest last-known fix across providers, judged by its time. For example, a
            // 1-minute-old network fix wins over a 10-minute-old GPS fix.
            if (known != null && (last == null || known.getTime() > last.getTime())) {
                last = known;
            }
        }
        // Seeds the overlay before the first fresh fix arrives. With no fix known, it waits for
        // the listeners.
        if (last != null) {
            arOverlayView.updateCurrentLocation(last);
        }
    }

    @Override
    protected void onPause() {
        // Stops sensor and location updates while the screen is paused.
        sensorManager.unregisterListener(this);
        for (LocationListener listener : locationListeners) {
            locationManager.removeUpdates(listener);
        }
        // Cleared so that the next onResume registers fresh listeners without piling up old ones.
        locationListeners.clear();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so a newer screen created before this one is
        // destroyed stays reachable.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    /**
     * Maps the view angles onto AROverlayView's screen range (x / w and y / w from -0.5 to 0.5 at
     * the edges) and keeps the eye's z as the third value, negative in front of the camera, which
     * is what the overlay tests before drawing a point; w is the distance ahead (-z).
     */
    private void setProjection(float horizontalAngle, float verticalAngle) {
        // With the default 45°, tan(22.5°) ≈ 0.4142, so m0 ≈ 1.207. A point 10 m ahead (z = -10)
        // and 4.14 m to the right gives x' ≈ 5 and w = 10. Then x / w = 0.5, the right edge.
        projectionMatrix[0] = (float) (0.5 / Math.tan(Math.toRadians(horizontalAngle / 2)));
        // With the default 60°, tan(30°) ≈ 0.577, so m5 ≈ 0.866.
        projectionMatrix[5] = (float) (0.5 / Math.tan(Math.toRadians(verticalAngle / 2)));
        projectionMatrix[10] = 1;
        // Column-major index 11 is the fourth row, third column, so w = -z.
        projectionMatrix[11] = -1;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The rotation matrix read column-major, as Matrix does, is the world (east, north, up)
        // to device turn.
        float[] rotationMatrix = new float[16];
        // Passing a 16-entry array makes the call fill a 4x4 matrix.
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        float[] rotatedProjectionMatrix = new float[16];
        // Projection times rotation: a world point is first turned into device axes and then
        // projected.
        Matrix.multiplyMM(rotatedProjectionMatrix, 0, projectionMatrix, 0, rotationMatrix, 0);
        // Each event uses fresh arrays, so this class never changes a matrix after handing it
        // over.
        arOverlayView.updateRotatedProjectionMatrix(rotatedProjectionMatrix);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() opens the first back-facing camera, or returns null if there is none.
            // In that case the calls below throw, and the exception is caught.
            camera = Camera.open();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            // In portrait the preview turns by the sensor's own orientation.
            camera.setDisplayOrientation(info.orientation);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // The sensor lies landscape, so its vertical angle is the screen's horizontal one.
            Camera.Parameters parameters = camera.getParameters();
            // An angle of 0 or less means unknown, so the defaults stay.
            if (parameters.getVerticalViewAngle() > 0 && parameters.getHorizontalViewAngle() > 0) {
                setProjection(parameters.getVerticalViewAngle(), parameters.getHorizontalViewAngle());
            }
        } catch (Exception e) {
            // Any failure leaves the preview empty and the default angles in place, while the
            // overlay keeps running.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Null if opening failed or the camera was already released. Setting it to null makes a
        // second call do nothing.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
