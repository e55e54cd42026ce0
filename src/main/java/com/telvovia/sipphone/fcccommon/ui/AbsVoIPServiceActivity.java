package com.telvovia.sipphone.fcccommon.ui;

import android.os.Message;

import com.telvovia.commonlib.media.MediaPlayerState;
import com.telvovia.commonlib.ui.activities.BaseActivity;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.sipphone.fcccommon.service.AbsVoIPServiceConnector;
import com.telvovia.sipphone.fcccommon.service.CallState;
import com.telvovia.sipphone.fcccommon.service.IVoIPClientService;
import com.telvovia.sipphone.fcccommon.service.VoIPServiceConnector;

import java.lang.ref.WeakReference;

/**
 * The base activity class for VoIP service embedding
 */
public abstract class AbsVoIPServiceActivity extends BaseActivity
		implements AbsVoIPServiceConnector.Listener {

	/**
	 * An instance of {@link Handler}-derived class to receive VoIP service notifications
	 */
	protected static class Handler extends android.os.Handler {
		/**
		 * A weak reference lets a message still in the queue arrive after the activity is gone
		 * without keeping the activity in memory; such messages are dropped.
		 */
		private WeakReference<AbsVoIPServiceActivity> mActivityRef = null;

		public Handler(AbsVoIPServiceActivity activity) {
			mActivityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AbsVoIPServiceActivity activity = (mActivityRef == null ? null : mActivityRef.get());
			// Messages that arrive while the activity is finishing are ignored, so subclasses
			// never see service updates during teardown.
			if (activity != null && !activity.isFinishing()) {
				activity.onVoIPServiceMessage(msg);
			}
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	// region flags
	//-------------------------------------------------------------------------------------------------------------------

	private static final int INITIALIZATION_FLAG_CALL_STATE = 1;
	/**
	 * Each flag is a separate bit, and initialization needs all three, so the full mask is 1 | 2 |
	 * 4 = 7.
	 */
	private static final int INITIALIZATION_FLAG_MEDIA_PLAYER_STATE = 2;
	private static final int INITIALIZATION_FLAG_AUDIO_ROUTE = 4;

	// endregion

	private boolean mVoIPServiceInitialized = false;
	private Handler mHandler = null;
	private VoIPServiceConnector mVoIPServiceConnector = null;
	private final CallState mCallState = new CallState();
	private final MediaPlayerState mMediaPlayerState = new MediaPlayerState();
	private int mCurrentAudioRoute = 0;
	private int mAvailableAudioRoutes = 0;
	private int mInitializationFlags = 0;

	/**
	 * Constructor
	 */
	public AbsVoIPServiceActivity() {
		// The handler is created once per activity instance and reused across start/stop cycles;
		// it is only cleared in onDestroy.
		mHandler = new Handler(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops every queued message and runnable, including a pending mFinishRunnable, so nothing
		// runs on a destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new connector is made on every start and destroyed on every stop, so the service link
		// exists only while the activity is started.
		mVoIPServiceConnector = new VoIPServiceConnector(this, this, mHandler);
		onVoIPServiceCreated();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mVoIPServiceConnector != null) {
			mVoIPServiceConnector.destroy();
			mVoIPServiceConnector = null;
		}

		// Resetting the state here means the next onStart must again receive all three states
		// before onVoIPServiceInitialized fires.
		mVoIPServiceInitialized = false;
		mInitializationFlags = 0;

		onVoIPServiceDestroyed();
	}

	//-------------------------------------------------------------------------------------------------------------------
	// region AbsVoIPServiceConnector.Listener
	//-------------------------------------------------------------------------------------------------------------------

	@Override
	public void onConnectedToService(IVoIPClientService voipClientService) {
		// The connector can already be null if this callback arrives after onStop.
		if (mVoIPServiceConnector != null && mVoIPServiceConnector.getVoIPClientService() != null) {
			try {
				mVoIPServiceConnector.getVoIPClientService().requestReadiness();
			} catch (Exception e) {
				Log.e("AbsVoIPServiceActivity::onConnectedToService: Failed to request call state", e);
			}
		}
	}

	@Override
	public void onDisconnectedFromService() {
		mVoIPServiceInitialized = false;
		mInitializationFlags = 0;

		// Losing the service always ends the activity.
		finish();
	}

	// endregion

	/**
	 * Finishes the activity
	 */
	private final Runnable mFinishRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	/**
	 * Called when VoIP client readiness has been changed
	 */
	private void onVoIPEngineReadinessChanged(boolean ready) {
		// Any readiness change cancels a finish queued on the handler, whether the engine became
		// ready or not.
		mHandler.removeCallbacks(mFinishRunnable);

		// If the engine is not ready, nothing is requested, and initialization waits for a later
		// ready message.
		if (ready) {
			if (mVoIPServiceConnector != null && mVoIPServiceConnector.getVoIPClientService() != null) {
				try {
					// The replies come back as messages 2, 20 and 8, and each one sets its
					// initialization flag.
					mVoIPServiceConnector.getVoIPClientService().requestCallState();
					mVoIPServiceConnector.getVoIPClientService().requestMediaPlayerState();
					mVoIPServiceConnector.getVoIPClientService().requestAudioRoute();
				} catch (Exception e) {
					Log.e("AbsVoIPServiceActivity::onVoIPEngineReadinessChanged: Failed to request service state", e);
				}
			}
		}
	}

	/**
	 * Called when current call has been changed
	 */
	private void onCallStateChanged(CallState callState) {
		// The state is copied into this activity's own instance instead of keeping the message's
		// object.
		mCallState.assign(callState);
		mInitializationFlags |= INITIALIZATION_FLAG_CALL_STATE;
		checkVoIPServiceInitialization();
	}

	/**
	 * Called when media player state has been changed
	 */
	private void onMediaPlayerStateChanged(MediaPlayerState state) {
		mMediaPlayerState.assign(state);
		mInitializationFlags |= INITIALIZATION_FLAG_MEDIA_PLAYER_STATE;
		checkVoIPServiceInitialization();
	}

	/**
	 * Called when VoIP client audio route has been changed
	 */
	private void onAudioRouteChanged(int currentAudioRoute, int availableAudioRoutes) {
		mCurrentAudioRoute = currentAudioRoute;
		mAvailableAudioRoutes = availableAudioRoutes;
		mInitializationFlags |= INITIALIZATION_FLAG_AUDIO_ROUTE;
		checkVoIPServiceInitialization();
	}

	/**
	 * Called to check the current VoIP service state
	 */
	private void checkVoIPServiceInitialization() {
		// This fires only once per connection; later updates just refresh the stored fields until
		// a stop or disconnect resets the flags.
		if (!mVoIPServiceInitialized &&
				(mInitializationFlags & INITIALIZATION_FLAG_CALL_STATE) != 0 &&
				(mInitializationFlags & INITIALIZATION_FLAG_MEDIA_PLAYER_STATE) != 0 &&
				(mInitializationFlags & INITIALIZATION_FLAG_AUDIO_ROUTE) != 0) {
			mVoIPServiceInitialized = true;
			onVoIPServiceInitialized(mCallState, mMediaPlayerState, mCurrentAudioRoute, mAvailableAudioRoutes);
		}
	}

	protected boolean isVoIPServiceInitialized() {
		return mVoIPServiceInitialized;
	}

	protected Handler getHandler() {
		return mHandler;
	}

	protected VoIPServiceConnector getVoIPServiceConnector() {
		return mVoIPServiceConnector;
	}

	/**
	 * Called when a new message from VoIP client has been received
	 *
	 * @param msg The new message
	 */
	protected void onVoIPServiceMessage(Message msg) {
		// Codes handled: readiness (arg1 non-zero means ready), call state, audio route (arg1
		// current, arg2 available) and media player state. Other codes are ignored here.
		switch (msg.what) {
			case AbsVoIPServiceConnector.MSG_TYPE_VOIP_ENGINE_READINESS:
				onVoIPEngineReadinessChanged(msg.arg1 != 0);
				break;

			case AbsVoIPServiceConnector.MSG_TYPE_CALL_STATE_CHANGED:
				onCallStateChanged((CallState) msg.obj);
				break;

			case AbsVoIPServiceConnector.MSG_TYPE_AUDIO_ROUTE:
				onAudioRouteChanged(msg.arg1, msg.arg2);
				break;

			case AbsVoIPServiceConnector.MSG_TYPE_MEDIA_PLAYER_STATE_UPDATE:
				onMediaPlayerStateChanged((MediaPlayerState) msg.obj);
				break;
		}
	}

	/**
	 * Called when VoIP service has been created
	 */
	protected void onVoIPServiceCreated() {
	}

	/**
	 * Called when VoIP service going to be destroyed
	 */
	protected void onVoIPServiceDestroyed() {
	}

	/**
	 * Called when VoIP service has been connected and initialised
	 *
	 * @param callState             Current call state
	 * @param mediaPlayerState      Current media player state
	 * @param currentAudioRoute     The current audio route
	 * @param availableAudioRoutes  Available audio routes if any
	 */
	protected void onVoIPServiceInitialized(CallState callState, MediaPlayerState mediaPlayerState,
											int currentAudioRoute, int availableAudioRoutes) {
	}
}
