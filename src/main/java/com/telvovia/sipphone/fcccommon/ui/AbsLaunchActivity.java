/*
 * Routes the user at start-up: once the VoIP service reports its initial state, it opens the call
 * screen if a call is active or establishing, otherwise the recordings player if the player is not
 * idle, otherwise the main screen supplied by the subclass, and then finishes itself. While it is
 * in the foreground it registers the dummy notification receiver and cancels all notifications,
 * and it unregisters the receiver in onPause.
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telvovia.commonlib.media.MediaPlayerState;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.config.BuildConfiguration;
import com.telvovia.sipphone.fcccommon.notification.Notifications;
import com.telvovia.sipphone.fcccommon.preferences.Preferences;
import com.telvovia.sipphone.fcccommon.service.CallState;
import com.telvovia.sipphone.fcccommon.ui.conference.ConfControlCallActivity;

public abstract class AbsLaunchActivity extends AbsVoIPServiceActivity {
    /**
     * Non-null only between onResume and onPause.
     */
    private BroadcastReceiver mNotificationReceiver = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcc_launch);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        Notifications.unregisterDummyNotificationReceiver(this, mNotificationReceiver);
        mNotificationReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNotificationReceiver = Notifications.registerDummyNotificationReceiver(this);
        Notifications.cancelAllNotifications(this);
    }

    @Override
    protected void onVoIPServiceInitialized(final CallState callState,  final MediaPlayerState mediaPlayerState, final int currentAudioRoute, final int availableAudioRoutes) {
        // Because of short-circuiting, the player check runs only when no call screen was opened,
        // and the main screen opens only when neither screen was opened.
        if (!launchCallActivityIfNeeded(callState) && !launchRecordingsPlayerIfNeeded(mediaPlayerState)) {
            startActivity(getMainActivityLaunchIntent(this));
        }
        // Finishes in every case, after whichever screen it started.
        finish();
    }

    protected boolean launchCallActivityIfNeeded(final CallState callState) {
        if ((callState.getCallState() & CallState.CALL_STATE_MASK_ACTIVE) != 0 ||
                (callState.getCallState() & CallState.CALL_STATE_MASK_ESTABLISHING) != 0) {
            final Intent intent = new Intent();

            // Client CLIENT_FCCI always uses the voice screen. Otherwise, last call type
            // CALL_TYPE_CONTROL or a clear MEDIA_TYPE_AUDIO bit opens the conference control
            // screen.
            if (BuildConfiguration.getInstance().getClient() != BuildConfiguration.CLIENT_FCCI) {
                // Example: a client other than CLIENT_FCCI whose last call type is not control and
                // whose call has the audio bit set gets VoiceCallActivity.
                if (Preferences.getLastCallType(this) == Preferences.CALL_TYPE_CONTROL) {
                    intent.setClass(this, ConfControlCallActivity.class);
                } else if ((callState.getActiveMediaTypes() & CallState.MEDIA_TYPE_AUDIO) != 0) {
                    intent.setClass(this, VoiceCallActivity.class);
                } else {
                    intent.setClass(this, ConfControlCallActivity.class);
                }
            }  else {
                intent.setClass(this, VoiceCallActivity.class);
            }

            // SINGLE_TOP and REORDER_TO_FRONT bring an existing instance of the target screen
            // forward instead of stacking a new one, and the zero transition removes the switch
            // animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(0, 0);
            return true;
        }
        return false;
    }

    protected boolean launchRecordingsPlayerIfNeeded(final MediaPlayerState mediaPlayerState) {
        // Any player state other than STATE_IDLE opens the player.
        if (mediaPlayerState.getState() != MediaPlayerState.STATE_IDLE) {
            final Intent intent = new Intent(this, RecordingPlayerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(0, 0);
            return true;
        }
        return false;
    }

    /**
     * Supplies the screen to open when there is neither a call nor a recording to go back to.
     */
    public abstract Intent getMainActivityLaunchIntent(final Context context);
}
