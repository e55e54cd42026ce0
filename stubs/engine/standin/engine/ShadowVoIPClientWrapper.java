// A stand-in for the native VoIP engine and conference bridge, for Robolectric runs.
package standin.engine;

import com.telvovia.sipphone.fcccommon.voipcore.AutoGainControlStatus;
import com.telvovia.sipphone.fcccommon.voipcore.CodecInfo;
import com.telvovia.sipphone.fcccommon.voipcore.EchoControlStatus;
import com.telvovia.sipphone.fcccommon.voipcore.VoIPClientWrapper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.webservice.WebServiceStandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements every jni* method of VoIPClientWrapper. Events go back through the wrapper's own
 * VoIPClientWrapper.onVoIPEngineAction, which only posts to the wrapper's handler, so listeners
 * hear them later on the main looper, as they would from the native threads. There is one engine
 * per process: the state is static, cleared by jniDestroyEngine, and also by jniInitEngine when
 * Robolectric has made a new Application (a new test is a new process for the app).
 * The conference bridge keeps a conference for each dialled number and access code (the user part
 * of the SIP URL, number_code@gateway), with its state only (attendees, groups, lock, recording,
 * Q&A). The caller joins as moderator when the code is the host code of an account the web service
 * stand-in holds, and as a speaker (a participant) otherwise. Each RT command is answered with
 * "RESPONSE id 0" and the NOTIFY-* lines that apply it, or with "RESPONSE id 4" alone for an
 * unknown command or session id.
 */
@Implements(VoIPClientWrapper.class)
public class ShadowVoIPClientWrapper {

    /*
     * Constants
     */

    // * Actions, as VoIPClientWrapper numbers them
    private static final int ACTION_ON_VOIP_ENGINE_STARTED = 0;
    private static final int ACTION_ON_VOIP_ENGINE_STOPPED = 1;
    private static final int ACTION_ON_CALL_STARTED = 2;
    private static final int ACTION_ON_CALL_HANGED_UP = 3;
    private static final int ACTION_ON_CALL_HELD = 4;
    private static final int ACTION_ON_CALL_MUTED = 5;
    private static final int ACTION_ON_DTMF_SENT = 6;
    private static final int ACTION_ON_CALL_STATE_CHANGED = 7;
    private static final int ACTION_ON_CALL_RT_MESSAGE = 8;
    private static final int ACTION_ON_MEDIA_STATE_CHANGED = 9;

    // * The caller's own session id and audio key
    private static final long OWN_SESSION_ID = 1001;
    private static final long OWN_AUDIO_KEY = 5290011;

    private static final String RESPONSE_OK = "0";
    private static final String RESPONSE_INVALID_ARGUMENTS = "4";

    private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|\\S+");

    /**
     * A test sets this to have the engine refuse the next call: it answers that call with action 2
     * and this error (a VoIPClientWrapper.ERR_* code) alone. ERR_NONE lets calls through.
     */
    public static int sRefuseNextCallWith = VoIPClientWrapper.ERR_NONE;

    /*
     * Engine state
     */
    private static Object sProcess = null;
    private static boolean sStarted = false;
    private static int sPreferredCodec = 0;
    private static EchoControlStatus sEcStatus = null;
    private static AutoGainControlStatus sAgcStatus = null;
    private static boolean sNsStatus = false;
    private static String sCallingName = "";
    private static String sCallingNumber = "";
    private static int sMediaTypes = 0;

    /*
     * Bridge state: the conferences by what was dialled (number_code), each made by its first call
     * and ended by CONF-DROP; sConference is the one of the last call, null after CONF-DROP
     */
    private static final Map<String, Conference> sConferences = new HashMap<>();
    private static Conference sConference = null;
    private static long sLastConferenceId = 700000;

    private static final class Conference {
        final long mNumber;
        final long mId = ++sLastConferenceId;
        final long mCreationTime = now() - 600;
        boolean mLocked = false;
        boolean mRecording = false;
        boolean mQa = false;
        final Map<String, String> mGroupMute = new LinkedHashMap<>();
        final Map<String, Boolean> mGroupHold = new LinkedHashMap<>();
        final List<Attendee> mAttendees = new ArrayList<>();

