/*
 * Owns the single open camera and serializes opening and releasing it through background tasks,
 * tracking only the task stored under mAsyncTaskId. When a camera is open, start, stop and restart
 * requests act on mActiveCamera directly. Otherwise they attach a listener to the pending open or
 * release task, so the request runs when that task finishes, chaining release-then-open when
 * parameters change. Once a camera opens, updatePreview wires the surface texture and a recycled
 * pair of frame buffers to it. The state listener hears the started, stopped and busy transitions,
 * and all fields are read and written without locking.
 */
package com.telvovia.commonlib.camera;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.async.AsyncTaskHelper;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.SurfaceTextureIdGenerator;

/**
 * Low level camera controller class
 */
class CameraController {

   private static final Log.Logger LOGGER = new Log.Logger(CameraController.class);
   /**
    * Number of frame buffers kept in rotation with the camera; each one is handed back after its
    * frame is processed.
    */
   private static final int CAPTURE_BUFFERS_COUNT = 2;
   private static final PixelFormat PIXEL_FORMAT = new PixelFormat();
   private static final CameraController INSTANCE = new CameraController();

   static {
      // Fills PIXEL_FORMAT with the NV21 format info, whose bitsPerPixel sizes the capture buffers
      // in updatePreview.
      PixelFormat.getPixelFormatInfo(ImageFormat.NV21, PIXEL_FORMAT);
   }

   public static CameraController getInstance() {
      return INSTANCE;
   }

   private CameraController() {
   }

   /**
    * State listener
    */
   public interface StateListener {
      void onCameraStarted();
      void onCameraStopped();
      void onCameraBusy();
   }

   /**
    * Frames listener
    */
   public interface FramesListener {
      void onFrameCaptured(final ActiveCamera camera, final byte[] frameBuffer);
   }

   /**
    * Sets the surface texture that is fed to the camera by calling <b>Camera.setPreviewTexture(SurfaceTexture)</b>
    */
   public void setSurfaceTexture(final SurfaceTexture surfaceTexture) {
      // Only a different texture triggers updatePreview, which restarts the preview on the open
      // camera and does nothing when no camera is open.
      if (this.mSurfaceTexture != surfaceTexture) {
         this.mSurfaceTexture = surfaceTexture;
         updatePreview();
      }
   }

   /**
    * Returns the surface texture that is fed to the camera by calling <b>Camera.setPreviewTexture(SurfaceTexture)</b>
    */
   public SurfaceTexture getSurfaceTexture() {
      return mSurfaceTexture;
   }

   /**
    * Sets camera state listener
    */
   public void setStateListener(final StateListener stateListener) {
      // Unlike setSurfaceTexture, this always calls updatePreview, restarting the preview even
      // when the same listener is set again.
      this.mStateListener = stateListener;
      updatePreview();
   }

   /**
    * Set frames listener
    */
   public void setFramesListener(final FramesListener framesListener) {
      // Each call restarts the preview, and while a listener is set, updatePreview also gives the
      // camera two fresh frame buffers.
      this.mFramesListener = framesListener;
      updatePreview();
   }

   /**
    * Restarts the current camera
    */
   public void restartCamera() {
      restartCamera(null, null);
   }

   /**
    * Restart camera with new configuration
    */
   public void restartCamera(final Integer newResolution, final Integer newRotation) {

      // A null argument keeps the value of the open camera or of the pending open task. With a
      // release pending or nothing running, the request is dropped. The resolution reused is the
      // requested pixel count, not the chosen size's.
      LOGGER.i("Restart camera request");

      if (mActiveCamera != null) {

         LOGGER.i("Restart camera request flow: camera is started");

         // Passing true makes startCamera release and reopen the camera even when nothing changed.
         startCamera(mActiveCamera.mConfiguration.mIndex,
                 newResolution != null ? newResolution : mActiveCameraResolution,
                 newRotation != null ? newRotation : mActiveCamera.mConfiguration.mRotation,
                 true);

      } else {

         final AbsAsyncTask<?, ?> task = AsyncTaskHelper.findTask(mAsyncTaskId);

         if (task instanceof OpenCameraTask) {

            LOGGER.i("Restart camera request flow: we are starting camera");

            startCamera(((OpenCameraTask) task).getIndex(),
                    newResolution != null ? newResolution : ((OpenCameraTask) task).getResolution(),
                    newRotation != null ? newRotation : ((OpenCameraTask) task).getRotation(),
                    true);
         }
      }
   }

