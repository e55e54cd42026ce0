/*
 * Contract for conference tab views: a host is attached with setTabHost, a full refresh passes
 * call identifiers, duration, conference, attendees controller, caller attendee id and quality,
 * and two narrower calls update only duration or active speakers.
 */
package com.telvovia.sipphone.fcccommon.ui.conference.view;

import com.telvovia.sipphone.fcccommon.conference.Conference;
import com.telvovia.sipphone.fcccommon.ui.conference.AttendeesController;

public interface ConfTabViewInterface {
    void setTabHost(ConfTabHostInterface tabHost);

    void refresh(
            String callId,
            String callNumber,
            long callDuration,
            Conference conference,
            AttendeesController attendeesController,
            int callerAttendeeId,
            int quality);

    void refreshDuration(long callDuration);
    void refreshActiveSpeakers();
}
