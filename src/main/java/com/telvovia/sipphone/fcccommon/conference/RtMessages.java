/*
 * Converts between the text lines of a conference control channel and typed message objects, in
 * both directions. Incoming text goes through Factory.decode, which splits it into lines,
 * tokenizes each line and picks a message class by the first token from a fixed table. It then
 * builds that class reflectively from the token array, and each constructor validates and parses
 * its own fields. Outgoing messages each take a request number from a shared static counter when
 * constructed and render themselves as one space-separated line. Shared string/constant
 * conversions for mute, role, media and client types live in the common base class.
 */
package com.telvovia.sipphone.fcccommon.conference;

import android.text.TextUtils;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holder for the command table, the decoder and every incoming and outgoing message type; it has
 * no state of its own beyond the static table and logger.
 */
public class RtMessages {

    private static final Log.Logger LOGGER = new Log.Logger(RtMessages.class);

    /**
     * Lookup table from the first token of an incoming line to the class built for it. Matching is
     * case-insensitive and the first matching entry wins. Every class listed here must expose a
     * public constructor taking String[], because decode finds it by reflection.
     */
    private static final IncomingRtMessageRecord[] INCOMING_RT_MESSAGES_MAP = {
            new IncomingRtMessageRecord("RESPONSE", ResponseRtMessage.class),
            new IncomingRtMessageRecord("NOTIFY-VERSION", NotifyVersionRtMessage.class),
            new IncomingRtMessageRecord("NOTIFY-CONFERENCE", NotifyConferenceRtMessage.class),
            new IncomingRtMessageRecord("NOTIFY-DROP", NotifyDropRtMessage.class),
            new IncomingRtMessageRecord("NOTIFY-JOIN", NotifyJoinRtMessage.class),
            new IncomingRtMessageRecord("NOTIFY-SET_GAIN", NotifySetGainRtMessage.class),
            new IncomingRtMessageRecord("NOTIFY-QA_MODE", NotifyQaModeRtMessage.class),
            new IncomingRtMessageRecord("NOTIFY-QA_STATUS", NotifyQaStatusRtMessage.class),
            new IncomingRtMessageRecord("NOTIFY-MUTE", NotifyMuteRtMessage.class),
            new IncomingRtMessageRecord("NOTIFY-HOLD", NotifyHoldRtMessage.class),
            new IncomingRtMessageRecord("NOTIFY-LOCK", NotifyLockRtMessage.class),
            new IncomingRtMessageRecord("NOTIFY-SET_CUSTOMNAME", NotifySetCustomNameRtMessage.class),
            new IncomingRtMessageRecord("NOTIFY-ASSOCIATE", NotifyAssociateRtMessage.class),
            new IncomingRtMessageRecord("NOTIFY-GROUP", NotifyGroupRtMessage.class),
            new IncomingRtMessageRecord("NOTIFY-SET_ROLE", NotifySetRoleRtMessage.class),
            new IncomingRtMessageRecord("NOTIFY-SET_MEDIA", NotifySetMediaRtMessage.class),
            new IncomingRtMessageRecord("NOTIFY-RECORDING", NotifyRecordingRtMessage.class)
    };

    /**
     * One table row: the command word and the class whose String[] constructor turns the tokenized
     * line into a message.
     */
    private static class IncomingRtMessageRecord {
        public final String mRtCommand;
        public final Class<?> mRtMessageClass;

        public IncomingRtMessageRecord(String rtCommand, Class<?> rtMessageClass) {
            mRtCommand = rtCommand;
            mRtMessageClass = rtMessageClass;
        }
    }

    /**
     * Turns raw transport text into incoming message objects; stateless, all members static.
     */
    public static class Factory {

        // Splits a message into whitespace-separated tokens; quoted text forms a single token without its quotes
        private static String[] decodeMessage(String rtMessage) {

            final ArrayList<String> array = new ArrayList<>();

            // The quoted alternative is tried first at each position, so `"John Smith"` becomes
            // one token. A token starting with a non-quote, such as `ab"c"`, is taken whole by \S+
            // and then has its quotes stripped, giving `abc`. An empty pair `""` yields an
            // empty-string token.
            final Pattern pattern = Pattern.compile("\"[^\"]*\"|\\S+");
            final Matcher matcher = pattern.matcher(rtMessage);
            while (matcher.find()) {
                final String token = matcher.group().replace("\"", "");
                array.add(token);
            }

            // Passing a presized array lets toArray fill it directly; an input with no tokens
            // gives a zero-length array.
            return array.toArray(new String[array.size()]);
        }