        Conference(String number) {
            mNumber = number.matches("[0-9]{1,18}") ? Long.parseLong(number) : 0;
            mGroupMute.put("Speaker", "False");
            mGroupHold.put("Speaker", false);
            mGroupMute.put("Listener", "False");
            mGroupHold.put("Listener", false);
            mAttendees.add(new Attendee(1002, "audio", "foreign", 0, "Speaker", now() - 420,
                    number, "+12125550142", "'Alice Walker'"));
            mAttendees.add(new Attendee(1003, "audio", "foreign", 0, "Listener", now() - 180,
                    number, "+13105550177", "'Bob Stone'"));
        }

        Attendee find(String sessionId) {
            for (Attendee attendee : mAttendees) {
                if (String.valueOf(attendee.mSessionId).equals(sessionId)) {
                    return attendee;
                }
            }
            return null;
        }
    }

    private static final class Attendee {
        final long mSessionId;
        String mMedia;
        final String mClient;
        final long mAudioKey;
        final String mRole;
        final long mCreationTime;
        final String mCalledNumber;
        final String mCallerIdentifier;
        String mCustomName;
        String mMuteSelf = "False";
        String mMuteModerator = "False";
        String mMuteQa = "False";
        boolean mHoldSelf = false;
        boolean mHoldModerator = false;
        boolean mQaRequest = false;
        boolean mQaTalk = false;
        long mQaRequestTime = 0;

        Attendee(long sessionId, String media, String client, long audioKey, String role,
                 long creationTime, String calledNumber, String callerIdentifier, String customName) {
            mSessionId = sessionId;
            mMedia = media;
            mClient = client;
            mAudioKey = audioKey;
            mRole = role;
            mCreationTime = creationTime;
            mCalledNumber = calledNumber;
            mCallerIdentifier = callerIdentifier;
            mCustomName = customName;
        }

        boolean isMuted() {
            return isMuteType(mMuteSelf) || isMuteType(mMuteModerator) || isMuteType(mMuteQa);
        }

        boolean isModerator() {
            return mRole.equalsIgnoreCase("Moderator");
        }
    }

    /*
     * Engine
     */
    @Implementation
    protected void jniInitEngine(boolean debugging) {
        if (sProcess != RuntimeEnvironment.getApplication()) {
            reset();
            sProcess = RuntimeEnvironment.getApplication();
        }
        // Once per process: a later init (a rebind) must not restart the service's state.
        if (!sStarted) {
            sStarted = true;
            post(ACTION_ON_VOIP_ENGINE_STARTED, 0, 0, null);
        }
    }

    @Implementation
    protected void jniDestroyEngine() {
        reset();
        sProcess = RuntimeEnvironment.getApplication();
        post(ACTION_ON_VOIP_ENGINE_STOPPED, 0, 0, null);
    }

    /*
     * Call
     */
    @Implementation
    protected void jniStartCall(String sipUrl) {
        startCall(sipUrl, VoIPClientWrapper.MEDIA_TYPE_NONE);
    }

    @Implementation
    protected void jniStartCallWithMedia(String sipUrl, int mediaType) {
        startCall(sipUrl, mediaType);
    }

    @Implementation
    protected void jniEndCall() {
        leaveConference();
        post(ACTION_ON_CALL_HANGED_UP, VoIPClientWrapper.ERR_NONE, 0, null);
        post(ACTION_ON_CALL_STATE_CHANGED, VoIPClientWrapper.CALL_STATE_TERMINATED, 0, null);
    }

    @Implementation
    protected void jniHoldCall(boolean hold) {
        post(ACTION_ON_CALL_HELD, VoIPClientWrapper.ERR_NONE, 0, null);
        post(ACTION_ON_CALL_STATE_CHANGED, hold ? VoIPClientWrapper.CALL_STATE_HOLD
                : VoIPClientWrapper.CALL_STATE_ACTIVE, 0, null);
        // The bridge sees the hold of the call itself
        final Attendee own = ownAttendee();
        if (own != null) {
            own.mHoldSelf = hold;
            postRtMessage(holdLine(own));
        }
    }

    @Implementation
    protected void jniMuteCall(boolean mute) {
        post(ACTION_ON_CALL_MUTED, VoIPClientWrapper.ERR_NONE, 0, null);
    }

