/*
 * Extends BundledAttendees with a constructor that takes an Android Context and adds no behavior.
 */
package com.telvovia.sipphone.fcccommon.ui.conference;

import android.content.Context;

import com.telvovia.sipphone.fcccommon.conference.BundledAttendees;

public class AttendeesController extends BundledAttendees {

    public AttendeesController(Context context) {
    }
}
