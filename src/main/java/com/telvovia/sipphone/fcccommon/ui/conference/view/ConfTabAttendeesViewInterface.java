/*
 * Attendee tab contract that adds selecting an attendee by session id.
 */
package com.telvovia.sipphone.fcccommon.ui.conference.view;

public interface ConfTabAttendeesViewInterface extends ConfTabViewInterface
{
	void selectAttendeeBySessionId(final long sessionId);
}
