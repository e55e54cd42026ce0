/*
 * Builds the list of preview sizes that a camera's parameters support and picks the size whose
 * pixel count is closest to a requested value. getCameraCapabilities picks one frame-rate range
 * from the supported ranges and pairs it with every supported preview size. getCameraCapability
 * then scans that list for the nearest resolution.
 */
package com.telvovia.commonlib.camera;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class CameraCapability {

   /**
    * Lower bound on the product minFps * maxFps that a later range must reach before
    * getCameraCapabilities will choose it.
    */
   private static final int MIN_FPS_PRODUCT = 100;

   CameraCapability(final int width,final int height, final int minFps, final int maxFps) {
      mWidth = width;
      mHeight = height;
      mMinFps = minFps;
      mMaxFps = maxFps;
   }

   public final int mWidth;
   public final int mHeight;
   public final int mMinFps;
   public final int mMaxFps;

   public String toString() {
      // Frame rates are kept in Camera.Parameters range units (fps times 1000), so they are
      // divided by 1000 here, and integer division drops any fraction.
      return "Camera capability [minFPS: " + (mMinFps / 1000) + ", maxFPS: " + (mMaxFps / 1000) + ", width: " + mWidth + ", height: " + mHeight + "]";
   }

   /**
    * Returns the capability with the smallest absolute gap between width*height and
    * desiredResolution, or null when there are no preview sizes. The strict comparison keeps the
    * earlier entry on ties. For example, with sizes 640x480 and 320x240 and a request of 76800,
    * the gaps are 230400 and 0, so 320x240 is chosen.
    */
   public static CameraCapability getCameraCapability(Camera.Parameters parameters, int desiredResolution) {

      int matchingCapabilityIndex = -1;
      int matchingCapabilityDiff = Integer.MAX_VALUE;

      final List<CameraCapability> capabilities = getCameraCapabilities(parameters);

      for (int i = 0; i < capabilities.size(); ++i) {
         final CameraCapability capability = capabilities.get(i);

         final int resolution = capability.mWidth * capability.mHeight;
         final int resolutionDiff = Math.abs(desiredResolution - resolution);

         if (resolutionDiff < matchingCapabilityDiff) {
            matchingCapabilityDiff = resolutionDiff;
            matchingCapabilityIndex = i;
         }
      }

      return (matchingCapabilityIndex != -1) ? capabilities.get(matchingCapabilityIndex) : null;
   }

   public static List<CameraCapability> getCameraCapabilities(Camera.Parameters parameters) {
      List<CameraCapability> capabilities = new ArrayList<CameraCapability>();

      final List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
      final List<int[]> frameRates = parameters.getSupportedPreviewFpsRange();

      // The first range is taken unconditionally. Each later range replaces it only if its min*max
      // product is at least MIN_FPS_PRODUCT and smaller than the current product. For example,
      // [15000,15000], [7000,30000] and [30000,30000] give products 225000000, 210000000 and
      // 900000000, so [7000,30000] wins.
      int minFps = frameRates.get(0)[0];
      int maxFps = frameRates.get(0)[1];

      for (int i = 1; i < frameRates.size(); ++i) {
         int newMinFps = frameRates.get(i)[0];
         int newMaxFps = frameRates.get(i)[1];
         int newProduct = newMinFps * newMaxFps;
         if (newProduct >= MIN_FPS_PRODUCT && newProduct < (minFps * maxFps)) {
            minFps = newMinFps;
            maxFps = newMaxFps;
         }
      }

      // Every size gets the same frame-rate range.
      for (int i = 0; i < sizes.size(); ++i) {
         Camera.Size size = sizes.get(i);
         CameraCapability capability = new CameraCapability(size.width, size.height, minFps, maxFps);
         capabilities.add(capability);
      }

      return capabilities;
   }
}
