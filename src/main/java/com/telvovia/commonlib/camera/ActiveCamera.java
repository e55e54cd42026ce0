package com.telvovia.commonlib.camera;

import android.hardware.Camera;

/**
 * An opened camera together with the configuration it was opened with.
 */
public class ActiveCamera {
   ActiveCamera(final Camera camera, final CameraConfiguration configuration) {
      mCamera = camera;
      mConfiguration = configuration;
   }

   public final Camera mCamera;
   public final CameraConfiguration mConfiguration;
}
