/*
 * Opens an Android camera by index as a background AbsAsyncTask and configures it for NV21
 * preview, producing an ActiveCamera as the task result, or null on failure. doInBackground calls
 * openCamera, which opens the device and logs what it supports. It then asks CameraCapability for
 * a preview size and FPS range matching the requested resolution, applies them together with the
 * display rotation, and wraps the camera with a CameraConfiguration. Every failure path logs and
 * yields null, and onFinished logs either the resulting configuration or the failed index.
 */
package com.telvovia.commonlib.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.utils.Log;

import java.util.List;

public class OpenCameraTask extends AbsAsyncTask<Void, ActiveCamera> {

    private static final Log.Logger LOGGER = new Log.Logger(OpenCameraTask.class);

    private static final int TIMEOUT = 10000;

    private final int mIndex;
    private final int mResolution;
    private final int mRotation;

    OpenCameraTask(final int index,
                   final int resolution,
                   final int rotation,
                   final Listener<Void, ActiveCamera> listener) {
        super(listener);
        mIndex = index;
        mResolution = resolution;
        mRotation = rotation;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getResolution() {
        return mResolution;
    }

    public int getRotation() {
        return mRotation;
    }

    @Override
    protected ActiveCamera doInBackground() {
        ActiveCamera activeCamera = null;
        try {
            activeCamera = openCamera(mIndex);
        } catch (Exception e) {
            LOGGER.e("Failed to retrieve list of cameras", e);
        }
        return activeCamera;
    }

    @Override
    protected void onFinished() {
        super.onFinished();
        // Null covers every failure in openCamera, including a camera that has no matching
        // capability.
        if (getResult() != null) {
            Log.i("Camera started: " + getResult().mConfiguration);
        } else {
            Log.i("Camera start failed: [index: " + mIndex + "]");
        }
    }

    @Override
    protected int getTimeout() {
        return TIMEOUT;
    }

    private ActiveCamera openCamera(final int cameraIndex) {
        Camera camera = null;
        try {
            camera = Camera.open(cameraIndex);
            logCameraCapabilities(cameraIndex, camera);
        } catch (Exception e) {
            LOGGER.e("Failed to open camera", e);
            return null;
        }
        try {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            final Camera.Parameters parameters = camera.getParameters();
            // Null means no supported preview mode fits mResolution; it is turned into an
            // exception below so that it goes through the same release path.
            final CameraCapability capability = CameraCapability.getCameraCapability(parameters, mResolution);
            Camera.getCameraInfo(cameraIndex, info);
            if (capability != null) {
                Camera.Parameters cameraParameters = camera.getParameters();
                cameraParameters.setPreviewSize(capability.mWidth, capability.mHeight);
                cameraParameters.setPreviewFormat(ImageFormat.NV21);
                cameraParameters.setPreviewFpsRange(capability.mMinFps, capability.mMaxFps);
                camera.setParameters(cameraParameters);
                camera.setDisplayOrientation(mRotation);
                // Besides the index and rotation, the configuration keeps the sensor's facing and
                // mounting orientation from CameraInfo and the chosen capability.
                return new ActiveCamera(camera, new CameraConfiguration(cameraIndex,
                        info.facing,
                        info.orientation,
                        mRotation, capability));

            } else {
                throw new IllegalArgumentException("Camera has no valid capability");
            }

        } catch (Exception e) {
            // Once Camera.open has succeeded the device is held here, so it must be released
            // before giving up or it stays locked; the rethrow is caught at once, so the method
            // still returns null.
            try {
                LOGGER.e("Failed to open camera", e);
                if (camera != null) {
                    camera.release();
                }
                throw e;
            } catch (Exception e1) {
                LOGGER.e("Failed to open camera", e1);
            }
        }
        return null;
    }

    private void logCameraCapabilities(final int cameraIndex, final Camera camera) {
        if (camera != null) {
            try {
                final Camera.Parameters parameters = camera.getParameters();
                // Each int[] holds one supported preview FPS range, with the minimum at index 0
                // and the maximum at index 1.
                List<int[]> fpsRange = parameters.getSupportedPreviewFpsRange();
                final List<CameraCapability> capabilities = CameraCapability.getCameraCapabilities(parameters);
                for (CameraCapability capability : capabilities) {
                    LOGGER.i("Found camera capability [" + cameraIndex + "]: " + capability);
                }
                for (int i = 0; i < fpsRange.size(); i++) {
                    LOGGER.i("Found camera FPS range [" + cameraIndex + "]: " + fpsRange.get(i)[0] + " - " + fpsRange.get(i)[1]);
                }
            } catch (Exception e) {
                LOGGER.e("Failed to receive camera capabilities for camera: " + cameraIndex);
            }
        }
    }
}