    @Implementation
    protected void jniSendDtmf(String dtmfCode) {
        final boolean valid = dtmfCode != null && dtmfCode.matches("[0-9*#A-Da-d]+");
        post(ACTION_ON_DTMF_SENT, valid ? VoIPClientWrapper.ERR_NONE
                : VoIPClientWrapper.ERR_INVALID_DTMF_CODE, 0, null);
    }

    /*
     * Codecs
     */
    @Implementation
    protected CodecInfo[] jniGetAvailableCodecs() {
        return new CodecInfo[]{
                new CodecInfo("opus", 1, 48000, 64000),
                new CodecInfo("G722", 1, 16000, 64000),
                new CodecInfo("PCMU", 1, 8000, 64000),
                new CodecInfo("PCMA", 1, 8000, 64000)};
    }

    @Implementation
    protected void jniSetPreferredCodec(int codecIdx) {
        sPreferredCodec = codecIdx;
    }

    @Implementation
    protected int jniGetPreferredCodec() {
        return sPreferredCodec;
    }

    @Implementation
    protected CodecInfo jniGetActiveCodec() {
        final CodecInfo[] codecs = jniGetAvailableCodecs();
        return codecs[(sPreferredCodec >= 0 && sPreferredCodec < codecs.length) ? sPreferredCodec : 0];
    }

    /*
     * Audio processing
     */
    @Implementation
    protected void jniSetEcStatus(boolean enable, int ecMode, int aecmMode, boolean cngEnable) {
        sEcStatus = new EchoControlStatus(enable, ecMode, aecmMode, cngEnable);
    }

    @Implementation
    protected EchoControlStatus jniGetEcStatus() {
        return sEcStatus;
    }

    @Implementation
    protected void jniSetAgcStatus(boolean micAgcStatus, boolean speakerAgcStatus) {
        sAgcStatus = new AutoGainControlStatus(micAgcStatus, speakerAgcStatus);
    }

    @Implementation
    protected AutoGainControlStatus jniGetAgcStatus() {
        return sAgcStatus;
    }

    @Implementation
    protected void jniSetNsStatus(boolean enable) {
        sNsStatus = enable;
    }

    @Implementation
    protected boolean jniGetNsStatus() {
        return sNsStatus;
    }

    @Implementation
    protected void jniSetCallingNumber(String number) {
        sCallingNumber = number;
    }

    @Implementation
    protected void jniSetCallingName(String name) {
        sCallingName = name;
    }

    /*
     * Multi Media
     */
    @Implementation
    protected long jniGetSessionId() {
        return OWN_SESSION_ID;
    }

    @Implementation
    protected void jniAddMedia(int mediaType) {
        sMediaTypes |= mediaType;
        post(ACTION_ON_MEDIA_STATE_CHANGED, mediaType, VoIPClientWrapper.CALL_MEDIA_STATE_ACTIVE, null);
        postOwnMedia();
    }

    @Implementation
    protected void jniRemoveMedia(int mediaType) {
        sMediaTypes &= ~mediaType;
        post(ACTION_ON_MEDIA_STATE_CHANGED, mediaType, VoIPClientWrapper.CALL_MEDIA_STATE_TERMINATED, null);
        postOwnMedia();
    }

