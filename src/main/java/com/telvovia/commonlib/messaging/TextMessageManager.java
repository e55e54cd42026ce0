/*
 * Sends text messages through the platform SmsManager once the SEND_SMS permission is confirmed,
 * and reports each message's progress to weakly held listeners as MSG_STATE_ codes.
 * sendTextMessage validates the message, reports ACCEPTED and hands a copy to the shared
 * PermissionsController. Its review callback then either sends the message and reports PROCESSED,
 * or reports NO_PERMISSIONS. Each sent part carries a broadcast with the action set through
 * setSentBroadcastIntentAction, and handleTextMessageSentStatus turns a result code into SENT or a
 * failure state. That action must be set before sending, or the message is rejected with
 * INTERNAL_ERROR.
 */
package com.telvovia.commonlib.messaging;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.permissions.PermissionsController;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.commonlib.utils.Uuid;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TextMessageManager {

    private static final String KEY_TEXT_MESSAGE = "TEXT_MESSAGE";

	/**
	 * A message normally moves through ACCEPTED, then PROCESSED once handed to SmsManager, then
	 * SENT or a NOT_SENT_ code; an early failure can skip straight to a NOT_SENT_ code.
	 */
	public static final int MSG_STATE_ACCEPTED = 0;
	public static final int MSG_STATE_PROCESSED = 1;
	public static final int MSG_STATE_SENT = 2;
    public static final int MSG_STATE_NOT_SENT_INTERNAL_ERROR = 3;
    public static final int MSG_STATE_NOT_SENT_NO_PERMISSIONS = 4;
	public static final int MSG_STATE_NOT_SENT_NO_SERVICE = 5;
	public static final int MSG_STATE_NOT_SENT_SERVICE_ERROR = 6;

	public static interface Listener {
        void onTextMessageStateChanged(final TextMessage message, final int state);
	}

    /**
     * Request id that lets the permissions callback tell this manager's SEND_SMS requests apart
     * from others going through the same shared controller.
     */
    private static final int PERMISSION_SEND_SMS = Uuid.genAbsIntUuid();

    private static final Log.Logger LOGGER = new Log.Logger(TextMessageManager.class);

	private static final TextMessageManager INSTANCE = new TextMessageManager();

	/**
	 * new Handler() binds to the Looper of the thread that runs this class's static
	 * initialization, so that thread needs a Looper and receives every posted callback and
	 * permission request.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Listeners are held weakly: a listener that nothing else references can be collected and then
	 * silently stops receiving callbacks.
	 */
	private final Listeners<WeakReference<Listener>> mListeners = new Listeners<WeakReference<Listener>>();
	private String mSentStatusBroadcastIntentAction = null;

	/**
	 * Registering here, at singleton creation, is how permission review results reach
	 * doSendTextMessage.
	 */
	private TextMessageManager() {
        PermissionsController.getInstance().addListener(mPermissionsControllerListener);
	}

	public static TextMessageManager getInstance() {
		return INSTANCE;
	}

    public void setSentBroadcastIntentAction(final String broadcastIntentAction) {
		mSentStatusBroadcastIntentAction = broadcastIntentAction;
	}

	public void addListener(Listener listener) {
		Listeners.addWeakListener(listener, mListeners);		
	}

	public void removeListener(Listener listener) {
		Listeners.removeWeakListener(listener, mListeners);				
	}

    public String getSentStatusBroadcastIntentAction() {
		return mSentStatusBroadcastIntentAction;
	}

	public void sendTextMessage(final TextMessage message) {
		
		try {
			
			// A failed check throws and the catch below reports INTERNAL_ERROR, so a caller learns
			// of a bad message only through listeners, never through an exception.
			if (!Assert.ASSERT(!TextUtils.isEmpty(mSentStatusBroadcastIntentAction)
                    && (null != message) && message.isValid())) {
				throw new IllegalArgumentException();
			}

            notifyListenersOnTextMessageStateChanged(message, MSG_STATE_ACCEPTED);

            final Bundle args = new Bundle();
            // A copy goes into the Bundle, so later assign calls on the caller's message do not
            // change what is sent.
            args.putParcelable(KEY_TEXT_MESSAGE, message.duplicate());

            // Permissions are requested from the handler's thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    PermissionsController.getInstance().requestPermissions(PERMISSION_SEND_SMS,
                            args,
                            true,
                            Manifest.permission.SEND_SMS
                    );
                }
            });

		} catch (Exception e) {
            LOGGER.e("Failed to send text message", e);
            notifyListenersOnTextMessageStateChanged(message, MSG_STATE_NOT_SENT_INTERNAL_ERROR);
        }
	}

    private void doSendTextMessage(final TextMessage message) {

        try {

            // The same checks run again because this path starts from the permission callback with
            // a message rebuilt from the Bundle.
            if (TextUtils.isEmpty(mSentStatusBroadcastIntentAction) || (null == message) || !message.isValid()) {
                throw new IllegalArgumentException();
            }

            final SmsManager smsManager = SmsManager.getDefault();
            // divideMessage splits text too long for one SMS; one PendingIntent is built per part.
            // For example, a text split into three parts yields three sent intents, so
            // handleTextMessageSentStatus may run, and listeners be notified, once per part.
            final ArrayList<String> messageParts = smsManager.divideMessage(message.getText());

            final ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageParts.size());
            for (int i = 0; i < messageParts.size(); ++i) {
                final Intent intent = new Intent(mSentStatusBroadcastIntentAction)
                        .putExtra(KEY_TEXT_MESSAGE, message);
                // FLAG_ONE_SHOT lets each PendingIntent fire once. The request code comes from
                // Uuid.genAbsIntUuid rather than a constant because PendingIntent matching ignores
                // extras, and intents with the same action and code would resolve to the same
                // PendingIntent.
                final PendingIntent sentIntent = PendingIntent.getBroadcast(Application.getInstance(), Uuid.genAbsIntUuid(), intent, PendingIntent.FLAG_ONE_SHOT);
                sentIntents.add(sentIntent);
            }

            // The destination is the uniform number, not the number as entered; the null arguments
            // select the default service centre and request no delivery reports.
            smsManager.sendMultipartTextMessage(
                    message.getRecipientUniformPhoneNumber(),
                    null,
                    messageParts,
                    sentIntents,
                    null
            );

            // PROCESSED only means SmsManager took the parts; the final outcome comes later
            // through handleTextMessageSentStatus.
            notifyListenersOnTextMessageStateChanged(message, MSG_STATE_PROCESSED);

        } catch (Exception e) {
            LOGGER.e("Failed to send text message", e);
            notifyListenersOnTextMessageStateChanged(message, MSG_STATE_NOT_SENT_INTERNAL_ERROR);
        }
    }

    private final PermissionsController.Listener mPermissionsControllerListener = new PermissionsController.Listener() {

        @Override
        public void onPermissionsExplanationRequested(int requestId, Bundle args, final String[] permissions) {
        }

        @Override
        public void onPermissionsReviewed(int requestId, Bundle args, final String[] permissions) {

            // Callbacks for other request ids are ignored, since the controller is shared.
            if (requestId == PERMISSION_SEND_SMS) {

                TextMessage message = null;
                if (null != args) {
                    message = args.getParcelable(KEY_TEXT_MESSAGE);
                }

                if (null != message) {

                    final PermissionsController permissionsController = PermissionsController.getInstance();
                    if (permissionsController.isPermissionGranted(Manifest.permission.SEND_SMS)) {
                        doSendTextMessage(message);
                    } else {
                        notifyListenersOnTextMessageStateChanged(message, MSG_STATE_NOT_SENT_NO_PERMISSIONS);
                    }

                } else {
                    // Without the parcelled message, listeners receive a null message here, so
                    // listener code must accept null.
                    notifyListenersOnTextMessageStateChanged(null, MSG_STATE_NOT_SENT_INTERNAL_ERROR);
                }
            }
        }

    }; // End of mPermissionsControllerListener

    /**
     * RADIO_OFF and NO_SERVICE both become NO_SERVICE, and any unlisted code keeps the
     * INTERNAL_ERROR default. Example: Activity.RESULT_OK, which is -1, gives SENT.
     */
    public void handleTextMessageSentStatus(final TextMessage message, final int resultCode) {

        int messageSentStatus = MSG_STATE_NOT_SENT_INTERNAL_ERROR;

        switch (resultCode) {
            case Activity.RESULT_OK:
                messageSentStatus = MSG_STATE_SENT;
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                messageSentStatus = MSG_STATE_NOT_SENT_NO_SERVICE;
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                messageSentStatus = MSG_STATE_NOT_SENT_SERVICE_ERROR;
                break;
        }

        notifyListenersOnTextMessageStateChanged(message, messageSentStatus);
	}

    private void notifyListenersOnTextMessageStateChanged(final TextMessage message,
                                                          final int state) {
    	
    	// Posting keeps every callback on mHandler's thread. When sendTextMessage is called from
    	// that same thread, even the ACCEPTED notice arrives only after it returns.
    	mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				for (WeakReference<Listener> ref: mListeners) {
					final Listener listener = ref.get();
					// A cleared reference means the listener was collected; it is skipped, not
					// removed.
					if (null != listener) {
						listener.onTextMessageStateChanged(message, state);
					}
				}
			}
		});
    }

}
