/*
 * Services a conference tab can ask of its host: unmute, unhold, send a real-time message and read
 * the call profile.
 */
package com.telvovia.sipphone.fcccommon.ui.conference.view;

import com.telvovia.sipphone.fcccommon.conference.RtMessages;
import com.telvovia.sipphone.fcccommon.model.CallProfile;

public interface ConfTabHostInterface
{
	void unMuteCall();
	void unHoldCall();
	void sendRtMessage(final RtMessages.AbsOutgoingRtMessage rtMessage);
	CallProfile getCallProfile();
}