   /**
    * Starts the specified camera
    */
   public void startCamera(final int index, final int maxResolution, final int rotation, final boolean forceRestart) {

      // Compares the request with the open camera or the pending task and builds on work already
      // under way instead of starting a second task.
      LOGGER.i("Start camera request [index: " + index + ", resolution: " + maxResolution + ", force restart: " + forceRestart + "]");

      if (mActiveCamera != null) {

         // A changed parameter or forceRestart releases the camera and reopens it once the release
         // completes. The resolution compared is the requested pixel count the camera was opened with.
         if (forceRestart || mActiveCamera.mConfiguration.mIndex != index ||
                 mActiveCameraResolution != maxResolution ||
                 mActiveCamera.mConfiguration.mRotation != rotation) {

            LOGGER.i("Start camera request flow: camera is started, releasing");

            // Preview and callbacks are detached before the camera object is handed to the release
            // task.
            stopPreview();

            // The shared listener carries the new parameters and opens the camera with them once
            // the release finishes. A later request overwrites these fields, so the most recent
            // request wins.
            mStartOnReleaseTaskListener.mIndex = index;
            mStartOnReleaseTaskListener.mResolution = maxResolution;
            mStartOnReleaseTaskListener.mRotation = rotation;
            mAsyncTaskId = new ReleaseCameraTask(mActiveCamera, mStartOnReleaseTaskListener).execute().getId();
            // Clearing mActiveCamera at once sends later requests through the pending-task branch
            // below.
            mActiveCamera = null;

            onCameraBusy();

         } else {

            LOGGER.i("Start camera request flow: camera is started with the same configuration");
         }

        } else {

         final AbsAsyncTask<?, ?> task = AsyncTaskHelper.findTask(mAsyncTaskId);
         if (task instanceof OpenCameraTask) {

            OpenCameraTask startTask = (OpenCameraTask) task;
            // An open already under way with other parameters is left to finish. The listener
            // attached here then releases the camera it produced and reopens with the new values.
            if (forceRestart || startTask.getIndex() != index || startTask.getResolution() != maxResolution || startTask.getRotation() != rotation) {

               LOGGER.i("Start camera request flow: we are starting camera with different configuration");

               mStartOnStartingTaskListener.mIndex = index;
               mStartOnStartingTaskListener.mResolution = maxResolution;
               mStartOnStartingTaskListener.mRotation = rotation;
               startTask.attach(mStartOnStartingTaskListener);

            } else {

               LOGGER.i("Start camera request flow: we are starting camera with the same configuration");

               // With the same parameters, the open already under way is reused and its result
               // goes to mOpenCameraTaskListener.
               startTask.attach(mOpenCameraTaskListener);
            }

         } else if (task instanceof ReleaseCameraTask) {

            LOGGER.i("Start camera request flow: we are releasing camera");

            // The new parameters ride on the release: when it finishes,
            // mStartOnReleaseTaskListener opens the camera with them.
            mStartOnReleaseTaskListener.mIndex = index;
            mStartOnReleaseTaskListener.mResolution = maxResolution;
            mStartOnReleaseTaskListener.mRotation = rotation;
            ((ReleaseCameraTask) task).attach(mStartOnReleaseTaskListener);

         } else if (task == null) {

            LOGGER.i("Start camera request flow: no active camera and no pending tasks");

            // Idle: opens directly and reports busy until mOpenCameraTaskListener reports started
            // or stopped.
            mAsyncTaskId = new OpenCameraTask(index, maxResolution, rotation, mOpenCameraTaskListener).execute().getId();
            onCameraBusy();

         } else {

            // Reached only if mAsyncTaskId names a task of some other type.
            Assert.ASSERT();
         }
      }
   }

   /**
    * Stops camera if it has been started
    */
   public void stopCamera() {

      // With nothing open or pending, the call does nothing and no stopped callback is sent.
      LOGGER.i("Stop camera request");

      if (mActiveCamera != null) {

         LOGGER.i("Stop camera request flow: camera is started");

         // mActiveCamera is cleared, so the controller reads as busy, not active, until
         // mReleaseCameraTaskListener reports stopped.
         stopPreview();
         mAsyncTaskId = new ReleaseCameraTask(mActiveCamera, mReleaseCameraTaskListener).execute().getId();
         mActiveCamera = null;
         onCameraBusy();

      } else {

         final AbsAsyncTask<?, ?> task = AsyncTaskHelper.findTask(mAsyncTaskId);
         if (task instanceof OpenCameraTask) {

            // The open is left to finish, and mReleaseOnStartingTaskListener then releases
            // whatever camera it produced.
            LOGGER.i("Stop camera request flow: we are opening camera");

            ((OpenCameraTask) task).attach(mReleaseOnStartingTaskListener);

         } else if (task instanceof ReleaseCameraTask) {

            // Attaching mReleaseCameraTaskListener makes the finished release report stopped.
            LOGGER.i("Stop camera request flow: we are releasing camera");

            ((ReleaseCameraTask) task).attach(mReleaseCameraTaskListener);

         } else if (task != null) {

            Assert.ASSERT();
         }
      }
   }

