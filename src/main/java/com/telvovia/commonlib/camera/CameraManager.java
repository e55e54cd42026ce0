/*
 * Turns what the app wants (a preview texture, a frame consumer, a facing and a requested pixel
 * count) into start and stop requests on CameraController. Each setter acts only on a real change
 * and then calls applyConfiguration. applyConfiguration stops the camera when neither preview nor
 * capture is wanted; otherwise it picks a camera by facing, computes its rotation from the display
 * and asks the controller to start it. Controller callbacks and every applyConfiguration feed
 * updateState, which packs an idle, busy or active value and a capturing flag into one int and
 * notifies weakly held listeners when it changes.
 */
package com.telvovia.commonlib.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.WindowManager;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.ActivitiesStack;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;

import java.lang.ref.WeakReference;

public class CameraManager {

   public static class Utils {

      public static boolean isBusy() {
         return (getInstance().getState() == STATE_BUSY);
      }

      public static boolean isActive() {
         return (getInstance().getState() == STATE_ACTIVE);
      }

      public static boolean isCapturing() {
         // Capturing counts only while active, and updateState never sets the flag in any other
         // state.
         return (getInstance().getState() == STATE_ACTIVE) && ((getInstance().getStateFlags() & STATE_FLAG_CAPTURING) != 0);
      }
   }

   public static final int STATE_IDLE = 0;
   public static final int STATE_BUSY = 1;
   public static final int STATE_ACTIVE = 2;
   /**
    * The sign bit, outside STATE_MASK, so the flag can share one int with the state value.
    */
   public static final int STATE_FLAG_CAPTURING = (1 << 31);

   public interface StateListener {
      public void onStateChanged(final int state, final int stateFlags);
   }

   public interface FramesListener {
      public void onFrameCaptured(final CameraConfiguration configuration, final byte[] frameBuffer);
   }

   /**
    * The low byte holds the state value and the bits above it hold flags.
    */
   private static final int STATE_MASK = 0xFF;

   private final static Log.Logger LOGGER = new Log.Logger(CameraManager.class);
   private final static CameraManager INSTANCE = new CameraManager();

   public static CameraManager getInstance() {
      return INSTANCE;
   }

   /**
    * Listeners are held through weak references, so one that is no longer referenced elsewhere is
    * skipped once collected.
    */
   private final Listeners<WeakReference<StateListener>> mStateListeners = new Listeners<WeakReference<StateListener>>();
   private int mCompoundState = CameraManager.STATE_IDLE;
   private int mFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
   /**
    * Requested pixel count; the camera size nearest to it is used. 76800 is 320*240.
    */
   private int mResolution = 76800;
   private SurfaceTexture mSurfaceTexture = null;
   private FramesListener mFramesListener = null;

   private final CameraController.StateListener mCameraControllerStateListener = new CameraController.StateListener() {
      @Override
      public void onCameraStarted() {
         updateState();
      }

      @Override
      public void onCameraStopped() {
         updateState();
      }

      @Override
      public void onCameraBusy() {
         updateState();
      }
   };

   private final ActivitiesStack.Listener mActivitiesStackListener = new ActivitiesStack.ListenerImpl() {
      @Override
      public void onAppMovedToForeground() {
         // Reopens the current or pending camera with the same parameters, and does nothing if no
         // camera is open or opening.
         CameraController.getInstance().restartCamera();
      }
   };

   private final CameraController.FramesListener mCameraControllerFramesListener = new CameraController.FramesListener() {
      @Override
      public void onFrameCaptured(final ActiveCamera camera, final byte[] frameBuffer) {
         // Passes outside listeners only the configuration of the controller's camera object.
         if (mFramesListener != null) {
            mFramesListener.onFrameCaptured(camera.mConfiguration, frameBuffer);
         }
      }
   };

   private CameraManager() {
      // Registering here replaces any other state listener on the controller, because the
      // controller keeps only one.
      CameraController.getInstance().setStateListener(mCameraControllerStateListener);
      ActivitiesStack.getInstance().addListener(mActivitiesStackListener);
   }

   public void addStateListener(final StateListener listener) {
      Listeners.addWeakListener(listener, mStateListeners);
   }

   public void removeStateListener(final StateListener listener) {
      Listeners.removeWeakListener(listener, mStateListeners);
   }