    /*
     * Conference bridge
     */
    @Implementation
    protected void jniSendMessage(String message) {
        if (sConference == null) {
            return;
        }
        final String[] t = tokens(message);
        final String id = (t.length > 1) ? t[1] : "0";
        final List<String> lines = new ArrayList<>();
        String responseCode = RESPONSE_OK;
        boolean callDropped = false;
        Attendee attendee;

        switch (t[0].toUpperCase(Locale.US)) {
            case "DROP": // DROP id session
                if ((attendee = sConference.find(t[2])) == null) {
                    responseCode = RESPONSE_INVALID_ARGUMENTS;
                    break;
                }
                lines.add("NOTIFY-DROP " + attendee.mSessionId + " bridge moderator");
                sConference.mAttendees.remove(attendee);
                callDropped = (attendee.mSessionId == OWN_SESSION_ID);
                break;

            case "CONF-DROP": // CONF-DROP id
                for (Attendee a : sConference.mAttendees) {
                    lines.add("NOTIFY-DROP " + a.mSessionId + " bridge conference");
                }
                sConferences.values().remove(sConference);
                sConference = null;
                callDropped = true;
                break;

            case "HOLD": // HOLD id True|False session
                if ((attendee = sConference.find(t[3])) == null) {
                    responseCode = RESPONSE_INVALID_ARGUMENTS;
                    break;
                }
                attendee.mHoldModerator = isTrue(t[2]);
                lines.add(holdLine(attendee));
                break;

            case "MUTE": // MUTE id type session
                if ((attendee = sConference.find(t[3])) == null) {
                    responseCode = RESPONSE_INVALID_ARGUMENTS;
                    break;
                }
                attendee.mMuteModerator = t[2];
                lines.add(muteLine(attendee));
                break;

            case "MUTE-SELF": // MUTE-SELF id type session [novoice]
                if ((attendee = sConference.find(t[3])) == null) {
                    responseCode = RESPONSE_INVALID_ARGUMENTS;
                    break;
                }
                attendee.mMuteSelf = t[2];
                lines.add(muteLine(attendee));
                break;

            case "SECURE": // SECURE id True|False
                sConference.mLocked = isTrue(t[2]);
                lines.add("NOTIFY-LOCK " + sConference.mLocked + " " + id);
                break;

            case "HOLD-GROUP": // HOLD-GROUP id True|False role
                sConference.mGroupHold.put(t[3], isTrue(t[2]));
                lines.add(groupLine(t[3]));
                for (Attendee a : sConference.mAttendees) {
                    if (a.mRole.equalsIgnoreCase(t[3])) {
                        a.mHoldModerator = isTrue(t[2]);
                        lines.add(holdLine(a));
                    }
                }
                break;

            case "MUTE-GROUP": // MUTE-GROUP id type role
                sConference.mGroupMute.put(t[3], t[2]);
                lines.add(groupLine(t[3]));
                for (Attendee a : sConference.mAttendees) {
                    if (a.mRole.equalsIgnoreCase(t[3])) {
                        a.mMuteModerator = t[2];
                        lines.add(muteLine(a));
                    }
                }
                break;

            case "RECORDING": // RECORDING id True|False
                sConference.mRecording = isTrue(t[2]);
                lines.add("NOTIFY-RECORDING " + sConference.mRecording + " " + id);
                break;

            case "QA-MODE": // QA-MODE id True|False; Q&A mutes everyone but the moderators
                sConference.mQa = isTrue(t[2]);
                lines.add("NOTIFY-QA_MODE " + sConference.mQa + " " + id);
                for (Attendee a : sConference.mAttendees) {
                    if (!a.isModerator()) {
                        a.mQaRequest = false;
                        a.mQaTalk = false;
                        a.mMuteQa = sConference.mQa ? "Strict" : "False";
                        lines.add(muteLine(a));
                    }
                }
                break;

            case "QA-CLEAR-QUEUE": // QA-CLEAR-QUEUE id
                for (Attendee a : sConference.mAttendees) {
                    if (a.mQaRequest) {
                        a.mQaRequest = false;
                        lines.add(qaStatusLine(a));
                    }
                }
                break;

            case "QA-MUTE": // QA-MUTE id True|False: those not talking
                for (Attendee a : sConference.mAttendees) {
                    if (!a.isModerator() && !a.mQaTalk) {
                        a.mMuteQa = isTrue(t[2]) ? "Strict" : "False";
                        lines.add(muteLine(a));
                    }
                }
                break;

            case "QA-REQUEST": // QA-REQUEST id session True|False
                if ((attendee = sConference.find(t[2])) == null) {
                    responseCode = RESPONSE_INVALID_ARGUMENTS;
                    break;
                }
                attendee.mQaRequest = isTrue(t[3]);
                attendee.mQaRequestTime = attendee.mQaRequest ? now() : 0;
                lines.add(qaStatusLine(attendee));
                break;

            case "QA-TALK": // QA-TALK id session True|False
                if ((attendee = sConference.find(t[2])) == null) {
                    responseCode = RESPONSE_INVALID_ARGUMENTS;
                    break;
                }
                qaTalk(attendee, isTrue(t[3]), lines);
                break;

            case "QA-TALK-NEXT": { // QA-TALK-NEXT id: the current talkers stop, the first in the queue talks
                Attendee next = null;
                for (Attendee a : sConference.mAttendees) {
                    if (a.mQaTalk) {
                        qaTalk(a, false, lines);
                    }
                    if (a.mQaRequest && (next == null || a.mQaRequestTime < next.mQaRequestTime)) {
                        next = a;
                    }
                }
                if (next != null) {
                    qaTalk(next, true, lines);
                }
                break;
            }

            case "SET-CUSTOMNAME": // SET-CUSTOMNAME id session "name"
                if ((attendee = sConference.find(t[2])) == null) {
                    responseCode = RESPONSE_INVALID_ARGUMENTS;
                    break;
                }
                attendee.mCustomName = (t.length > 3) ? t[3] : "";
                lines.add("NOTIFY-SET_CUSTOMNAME " + attendee.mSessionId + " " + quote(attendee.mCustomName));
                break;

            default:
                // RP_* (the broadcast player) has no notification to send
                if (!t[0].startsWith("RP_")) {
                    responseCode = RESPONSE_INVALID_ARGUMENTS;
                }
                break;
        }
        // An unknown command or session id gets the error response alone
        lines.add(0, "RESPONSE " + id + " " + responseCode);
        postRtMessage(String.join("\n", lines));

        // The bridge hangs up a dropped caller
        if (callDropped) {
            endCallByBridge();
        }
    }

