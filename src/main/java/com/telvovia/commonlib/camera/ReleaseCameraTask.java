/*
 * Releases the camera held by an ActiveCamera as a background AbsAsyncTask and returns that same
 * ActiveCamera as the result, even when release throws, so whoever handles the result can tell
 * which camera was stopped.
 */
package com.telvovia.commonlib.camera;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.utils.Log;

public class ReleaseCameraTask extends AbsAsyncTask<Void, ActiveCamera> {

    private static final Log.Logger LOGGER = new Log.Logger(ReleaseCameraTask.class);

    private static final int TIMEOUT = 10000;

    private final ActiveCamera mActiveCamera;

    ReleaseCameraTask(final ActiveCamera activeCamera, Listener<Void, ActiveCamera> listener) {
        super(listener);
        mActiveCamera = activeCamera;
    }

    @Override
    protected void onFinished() {
        super.onFinished();
        // mActiveCamera must be non-null, because this dereference sits outside any try.
        Log.i("Camera stopped: " + mActiveCamera.mConfiguration);
    }

    @Override
    protected int getTimeout() {
        return TIMEOUT;
    }

    @Override
    protected ActiveCamera doInBackground() {
        try {
            mActiveCamera.mCamera.release();
        } catch (Exception e) {
            LOGGER.e("Failed to release camera", e);
        }
        return mActiveCamera;
    }
}