        /**
         * Returns one slot per input line, in input order. A slot stays null when its line is too
         * short, its command is not in the table, or its constructor throws, so callers must
         * null-check each element. The method returns null only when splitting yields no lines at
         * all.
         */
        public static AbsIncomingRtMessage[] decode(String transportRtMessages) {

            AbsIncomingRtMessage[] result = null;
            // String.split drops trailing empty strings, so input made only of newlines such as
            // "\n\n" gives a zero-length array and reaches the else branch. A trailing '\r' from
            // CRLF text stays in the line, but the tokenizer treats it as whitespace and drops it.
            final String[] messages = transportRtMessages.split("\\n");
            if ((messages != null) && (messages.length > 0)) {
                result = new AbsIncomingRtMessage[messages.length];
                for (int i = 0; i < messages.length; ++i) {

                    final String[] params = decodeMessage(messages[i]);
                    // A line needs the command plus at least one argument. A bare word such as
                    // "RESPONSE", or a blank line, is logged and leaves its slot null.
                    if ((params != null) && (params.length > 1)) {

                        final String rtCommand = params[0];

                        // Linear scan of the table; with no match the slot silently stays null and
                        // nothing is logged.
                        for (IncomingRtMessageRecord record : INCOMING_RT_MESSAGES_MAP) {

                            if (record.mRtCommand.equalsIgnoreCase(rtCommand)) {

                                try {
                                    // Requires a public constructor whose single parameter is
                                    // String[]; if it is missing, NoSuchMethodException lands in
                                    // the catch below.
                                    final Constructor<?> constructor = record.mRtMessageClass.getConstructor(String[].class);
                                    // The token array is wrapped in Object[] so newInstance passes
                                    // it as the single String[] argument instead of spreading it
                                    // as varargs. Parse errors thrown by the constructor arrive
                                    // wrapped in InvocationTargetException.
                                    result[i] = (AbsIncomingRtMessage) constructor.newInstance(new Object[]{params});
                                } catch (Exception e) {
                                    // Any reflective or parse failure only logs; the slot stays
                                    // null and decoding continues with the next line.
                                    LOGGER.w("Invalid RT message detected: " + messages[i]);
                                }

                                // Stops at the first matching table row so later rows are never
                                // consulted for this line.
                                break;
                            }
                        }
                    } else
                        LOGGER.w("Empty RT message detected: " + messages[i]);
                }
            } else {
                LOGGER.w("Empty RT message detected: " + transportRtMessages);
            }

            return result;
        }
    }

    /**
     * Shared base of incoming and outgoing messages, holding the wire-value constants and static
     * text conversions used by both sides.
     */
    public static abstract class AbsRtMessage {

        /**
         * Role values exchanged as the words moderator, speaker and listener; ROLE_TYPE_UNKNOWN is
         * what roleTypeFromString yields for any other text.
         */
        public static final int ROLE_TYPE_UNKNOWN = 0x00;
        public static final int ROLE_TYPE_MODERATOR = 0x01;
        public static final int ROLE_TYPE_SPEAKER = 0x02;
        public static final int ROLE_TYPE_LISTENER = 0x03;

        /**
         * Media values are single-bit flags that mediaTypeFromString ORs together, so one int can
         * hold several; for example audio plus video presenter is 0x01 | 0x10 = 0x11.
         */
        public static final int MEDIA_TYPE_AUDIO = 0x01;
        public static final int MEDIA_TYPE_SCREEN_SHARING_PARTICIPANT = 0x02;
        public static final int MEDIA_TYPE_SCREEN_SHARING_PRESENTER = 0x04;
        public static final int MEDIA_TYPE_VIDEO_PARTICIPANT = 0x08;
        public static final int MEDIA_TYPE_VIDEO_PRESENTER = 0x10;
        public static final int MEDIA_TYPE_CONTROLLING = 0x20;

        /**
         * Mute states written as Strict, Relaxed and False; MUTE_TYPE_UNKNOWN is the parse result
         * for empty or unrecognized text.
         */
        public static final int MUTE_TYPE_UNKNOWN = 0x00;
        public static final int MUTE_TYPE_STRICT = 0x01;
        public static final int MUTE_TYPE_RELAXED = 0x02;
        public static final int MUTE_TYPE_FALSE = 0x03;

        /**
         * Values for the second token of NOTIFY-DROP, where user maps to 1, bridge to 2 and
         * anything else to 0.
         */
        public static final int DISCONNECT_TYPE_UNKNOWN = 0x00;
        public static final int DISCONNECT_TYPE_USER = 0x01;
        public static final int DISCONNECT_TYPE_BRIDGE = 0x02;