    /*
     * Helpers
     */
    private static void post(int action, int arg1, int arg2, String obj) {
        VoIPClientWrapper.onVoIPEngineAction(action, arg1, arg2, obj);
    }

    private static void postRtMessage(String message) {
        post(ACTION_ON_CALL_RT_MESSAGE, 0, 0, message);
    }

    private static void reset() {
        sStarted = false;
        sPreferredCodec = 0;
        sEcStatus = null;
        sAgcStatus = null;
        sNsStatus = false;
        sCallingName = "";
        sCallingNumber = "";
        sMediaTypes = 0;
        sConferences.clear();
        sConference = null;
        sLastConferenceId = 700000;
    }

    /**
     * Trying then active (no ringing, so no ringback tone), the media if asked for, then the
     * conference as the bridge sends it to a joining caller.
     */
    private static void startCall(String sipUrl, int mediaType) {
        if (sRefuseNextCallWith != VoIPClientWrapper.ERR_NONE) {
            post(ACTION_ON_CALL_STARTED, sRefuseNextCallWith, 0, null);
            sRefuseNextCallWith = VoIPClientWrapper.ERR_NONE;
            return;
        }
        sMediaTypes = mediaType;
        post(ACTION_ON_CALL_STARTED, VoIPClientWrapper.ERR_NONE, 0, null);
        post(ACTION_ON_CALL_STATE_CHANGED, VoIPClientWrapper.CALL_STATE_TRYING, 0, null);
        post(ACTION_ON_CALL_STATE_CHANGED, VoIPClientWrapper.CALL_STATE_ACTIVE, 0, null);
        if (mediaType != VoIPClientWrapper.MEDIA_TYPE_NONE) {
            post(ACTION_ON_MEDIA_STATE_CHANGED, mediaType, VoIPClientWrapper.CALL_MEDIA_STATE_ACTIVE, null);
        }

        // What was dialled, as the app writes it: sip:number_code@gateway, or sip:number@gateway
        final String calledNumber = String.valueOf(sipUrl).replaceFirst("^sip:", "").replaceFirst("@.*$", "");
        final String[] numberAndCode = calledNumber.split("_", 2);
        final String code = (numberAndCode.length > 1) ? numberAndCode[1] : "";
        sConference = sConferences.computeIfAbsent(calledNumber, dialled -> new Conference(numberAndCode[0]));
        final String ownRole = WebServiceStandIn.isHostAccessCode(code) ? "Moderator" : "Speaker";
        final String name = (sCallingName != null && !sCallingName.isEmpty()) ? "'" + sCallingName + "'" : "";
        sConference.mAttendees.add(new Attendee(OWN_SESSION_ID, ownMedia(), "private", OWN_AUDIO_KEY,
                ownRole, now(), calledNumber, sCallingNumber, name));

        final List<String> lines = new ArrayList<>();
        lines.add("NOTIFY-CONFERENCE " + sConference.mNumber + " " + sConference.mId + " "
                + sConference.mLocked + " " + sConference.mRecording + " " + sConference.mQa + " "
                + sConference.mCreationTime);
        for (String role : sConference.mGroupMute.keySet()) {
            lines.add(groupLine(role));
        }
        for (Attendee a : sConference.mAttendees) {
            lines.add(joinLine(a));
            if (a.mQaRequest || a.mQaTalk) {
                lines.add(qaStatusLine(a));
            }
        }
        postRtMessage(String.join("\n", lines));
    }

