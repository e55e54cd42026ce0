/*
 * Defines the action-name strings, each in "Category::action" form, for account, console,
 * recordings, voice, session and PSTN events; the class adds only constants to its base tracker
 * events class.
 */
package com.telvovia.sipphone.fcccommon.tracker;

import com.telvovia.commonlib.tracker.BaseTrackerEvents;

@SuppressWarnings({"WeakerAccess", "unused"})
public class FCCTrackerEvents extends BaseTrackerEvents {
	public static final String ACTION_ACCOUNT_SIGNUP 		= "Account::Signup";
	public static final String ACTION_ACCOUNT_LOGIN  		= "Account::Login";
	public static final String ACTION_ACCOUNT_DELETE 		= "Account::Delete";
	public static final String ACTION_ACCOUNT_CREATE_LOCAL 	= "Account::Create local";
	public static final String ACTION_CONSOLE_OPEN   		= "Console::open";
	public static final String ACTION_RECORDINGS_PLAY   	= "Recordings::play";
	public static final String ACTION_VOICE_START_VOICE_CALL = "Voice::Start voice call";
	public static final String ACTION_SESSION_OPEN   		= "Session::Open";
	public static final String ACTION_PSTN_START   			= "PSTN::Start";
}