        /**
         * Client kinds produced by clientTypeFromString; no message class in this file stores one.
         */
        public static final int CLIENT_TYPE_UNKNOWN = 0x00;
        public static final int CLIENT_TYPE_FOREIGN = 0x01;
        public static final int CLIENT_TYPE_PRIVATE = 0x02;
        public static final int CLIENT_TYPE_PRIVATE_ASD = 0x03;

        /**
         * Used when composing MUTE, MUTE-SELF and MUTE-GROUP lines, so the casing here is what
         * goes on the wire.
         */
        public static String muteTypeToString(int args) {
            switch (args) {
                case MUTE_TYPE_STRICT: {
                    return "Strict";
                }
                case MUTE_TYPE_RELAXED: {
                    return "Relaxed";
                }
                case MUTE_TYPE_FALSE: {
                    return "False";
                }
                default: {
                    // Any value other than the three known constants, MUTE_TYPE_UNKNOWN included,
                    // reaches this branch; if Assert.ASSERT() returns, "Unknown" is produced.
                    Assert.ASSERT();
                }
            }
            return "Unknown";
        }

        /**
         * Case-insensitive exact match; null, empty or any other word gives MUTE_TYPE_UNKNOWN, so
         * the result is always one of the four constants.
         */
        public static int muteTypeFromString(String str) {
            int result = MUTE_TYPE_UNKNOWN;
            if (!TextUtils.isEmpty(str)) {
                if (str.equalsIgnoreCase("strict")) {
                    result = MUTE_TYPE_STRICT;
                } else if (str.equalsIgnoreCase("relaxed")) {
                    result = MUTE_TYPE_RELAXED;
                } else if (str.equalsIgnoreCase("false")) {
                    result = MUTE_TYPE_FALSE;
                }
            }
            return result;
        }

        /**
         * Substring test, case-sensitive, over a free-form list, so separators do not matter. A
         * null argument throws NullPointerException from contains, unlike the other parsers, which
         * accept null. Text with none of the words yields 0.
         */
        public static int mediaTypeFromString(String str) {
            int result = 0;
            if (str.contains("audio"))
                result |= MEDIA_TYPE_AUDIO;
            // The presenter form is tested first because "video:p" also contains "video". This
            // makes the two video flags exclusive: "video:p" gives 0x10 only, never 0x18.
            if (str.contains("video:p"))
                result |= MEDIA_TYPE_VIDEO_PRESENTER;
            else if (str.contains("video"))
                result |= MEDIA_TYPE_VIDEO_PARTICIPANT;
            // Same presenter-before-participant ordering as for video, so "screensharing:p" gives
            // 0x04 only.
            if (str.contains("screensharing:p"))
                result |= MEDIA_TYPE_SCREEN_SHARING_PRESENTER;
            else if (str.contains("screensharing"))
                result |= MEDIA_TYPE_SCREEN_SHARING_PARTICIPANT;
            if (str.contains("controlling"))
                result |= MEDIA_TYPE_CONTROLLING;
            return result;
        }

        /**
         * Case-insensitive exact match; null, empty or unknown text gives ROLE_TYPE_UNKNOWN.
         */
        public static int roleTypeFromString(String str) {
            int result = ROLE_TYPE_UNKNOWN;
            if (!TextUtils.isEmpty(str)) {
                if (str.equalsIgnoreCase("moderator")) {
                    result = ROLE_TYPE_MODERATOR;
                } else if (str.equalsIgnoreCase("speaker")) {
                    result = ROLE_TYPE_SPEAKER;
                } else if (str.equalsIgnoreCase("listener")) {
                    result = ROLE_TYPE_LISTENER;
                }
            }
            return result;
        }

        /**
         * Used for HOLD-GROUP and MUTE-GROUP lines; ROLE_TYPE_UNKNOWN and other values skip the
         * switch, and if Assert.ASSERT() returns the text is "Unknown".
         */
        public static String roleTypeToString(int args) {
            switch (args) {
                case ROLE_TYPE_MODERATOR:
                    return "Moderator";
                case ROLE_TYPE_SPEAKER:
                    return "Speaker";
                case ROLE_TYPE_LISTENER:
                    return "Listener";
            }
            Assert.ASSERT();
            return "Unknown";
        }

