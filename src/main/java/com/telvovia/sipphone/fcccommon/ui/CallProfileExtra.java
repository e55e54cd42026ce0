package com.telvovia.sipphone.fcccommon.ui;

/**
 * Intent extra keys for passing call profiles between activities
 */
public class CallProfileExtra {

	/**
	 * The ID key for a call profile
	 */
	public static final String KEY_CALL_PROFILE_ID = "KEY_CALL_PROFILE_ID";

	/**
	 * This key carries the whole call profile, not just its ID.
	 */
	public static final String KEY_CALL_PROFILE = "KEY_CALL_PROFILE";
}