   /**
    * Returns active camera instance or null if it has not been started
    */
   public ActiveCamera getActiveCamera() {
      return mActiveCamera;
   }

   /**
    * Returns active camera configuration or null if it is not started
    */
   public CameraConfiguration getActiveCameraConfiguration() {
      return (mActiveCamera != null ? mActiveCamera.mConfiguration : null);
   }

   /**
    * Returns true if the controller is busy
    */
   public boolean isBusy() {
      // True while AsyncTaskHelper still finds a task under the most recently stored id.
      return (AsyncTaskHelper.findTask(mAsyncTaskId) != null);
   }

   private void onCameraStarted() {

      // The preview is wired up before the listener hears of the start, so the texture and frame
      // buffers are already attached when it reacts.
      updatePreview();

      if (mStateListener != null) {
         mStateListener.onCameraStarted();
      }
   }

   private void onCameraStopped() {
      if (mStateListener != null) {
         mStateListener.onCameraStopped();
      }
   }

   private void onCameraBusy() {
      if (mStateListener != null) {
         mStateListener.onCameraBusy();
      }
   }

   /**
    * Carries the parameters for a deferred open. The instances below are reused for every request,
    * so their fields always hold the latest one.
    */
   private abstract static class StartCameraTaskListener implements AbsAsyncTask.Listener<Void, ActiveCamera> {
      public int mIndex = 0;
      public int mResolution = 0;
      public int mRotation = 0;
   }

   private StateListener mStateListener = null;
   private FramesListener mFramesListener = null;
   private long mAsyncTaskId = 0;
   private ActiveCamera mActiveCamera = null;
   /**
    * Pixel count requested when the current camera was opened. startCamera compares against it and
    * restartCamera reuses it, and it can differ from the chosen size's width*height.
    */
   private int mActiveCameraResolution = 0;
   /**
    * Preview target used when no surface texture is set, so frames can still be captured without a
    * visible surface.
    */
   private final SurfaceTexture mFakeSurfaceTexture = new SurfaceTexture(SurfaceTextureIdGenerator.generate());
   private SurfaceTexture mSurfaceTexture = null;

   private final StartCameraTaskListener mStartOnReleaseTaskListener = new StartCameraTaskListener() {
      @Override
      public void onAsyncTaskFinished(AbsAsyncTask<Void, ActiveCamera> task, ActiveCamera camera) {
         LOGGER.i("Start/Stop camera callback: mStartOnReleaseTaskListener");
         // Runs after a release; it ignores the camera argument and starts a new open with the
         // stored parameters, which becomes the tracked task.
         mAsyncTaskId = new OpenCameraTask(mIndex, mResolution, mRotation, mOpenCameraTaskListener).execute().getId();
      }
   };

   private final StartCameraTaskListener mStartOnStartingTaskListener = new StartCameraTaskListener() {
      @Override
      public void onAsyncTaskFinished(AbsAsyncTask<Void, ActiveCamera> task, ActiveCamera camera) {
         LOGGER.i("Start/Stop camera callback: mStartOnStartingTaskListener");
         // If the outdated open succeeded, that camera is released and then reopened with the
         // stored parameters; if it failed, the camera is opened with them straight away.
         if (camera != null) {
            mStartOnReleaseTaskListener.mIndex = mIndex;
            mStartOnReleaseTaskListener.mResolution = mResolution;
            mStartOnReleaseTaskListener.mRotation = mRotation;
            mAsyncTaskId = new ReleaseCameraTask(camera, mStartOnReleaseTaskListener).execute().getId();
         } else {
            mAsyncTaskId = new OpenCameraTask(mIndex, mResolution, mRotation, mOpenCameraTaskListener).execute().getId();
         }
      }
   };

   private final AbsAsyncTask.Listener<Void, ActiveCamera> mReleaseOnStartingTaskListener = new AbsAsyncTask.Listener<Void, ActiveCamera>() {
      @Override
      public void onAsyncTaskFinished(AbsAsyncTask<Void, ActiveCamera> task, ActiveCamera camera) {
         LOGGER.i("Start/Stop camera callback: mReleaseOnStartingTaskListener");
         // A camera produced by an open that a stop request overtook is released at once, while a
         // failed open reports stopped directly.
         if (camera != null) {
            mAsyncTaskId = new ReleaseCameraTask(camera, mReleaseCameraTaskListener).execute().getId();
         } else {
            onCameraStopped();
         }
      }
   };