        /**
         * The literal is the receiver, so a null argument simply falls through to
         * CLIENT_TYPE_UNKNOWN. "private-asd" needs an exact match and is not caught by the
         * "private" test.
         */
        public static int clientTypeFromString(String str) {
            if ("private".equalsIgnoreCase(str)) {
                return CLIENT_TYPE_PRIVATE;
            }
            if ("private-asd".equalsIgnoreCase(str)) {
                return CLIENT_TYPE_PRIVATE_ASD;
            }
            if ("foreign".equalsIgnoreCase(str)) {
                return CLIENT_TYPE_FOREIGN;
            }
            return CLIENT_TYPE_UNKNOWN;
        }
    }

    /**
     * Marker base for every class named in the command table; decode casts the reflectively built
     * object to this type.
     */
    public static abstract class AbsIncomingRtMessage extends AbsRtMessage {
    }

    /**
     * Base for commands sent to the server; each subclass renders itself with
     * toTransportRTMessage.
     */
    public static abstract class AbsOutgoingRtMessage extends AbsRtMessage {

        /**
         * Shared across all outgoing subclasses. It is read and incremented once per construction,
         * so the first outgoing message gets 0, the next 1, and so on for the life of the process.
         */
        private static long sCounter = 0;
        /**
         * Fixed at construction, so a message keeps its number however many times it is rendered;
         * every outgoing format writes it directly after the command word.
         */
        public final long mRequestId = sCounter++;

        /**
         * Returns a single line without a trailing newline.
         */
        public abstract String toTransportRTMessage();
    }

    /**
     * Reply to an outgoing command. Token 1 is the request number, token 2 a numeric code (see the
     * RESPONSE_CODE constants) and the optional token 3 a text message.
     */
    public static class ResponseRtMessage extends AbsIncomingRtMessage {

        public static final int RESPONSE_CODE_OK = 0;
        public static final int RESPONSE_CODE_PERMISSION_DENIED = 1;
        public static final int RESPONSE_CODE_CONNECTION_ERROR = 2;
        public static final int RESPONSE_CODE_SERVER_ERROR = 3;
        public static final int RESPONSE_CODE_INVALID_ARGUMENTS = 4;
        public static final int RESPONSE_CODE_EXCEPTION = 5;

        public final long mRequestId;
        public final int mResponseCode;
        public final String mResponseMessage;