    private static void leaveConference() {
        final Attendee own = ownAttendee();
        if (own != null) {
            sConference.mAttendees.remove(own);
        }
        sMediaTypes = 0;
    }

    private static void endCallByBridge() {
        leaveConference();
        post(ACTION_ON_CALL_STATE_CHANGED, VoIPClientWrapper.CALL_STATE_TERMINATED, 0, null);
    }

    private static Attendee ownAttendee() {
        return (sConference != null) ? sConference.find(String.valueOf(OWN_SESSION_ID)) : null;
    }

    private static void postOwnMedia() {
        final Attendee own = ownAttendee();
        if (own != null) {
            own.mMedia = ownMedia();
            postRtMessage("NOTIFY-SET_MEDIA " + own.mSessionId + " " + own.mMedia);
        }
    }

    /**
     * The app's own session always holds the control channel.
     */
    private static String ownMedia() {
        return ((sMediaTypes & VoIPClientWrapper.MEDIA_TYPE_AUDIO) != 0 ? "audio," : "")
                + ((sMediaTypes & VoIPClientWrapper.MEDIA_TYPE_SCREEN_SHARING) != 0 ? "screensharing," : "")
                + "controlling";
    }

    private static void qaTalk(Attendee attendee, boolean talk, List<String> lines) {
        attendee.mQaTalk = talk;
        attendee.mQaRequest = false;
        attendee.mQaRequestTime = 0;
        attendee.mMuteQa = (!talk && sConference.mQa && !attendee.isModerator()) ? "Strict" : "False";
        lines.add(qaStatusLine(attendee));
        lines.add(muteLine(attendee));
    }

    // NOTIFY-JOIN: session media client audiokey role mute(self moderator qa actual)
    // hold(self moderator actual) video created called caller customname gainrx gaintx
    private static String joinLine(Attendee a) {
        return "NOTIFY-JOIN " + a.mSessionId + " " + a.mMedia + " " + a.mClient + " " + a.mAudioKey
                + " " + a.mRole + " " + a.mMuteSelf + " " + a.mMuteModerator + " " + a.mMuteQa
                + " " + a.isMuted() + " " + a.mHoldSelf + " " + a.mHoldModerator
                + " " + (a.mHoldSelf || a.mHoldModerator) + " false " + a.mCreationTime
                + " " + quote(a.mCalledNumber) + " " + quote(a.mCallerIdentifier)
                + " " + quote(a.mCustomName) + " 0 0";
    }

    private static String muteLine(Attendee a) {
        return "NOTIFY-MUTE " + a.mMuteSelf + " " + a.mMuteModerator + " " + a.mMuteQa + " "
                + a.isMuted() + " " + a.mSessionId;
    }

    private static String holdLine(Attendee a) {
        return "NOTIFY-HOLD " + a.mHoldSelf + " " + a.mHoldModerator + " "
                + (a.mHoldSelf || a.mHoldModerator) + " " + a.mSessionId;
    }

    private static String qaStatusLine(Attendee a) {
        return "NOTIFY-QA_STATUS " + a.mSessionId + " " + a.mQaRequest + " " + a.mQaTalk + " "
                + a.mQaRequestTime;
    }

    private static String groupLine(String role) {
        return "NOTIFY-GROUP " + role + " mute " + sConference.mGroupMute.get(role) + " hold "
                + sConference.mGroupHold.get(role);
    }

    /**
     * Splits as the app's RtMessages does: on whitespace, a "quoted" run being one token.
     */
    private static String[] tokens(String message) {
        final List<String> tokens = new ArrayList<>();
        final Matcher matcher = TOKEN.matcher(message != null ? message : "");
        while (matcher.find()) {
            tokens.add(matcher.group().replace("\"", ""));
        }
        if (tokens.isEmpty()) {
            tokens.add("");
        }
        return tokens.toArray(new String[0]);
    }

    private static String quote(String value) {
        return "\"" + (value != null ? value : "") + "\"";
    }

    private static boolean isTrue(String value) {
        return "true".equalsIgnoreCase(value);
    }

    private static boolean isMuteType(String muteType) {
        return "strict".equalsIgnoreCase(muteType) || "relaxed".equalsIgnoreCase(muteType);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