   private final AbsAsyncTask.Listener<Void, ActiveCamera> mOpenCameraTaskListener = new AbsAsyncTask.Listener<Void, ActiveCamera>() {
      @Override
      public void onAsyncTaskFinished(AbsAsyncTask<Void, ActiveCamera> task, ActiveCamera camera) {
         LOGGER.i("Start/Stop camera callback: mOpenCameraTaskListener");
         // Records the result even when it is null and reads the resolution from the task, so this
         // listener works only when attached to an OpenCameraTask.
         mActiveCamera = camera;
         mActiveCameraResolution = ((OpenCameraTask) task).getResolution();
         if (mActiveCamera != null) {
            onCameraStarted();
         } else {
            onCameraStopped();
         }
      }
   };

   private final AbsAsyncTask.Listener<Void, ActiveCamera> mReleaseCameraTaskListener = new AbsAsyncTask.Listener<Void, ActiveCamera>() {
      @Override
      public void onAsyncTaskFinished(AbsAsyncTask<Void, ActiveCamera> task, ActiveCamera camera) {
         LOGGER.i("Start/Stop camera callback: mReleaseCameraTaskListener");
         onCameraStopped();
      }
   };

   private final Camera.PreviewCallback mCameraPreviewCallback = new Camera.PreviewCallback() {
      @Override
      public void onPreviewFrame(byte[] frameBuffer, Camera camera) {
         // Each frame arrives in one of the buffers given via addCallbackBuffer and is handed back
         // afterwards, which keeps the pool of CAPTURE_BUFFERS_COUNT buffers cycling. Listener
         // exceptions are only logged, so the buffer is still returned.
         if (mFramesListener != null && Assert.ASSERT(mActiveCamera != null)) {
            try {
               mFramesListener.onFrameCaptured(mActiveCamera, frameBuffer);
            } catch (Exception exception) {
               LOGGER.e("Failed to process captured frame", exception);
            }
         }
         if (mActiveCamera != null) {
            try {
               mActiveCamera.mCamera.addCallbackBuffer(frameBuffer);
            } catch (Exception exception) {
               LOGGER.e("Failed to add frame callback", exception);
            }
         }
      }
   };

   /**
    * Detaches the preview, callback and both targets in order. All four calls share one try block,
    * so an exception skips the remaining steps and is only logged.
    */
   private void stopPreview() {
      try {
         if (mActiveCamera != null) {
            mActiveCamera.mCamera.stopPreview();
            mActiveCamera.mCamera.setPreviewCallbackWithBuffer(null);
            mActiveCamera.mCamera.setPreviewDisplay(null);
            mActiveCamera.mCamera.setPreviewTexture(null);
         }
      } catch (Exception e) {
         LOGGER.e("Failed to stop camera preview", e);
      }
   }

   private void updatePreview() {
      final ActiveCamera camera = mActiveCamera;
      try {
         if (camera != null) {
            // Stopping first lets the buffers, callback and texture be replaced before the preview
            // starts again.
            stopPreview();
            // Setup frame capturing
            if (mFramesListener != null) {
               final int width = mActiveCamera.mConfiguration.mCapability.mWidth;
               final int height = mActiveCamera.mConfiguration.mCapability.mHeight;
               // Calculate the required bytes buffer size.
               final int buffSize = width * height * PIXEL_FORMAT.bitsPerPixel / 8;
               // These buffers will be used by the preview frames callback
               for (int buffIndex = 0; buffIndex < CAPTURE_BUFFERS_COUNT; ++buffIndex) {
                  final byte[] buffer = new byte[buffSize];
                  mActiveCamera.mCamera.addCallbackBuffer(buffer);
               }
               // With a buffered callback, frames arrive only in buffers added via
               // addCallbackBuffer, and the preview callback returns each buffer after its frame.
               mActiveCamera.mCamera.setPreviewCallbackWithBuffer(mCameraPreviewCallback);
            }
            // Use the fake surface texture if there is no surface texture
            mActiveCamera.mCamera.setPreviewTexture((mSurfaceTexture != null) ? mSurfaceTexture : mFakeSurfaceTexture);
            // Start preview
            mActiveCamera.mCamera.startPreview();
         }
      } catch (Exception e) {
         // A failure is logged and swallowed; the camera stays open and state listeners are not
         // told.
         LOGGER.e("Failed to update camera preview", e);
      }
   }
}