        public ResponseRtMessage(String[] params) throws Exception {
            // Needs command, request number and code. A non-numeric number or code throws
            // NumberFormatException, which decode catches, leaving the slot null.
            if ((params != null) && (params.length >= 3)) {

                mRequestId = Long.parseLong(params[1]);
                mResponseCode = Integer.parseInt(params[2]);

                // Only token 3 is kept; with the message quoted, multi-word text arrives as one
                // token. A missing message becomes an empty string rather than null.
                mResponseMessage = (params.length > 3) ? params[3] : "";

            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Carries the remote version text and its leading numeric component.
     */
    public static class NotifyVersionRtMessage extends AbsIncomingRtMessage {

        public final String mVersion;
        public final int mMajorVersion;

        public NotifyVersionRtMessage(String[] params) throws Exception {

            if ((params != null) && (params.length >= 2)) {

                mVersion = params[1];

                if (!TextUtils.isEmpty(mVersion)) {
                    int majorVersion = 0;
                    // Only text before the first dot counts. "3.2.1" gives 3, while "7" has no dot
                    // and gives 0 rather than 7.
                    final int pos = mVersion.indexOf(".");
                    if (pos != -1) {
                        try {
                            // A non-numeric prefix such as "beta.1" throws here; the exception is
                            // swallowed and the major version stays 0 instead of failing the whole
                            // message.
                            majorVersion = Integer.valueOf(mVersion.substring(0, pos));
                        } catch (Exception e) {
                        }
                    }
                    mMajorVersion = majorVersion;
                } else
                    mMajorVersion = 0;

            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Conference-wide state whose parsing is done entirely by ConferenceData.
     */
    public static class NotifyConferenceRtMessage extends AbsIncomingRtMessage {

        public final ConferenceData mConferenceData = new ConferenceData();

        /**
         * The field is created at declaration, so initialize runs on an existing object; anything
         * it throws aborts construction and decode leaves the slot null.
         */
        public NotifyConferenceRtMessage(String[] params) throws Exception {
            mConferenceData.initialize(params);
        }
    }

    /**
     * Reports a participant session leaving, with who ended it and a reason text.
     */
    public static class NotifyDropRtMessage extends AbsIncomingRtMessage {

        public final long mSessionId;
        public final int mDisconnectType;
        public final String mDisconnectReason;

        public NotifyDropRtMessage(String[] params) throws Exception {

            if ((params != null) && (params.length >= 4)) {

                mSessionId = Long.parseLong(params[1]);
                // Case-insensitive; "User" gives DISCONNECT_TYPE_USER, "bridge" gives
                // DISCONNECT_TYPE_BRIDGE and any other word gives DISCONNECT_TYPE_UNKNOWN without
                // failing.
                mDisconnectType = params[2].equalsIgnoreCase("user") ? DISCONNECT_TYPE_USER : (params[2].equalsIgnoreCase("bridge") ? DISCONNECT_TYPE_BRIDGE : DISCONNECT_TYPE_UNKNOWN);
                mDisconnectReason = params[3];

            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * New participant; the whole token array, command included, is handed to AttendeeData.
     */
    public static class NotifyJoinRtMessage extends AbsIncomingRtMessage {

        public final AttendeeData mAttendeeData;

        public NotifyJoinRtMessage(String[] params) throws Exception {
            mAttendeeData = new AttendeeData(params);
        }
    }

    /**
     * Receive and transmit gain for one session. All three numeric tokens must parse or the
     * message is rejected.
     */
    public static class NotifySetGainRtMessage extends AbsIncomingRtMessage {

        public final long mSessionId;
        public final int mGainRx;
        public final int mGainTx;

        public NotifySetGainRtMessage(String[] params) throws Exception {

            if ((params != null) && (params.length >= 4)) {

                mSessionId = Long.parseLong(params[1]);
                mGainRx = Integer.parseInt(params[2]);
                mGainTx = Integer.parseInt(params[3]);

            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Token 1 is the on/off flag, token 2 an identifier kept as text.
     */
    public static class NotifyQaModeRtMessage extends AbsIncomingRtMessage {

        public final boolean mIsQaActive;
        public final String mCommandId;

        public NotifyQaModeRtMessage(String[] params) throws Exception {

            if ((params != null) && (params.length >= 3)) {

                // Only "true" in any case counts as active; "yes", "1" or a typo all read as false
                // instead of failing.
                mIsQaActive = params[1].equalsIgnoreCase("true");
                mCommandId = params[2];

            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Parsing of the status is left wholly to QaStatusData.
     */
    public static class NotifyQaStatusRtMessage extends AbsIncomingRtMessage {

        public final QaStatusData mQaStatusData;

        public NotifyQaStatusRtMessage(String[] params) throws Exception {
            mQaStatusData = new QaStatusData(params);
        }
    }

    /**
     * Mute state for one session as set by the user, the moderator and the QA function, plus the
     * resulting effective state.
     */
    public static class NotifyMuteRtMessage extends AbsIncomingRtMessage {

        public final int mMuteTypeSelf;
        public final int mMuteTypeModerator;
        public final int mMuteTypeQa;
        public final boolean mMuteActual;
        public final long mSessionId;

        public NotifyMuteRtMessage(String[] params) throws Exception {

            // Token layout is self, moderator, QA, actual, session id. The three mute words are
            // parsed leniently to MUTE_TYPE_UNKNOWN, while a bad session id throws.
            if ((params != null) && (params.length >= 6)) {

                mMuteTypeSelf = muteTypeFromString(params[1]);
                mMuteTypeModerator = muteTypeFromString(params[2]);
                mMuteTypeQa = muteTypeFromString(params[3]);

                mMuteActual = params[4].equalsIgnoreCase("true");
                mSessionId = Long.parseLong(params[5]);

            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Hold flags in the order self, moderator, actual, then the session id in token 4; flags
     * accept only "true" in any case as true.
     */
    public static class NotifyHoldRtMessage extends AbsIncomingRtMessage {

        public final boolean mHoldSelf;
        public final boolean mHoldModerator;
        public final boolean mHoldActual;
        public final long mSessionId;

        public NotifyHoldRtMessage(String[] params) throws Exception {

            if ((params != null) && (params.length >= 5)) {

                mHoldSelf = params[1].equalsIgnoreCase("true");
                mHoldModerator = params[2].equalsIgnoreCase("true");
                mHoldActual = params[3].equalsIgnoreCase("true");

                mSessionId = Long.parseLong(params[4]);

            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Same layout as the QA-mode notification: flag in token 1, identifier in token 2.
     */
    public static class NotifyLockRtMessage extends AbsIncomingRtMessage {

        public final boolean mIsLockActive;
        public final String mCommandId;

        public NotifyLockRtMessage(String[] params) throws Exception {

            if ((params != null) && (params.length >= 3)) {

                mIsLockActive = params[1].equalsIgnoreCase("true");
                mCommandId = params[2];

            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * The name is token 2. Because the tokenizer removes quotes, a quoted multi-word name arrives
     * intact, but an unquoted one keeps only its first word.
     */
    public static class NotifySetCustomNameRtMessage extends AbsIncomingRtMessage {

        public final long mSessionId;
        public final String mCustomName;

        public NotifySetCustomNameRtMessage(String[] params) throws Exception {

            if ((params != null) && (params.length >= 3)) {

                mSessionId = Long.parseLong(params[1]);
                mCustomName = params[2];

            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Links a session to a numeric audio key; both tokens must be valid longs.
     */
    public static class NotifyAssociateRtMessage extends AbsIncomingRtMessage {

        public final long mSessionId;
        public final long mAudioKey;

        public NotifyAssociateRtMessage(String[] params) throws Exception {

            if ((params != null) && (params.length >= 3)) {

                mSessionId = Long.parseLong(params[1]);
                mAudioKey = Long.parseLong(params[2]);

            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Token array passed whole to GroupData.
     */
    public static class NotifyGroupRtMessage extends AbsIncomingRtMessage {

        public final GroupData mGroupData;

        public NotifyGroupRtMessage(String[] params) throws Exception {
            mGroupData = new GroupData(params);
        }
    }

    /**
     * An unrecognized role word does not fail the message; it yields ROLE_TYPE_UNKNOWN.
     */
    public static class NotifySetRoleRtMessage extends AbsIncomingRtMessage {

        public final long mSessionId;
        public final int mRoleType;

        public NotifySetRoleRtMessage(String[] params) throws Exception {

            if ((params != null) && (params.length >= 3)) {

                mSessionId = Long.parseLong(params[1]);
                mRoleType = roleTypeFromString(params[2]);

            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Token 2 is converted to a media flag set; text containing no known words gives 0 rather than
     * an error.
     */
    public static class NotifySetMediaRtMessage extends AbsIncomingRtMessage {

        public final long mSessionId;
        public final int mMediaType;

        public NotifySetMediaRtMessage(String[] params) throws Exception {

            if ((params != null) && (params.length >= 3)) {

                mSessionId = Long.parseLong(params[1]);
                mMediaType = mediaTypeFromString(params[2]);

            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Same flag-then-identifier layout as the lock and QA-mode notifications.
     */
    public static class NotifyRecordingRtMessage extends AbsIncomingRtMessage {

        public final boolean mIsRecordingActive;
        public final String mCommandId;

        public NotifyRecordingRtMessage(String[] params) throws Exception {

            if ((params != null) && (params.length >= 3)) {

                mIsRecordingActive = params[1].equalsIgnoreCase("true");
                mCommandId = params[2];

            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Removes one session, e.g. request 5 for session 42 gives "DROP 5 42".
     */
    public static class DropRtMessage extends AbsOutgoingRtMessage {

        private final long mSessionId;

        public DropRtMessage(long sessionId) {
            mSessionId = sessionId;
        }

        @Override
        public String toTransportRTMessage() {
            return "DROP " + mRequestId + " " + mSessionId;
        }
    }

    /**
     * Ends the whole conference; carries only the request number.
     */
    public static class ConferenceDropRtMessage extends AbsOutgoingRtMessage {

        @Override
        public String toTransportRTMessage() {
            return "CONF-DROP " + mRequestId;
        }
    }

    /**
     * Sent as "HOLD <id> True|False <session>", with the flag before the session id.
     */
    public static class HoldRtMessage extends AbsOutgoingRtMessage {

        private final long mSessionId;
        private final boolean mOnHold;

        public HoldRtMessage(long sessionId, boolean onHold) {
            mSessionId = sessionId;
            mOnHold = onHold;
        }

        @Override
        public String toTransportRTMessage() {
            return "HOLD " + mRequestId + " " + ((mOnHold) ? "True" : "False") + " " + mSessionId;
        }
    }

    /**
     * Mute text comes from muteTypeToString, so a MUTE_TYPE_UNKNOWN value reaches its default
     * branch.
     */
    public static class MuteRtMessage extends AbsOutgoingRtMessage {

        private final long mSessionId;
        private final int mMuteType;

        public MuteRtMessage(long sessionId, int muteType) {
            mSessionId = sessionId;
            mMuteType = muteType;
        }

        @Override
        public String toTransportRTMessage() {
            return "MUTE " + mRequestId + " " + muteTypeToString(mMuteType) + " " + mSessionId;
        }
    }

    /**
     * The two-argument constructor sends no suffix; passing noPrompt true adds one word.
     */
    public static class MuteSelfRtMessage extends AbsOutgoingRtMessage {

        private final long mSessionId;
        private final int mMuteType;
        private final boolean mNoPrompt;

        public MuteSelfRtMessage(long sessionId, int muteType) {
            this(sessionId, muteType, false);
        }

        public MuteSelfRtMessage(long sessionId, int muteType, boolean noPrompt) {
            mSessionId = sessionId;
            mMuteType = muteType;
            mNoPrompt = noPrompt;
        }

        @Override
        public String toTransportRTMessage() {
            // For example request 3, relaxed, session 9 and noPrompt true gives "MUTE-SELF 3
            // Relaxed 9 novoice".
            return "MUTE-SELF " + mRequestId + " " + muteTypeToString(mMuteType) + " " + mSessionId
                    + ((mNoPrompt) ? " novoice" : "");
        }
    }

    /**
     * The lock request goes out under the SECURE command word, while its state comes back as
     * NOTIFY-LOCK.
     */
    public static class LockRtMessage extends AbsOutgoingRtMessage {

        private final boolean mLocked;

        public LockRtMessage(boolean locked) {
            mLocked = locked;
        }

        @Override
        public String toTransportRTMessage() {
            return "SECURE " + mRequestId + " " + ((mLocked) ? "True" : "False");
        }
    }

    /**
     * Applies hold to every participant of one role, e.g. "HOLD-GROUP 2 True Listener".
     */
    public static class HoldGroupRtMessage extends AbsOutgoingRtMessage {

        private final boolean mOnHold;
        private final int mRoleType;

        public HoldGroupRtMessage(boolean onHold, int roleType) {
            mOnHold = onHold;
            mRoleType = roleType;
        }

        @Override
        public String toTransportRTMessage() {
            return "HOLD-GROUP " + mRequestId + " " + ((mOnHold) ? "True" : "False") + " " + roleTypeToString(mRoleType);
        }
    }

    /**
     * Mute type then role, each through the base-class converters, e.g. "MUTE-GROUP 8 Strict
     * Speaker".
     */
    public static class MuteGroupRtMessage extends AbsOutgoingRtMessage {

        private final int mMuteType;
        private final int mRoleType;

        public MuteGroupRtMessage(int muteType, int roleType) {
            mMuteType = muteType;
            mRoleType = roleType;
        }

        @Override
        public String toTransportRTMessage() {
            return "MUTE-GROUP " + mRequestId + " " + muteTypeToString(mMuteType) + " " + roleTypeToString(mRoleType);
        }
    }

    /**
     * Starts or stops recording; the resulting state arrives as NOTIFY-RECORDING.
     */
    public static class RecordingRtMessage extends AbsOutgoingRtMessage {

        private final boolean mIsRecordActive;

        public RecordingRtMessage(boolean recordActive) {
            mIsRecordActive = recordActive;
        }

        @Override
        public String toTransportRTMessage() {
            return "RECORDING " + mRequestId + " " + ((mIsRecordActive) ? "True" : "False");
        }
    }

    /**
     * Turns QA mode on or off; confirmation arrives as NOTIFY-QA_MODE.
     */
    public static class QaModeRtMessage extends AbsOutgoingRtMessage {

        private final boolean mIsActive;

        public QaModeRtMessage(boolean active) {
            mIsActive = active;
        }

        @Override
        public String toTransportRTMessage() {
            return "QA-MODE " + mRequestId + " " + ((mIsActive) ? "True" : "False");
        }
    }

    /**
     * Command word and request number only.
     */
    public static class QaClearQueueRtMessage extends AbsOutgoingRtMessage {

        @Override
        public String toTransportRTMessage() {
            return "QA-CLEAR-QUEUE " + mRequestId;
        }
    }

    /**
     * A single True/False flag with no session id.
     */
    public static class QaMuteRtMessage extends AbsOutgoingRtMessage {

        private final boolean mIsMuted;

        public QaMuteRtMessage(boolean isMuted) {
            mIsMuted = isMuted;
        }

        @Override
        public String toTransportRTMessage() {
            return "QA-MUTE " + mRequestId + " " + ((mIsMuted) ? "True" : "False");
        }
    }

    /**
     * Unlike HOLD, the session id comes before the flag here: "QA-REQUEST 4 17 True".
     */
    public static class QaRequestRtMessage extends AbsOutgoingRtMessage {

        private final long mSessionId;
        private final boolean mIsActive;

        public QaRequestRtMessage(long sessionId, boolean isActive) {
            mSessionId = sessionId;
            mIsActive = isActive;
        }

        @Override
        public String toTransportRTMessage() {
            return "QA-REQUEST " + mRequestId + " " + mSessionId + " " + ((mIsActive) ? "True" : "False");
        }
    }

    /**
     * Same session-then-flag order as QA-REQUEST.
     */
    public static class QaTalkRtMessage extends AbsOutgoingRtMessage {

        private final long mSessionId;
        private final boolean mIsAllowed;

        public QaTalkRtMessage(long sessionId, boolean isAllowed) {
            mSessionId = sessionId;
            mIsAllowed = isAllowed;
        }

        @Override
        public String toTransportRTMessage() {
            return "QA-TALK " + mRequestId + " " + mSessionId + " " + ((mIsAllowed) ? "True" : "False");
        }
    }

    /**
     * Command word and request number only.
     */
    public static class QaTalkNextRtMessage extends AbsOutgoingRtMessage {

        @Override
        public String toTransportRTMessage() {
            return "QA-TALK-NEXT " + mRequestId;
        }
    }

    /**
     * The name is wrapped in double quotes so a name with spaces stays one token, matching how
     * decodeMessage reads quoted text.
     */
    public static class SetCustomNameRtMessage extends AbsOutgoingRtMessage {

        private final long mSessionId;
        private final String mCustomName;

        public SetCustomNameRtMessage(long sessionId, String customName) {
            mSessionId = sessionId;
            mCustomName = customName;
        }

        @Override
        public String toTransportRTMessage() {
            // For example request 6, session 11, name Ann Lee gives `SET-CUSTOMNAME 6 11 "Ann
            // Lee"`.
            return "SET-CUSTOMNAME " + mRequestId + " " + mSessionId + " " + "\"" + mCustomName + "\"";
        }
    }

    /**
     * The broadcast commands use underscores after RP, unlike the hyphenated names elsewhere; each
     * carries the request number first.
     */
    public static class BroadcastOpenRtMessage extends AbsOutgoingRtMessage {

        @Override
        public String toTransportRTMessage() {
            return "RP_OPEN " + mRequestId;
        }
    }

    /**
     * The URL is appended without quotes, so it goes out exactly as given.
     */
    public static class BroadcastSelectAudioRtMessage extends AbsOutgoingRtMessage {

        private final String mUrl;

        public BroadcastSelectAudioRtMessage(String url) {
            mUrl = url;
        }

        @Override
        public String toTransportRTMessage() {
            return "RP_SELECT_AUDIO " + mRequestId + " " + mUrl;
        }
    }

    /**
     * Same layout as the audio selection, only the command word differs.
     */
    public static class BroadcastSelectFreeSeeRtMessage extends AbsOutgoingRtMessage {

        private final String mUrl;

        public BroadcastSelectFreeSeeRtMessage(String url) {
            mUrl = url;
        }

        @Override
        public String toTransportRTMessage() {
            return "RP_SELECT_FREESEE " + mRequestId + " " + mUrl;
        }
    }

    /**
     * Command word and request number only.
     */
    public static class BroadcastPlayRtMessage extends AbsOutgoingRtMessage {

        @Override
        public String toTransportRTMessage() {
            return "RP_PLAY " + mRequestId;
        }
    }

    /**
     * Command word and request number only.
     */
    public static class BroadcastPauseRtMessage extends AbsOutgoingRtMessage {

        @Override
        public String toTransportRTMessage() {
            return "RP_PAUSE " + mRequestId;
        }
    }

    /**
     * Seek target written as a plain integer, e.g. "RP_SEEK 9 120" for 120 seconds.
     */
    public static class BroadcastSeekRtMessage extends AbsOutgoingRtMessage {

        private final int mSeconds;

        public BroadcastSeekRtMessage(int seconds) {
            mSeconds = seconds;
        }

        @Override
        public String toTransportRTMessage() {
            return "RP_SEEK " + mRequestId + " " + mSeconds;
        }
    }

    /**
     * Command word and request number only.
     */
    public static class BroadcastStopRtMessage extends AbsOutgoingRtMessage {

        @Override
        public String toTransportRTMessage() {
            return "RP_STOP " + mRequestId;
        }
    }

    /**
     * Command word and request number only.
     */
    public static class BroadcastResetRtMessage extends AbsOutgoingRtMessage {

        @Override
        public String toTransportRTMessage() {
            return "RP_RESET " + mRequestId;
        }
    }
}