   public void toggleFacing() {
      setFacing((mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
   }

   public void setFacing(final int facing) {
      if (mFacing != facing) {
         mFacing = facing;
         applyConfiguration();
      }
   }

   public int getFacing() {
      return mFacing;
   }

   public void setResolution(final int resolution) {
      if (mResolution != resolution) {
         mResolution = resolution;
         applyConfiguration();
      }
   }

   public int getResolution() {
      return mResolution;
   }

   /**
    * Passing the same texture again does nothing, and passing null has the same effect as
    * stopPreview.
    */
   public void startPreview(final SurfaceTexture surfaceTexture) {
      if (mSurfaceTexture != surfaceTexture) {
         mSurfaceTexture = surfaceTexture;
         applyConfiguration();
      }
   }

   public void stopPreview() {
      if (mSurfaceTexture != null) {
         mSurfaceTexture = null;
         applyConfiguration();
      }
   }

   /**
    * Passing the same listener again does nothing, and passing null has the same effect as
    * stopCapture.
    */
   public void startCapture(final FramesListener listener) {
      if (mFramesListener != listener) {
         mFramesListener = listener;
         applyConfiguration();
      }
   }

   public void stopCapture() {
      if (mFramesListener != null) {
         mFramesListener = null;
         applyConfiguration();
      }
   }

   /**
    * Recomputes the rotation from the current display rotation, and the controller reopens the
    * camera only if the rotation changed.
    */
   public void onSystemConfigurationChanged() {
      applyConfiguration();
   }

   public int getState() {
      return (mCompoundState & STATE_MASK);
   }

   public int getStateFlags() {
      // Returns everything above the low byte; for example, a compound state of 0x80000002 gives
      // state 2 and flags 0x80000000.
      return (mCompoundState & (~STATE_MASK));
   }

   private void updateState() {
      int state = STATE_IDLE;
      int flags = 0;
      // An open camera takes priority over a pending task, so while the controller is
      // reconfiguring, the state reads busy only after mActiveCamera has been cleared.
      if (CameraController.getInstance().getActiveCamera() != null) {
         state = STATE_ACTIVE;
         if (mFramesListener != null) {
            flags |= STATE_FLAG_CAPTURING;
         }
      } else if (CameraController.getInstance().isBusy()) {
         state = STATE_BUSY;
      }
      setCompoundState(state | flags);
   }

   private void setCompoundState(final int compoundState) {
      // Listeners hear only real changes, and each one receives the state and the flags
      // separately.
      if (mCompoundState != compoundState) {
         mCompoundState = compoundState;
         for (final WeakReference<StateListener> listenerRef : mStateListeners) {
            final StateListener listener = listenerRef.get();
            if (listener != null) {
               listener.onStateChanged(getState(), getStateFlags());
            }
         }
      }
   }

   public CameraConfiguration getActiveCameraConfiguration() {
      return CameraController.getInstance().getActiveCameraConfiguration();
   }

   public int getCamerasCount() {
      int camerasCount = 0;
      try {
         // Any exception here counts as no cameras.
         camerasCount = android.hardware.Camera.getNumberOfCameras();
      } catch (Exception e) {
         LOGGER.e("Failed to retrieve number of cameras");
      }
      return camerasCount;
   }

   /**
    * Returns the first camera index whose facing matches and leaves that camera's info in
    * cameraInfo. With no match it falls back to camera 0 and its info. Returns -1 when there are
    * no cameras or a lookup throws.
    */
   private int getCameraInfo(final int desiredFacing, final Camera.CameraInfo cameraInfo) {
      try {
         final int totalCameras = getCamerasCount();
         if (totalCameras > 0) {
            for (int index = 0; index < totalCameras; ++index) {
               android.hardware.Camera.getCameraInfo(index, cameraInfo);
               if (cameraInfo.facing == desiredFacing) {
                  return index;
               }
            }
            android.hardware.Camera.getCameraInfo(0, cameraInfo);
            return 0;
         }
      } catch (Exception e) {
         LOGGER.e("Failed to retrieve list of cameras", e);
      }
      return -1;
   }

   private void applyConfiguration() {
      if ((mSurfaceTexture == null) && (mFramesListener == null)) {
         CameraController.getInstance().stopCamera();
      } else {
         final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
         final int index = getCameraInfo(mFacing, cameraInfo);
         // With no camera available nothing is started, and only the state is recomputed.
         if (index != -1) {
            final WindowManager winManager = (WindowManager) Application.getInstance().getSystemService(Context.WINDOW_SERVICE);
            final int displayRotation = winManager.getDefaultDisplay().getRotation();
            final int cameraRotation = CameraConfiguration.getCameraRotation(cameraInfo.facing, cameraInfo.orientation, displayRotation);
            // forceRestart is false, so the controller reopens the camera only if the index,
            // resolution or rotation changed.
            CameraController.getInstance().startCamera(index, mResolution, cameraRotation, false);
            // If the camera is still opening, these values are stored on the controller and
            // applied by updatePreview once it starts.
            CameraController.getInstance().setSurfaceTexture((mSurfaceTexture != null) ? mSurfaceTexture : null);
            CameraController.getInstance().setFramesListener((mFramesListener != null) ? mCameraControllerFramesListener : null);
         }
      }
      // Runs on every path, including when no camera was found, so listeners see busy right after
      // a start or stop request.
      updateState();
   }
}
