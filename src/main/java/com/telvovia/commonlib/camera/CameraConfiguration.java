/*
 * Holds a chosen camera index, facing, sensor orientation, rotation and capability, and converts a
 * display rotation into the rotation to apply to that camera's image.
 */
package com.telvovia.commonlib.camera;

import android.hardware.Camera;
import android.view.Surface;

public class CameraConfiguration {
   CameraConfiguration(final int index, final int facing, final int orientation, final int rotation, final CameraCapability capability) {
      mIndex = index;
      mFacing = facing;
      mOrientation = orientation;
      mRotation = rotation;
      mCapability = capability;
   }

   public final int mIndex;
   public final int mFacing;
   public final int mOrientation;
   public final int mRotation;
   public final CameraCapability mCapability;

   /**
    * Pixel count of the chosen size, which can differ from the resolution that was requested.
    */
   public int getResolution() {
      return mCapability.mWidth * mCapability.mHeight;
   }

   public String toString() {
      return "Camera configuration [index: " + mIndex + ", facing: " + mFacing + ", capability: " + mCapability + "]";
   }

   /**
    * Maps the Surface rotation constant to degrees, treating any other value as 0, and combines it
    * with the sensor orientation. Back camera: (orientation - degrees + 360) % 360, so orientation
    * 90 at ROTATION_90 gives 0. Front camera: (orientation + degrees) % 360 is then negated modulo
    * 360 to undo the mirror, so orientation 270 at ROTATION_0 gives 270 and then 90.
    */
   public static int getCameraRotation(final int cameraFacing, final int cameraOrientation, final int displayRotation) {
      int rotation = 0;
      switch (displayRotation) {
         case Surface.ROTATION_0:
            rotation = 0;
            break;
         case Surface.ROTATION_90:
            rotation = 90;
            break;
         case Surface.ROTATION_180:
            rotation = 180;
            break;
         case Surface.ROTATION_270:
            rotation = 270;
            break;
      }
      if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
         rotation = (cameraOrientation + rotation) % 360;
         rotation = (360 - rotation) % 360; // compensate the mirror
      } else { // back-facing
         rotation = (cameraOrientation - rotation + 360) % 360;
      }
      return rotation;
   }
}
