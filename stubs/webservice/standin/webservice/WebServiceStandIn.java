// A stand-in for the conference service's web API, for local runs and tests.
package standin.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves, on 127.0.0.1:
 * <ul>
 * <li>GET /config.xml: the app configuration, whose ws points back at http://localhost:port/api;</li>
 * <li>the API under /api: POST subscriptions, GET subscriptions/get_access_token (by email and password,
 * or by dial-in number, access code and PIN), GET and PUT subscriptions/ID,
 * PUT subscriptions/ID/update_attributes, GET subscriptions/ID/conferences,
 * POST phonenumbers/backup;</li>
 * <li>GET /recordings/ID/N[.mp3]: a short WAV tone made on the fly for a stored recording.</li>
 * </ul>
 * Replies are HTTP 200 with a JSON object whose retcode is 0 on success, 1 not found, 3 invalid
 * credentials, 5 duplicate, 6 invalid params, 9 (with a fresh rand) rand out of range or used before,
 * 11 forbidden (bad client id or signature). Signed calls carry client_app_id, rand and sig =
 * MD5 hex of (all values but the last, sorted and joined, + the last): S0 over (client_app_id, rand,
 * SECRET_KEY), S1 over (id, access_token, client_app_id, rand, SECRET_KEY).
 */
public class WebServiceStandIn {

    public static final String CLIENT_ID = "fcci-local-client";
    public static final String SECRET_KEY = "5e0c7a91d3b84f26a1c9e07b3d5f8264";
    public static final int DEFAULT_PORT = 8089;
    public static final String CONFIG_PATH = "/config.xml";
    public static final String API_PATH = "/api";
    public static final String RECORDINGS_PATH = "/recordings";

    private static final long RAND_MIN = 0x1fffffff;
    private static final long RAND_MAX = 0x1fffffffL + 0x3fffffffL - 1;
    private static final String[] ATTRIBUTE_KEYS = {"entry_and_exit_tone", "announce_caller_count", "display_al",
            "ask_job_code", "wait_for_host", "continue_without_host", "conference_recording"};
    private static final String[] ATTRIBUTE_DEFAULTS = {"off", "off", "host", "off", "off", "on", "off"};

    private record Recording(long start, long duration, String url, boolean deleted) {
    }

    private static class Account {
        String mId, mAccessToken, mEmail, mPassword, mFirstName, mLastName, mOs, mBrowserLanguage;
        String mHostAccessCode, mAccessCode, mPin;
        // country code, country name, international format, dial-in number
        final List<String[]> mTollNumbers = new ArrayList<>();
        final Map<String, String> mAttributes = new LinkedHashMap<>();
        final List<Recording> mRecordings = new ArrayList<>();
        // the last phonenumbers/backup request that found this account, and the number given back
        final Map<String, String> mBinding = new LinkedHashMap<>();
        // phonenumber + "/" + access code -> bound number in country format
        final Map<String, String> mBoundNumbers = new HashMap<>();
    }

    // The bridge (the engine stand-in) and this web API stand in for one conference service, so the
    // bridge reads the accounts of the stand-ins started in this JVM.
    private static final Set<WebServiceStandIn> sRunning = ConcurrentHashMap.newKeySet();

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Set<Long> mUsedRands = new HashSet<>();
    private final Set<String> mUsedCodes = new HashSet<>();
    private int mAccountCount = 0;
    private int mBoundCount = 0;
    private String mAppVersion = "1.0";
    private boolean mForceUpdate = false;

    private WebServiceStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public static WebServiceStandIn start(int port) {
        try {
            final WebServiceStandIn standIn = new WebServiceStandIn(port);
            standIn.mServer.start();
            sRunning.add(standIn);
            return standIn;
        } catch (IOException e) {
            throw new RuntimeException("Cannot bind 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        sRunning.remove(this);
        mServer.stop(0);
    }

    /** Whether the code is the host access code of an account that a stand-in started in this JVM holds. */
    public static boolean isHostAccessCode(String code) {
        for (WebServiceStandIn standIn : sRunning) {
            synchronized (standIn) {
                for (Account a : standIn.mAccounts.values()) {
                    if (a.mHostAccessCode.equals(code)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void main(String[] args) {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final WebServiceStandIn standIn = start(port);
        System.out.println("Web service stand-in on http://localhost:" + standIn.getPort() + CONFIG_PATH);
    }

    // ================================================
    // Test hooks
    // ================================================

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The version the config XML names for android_dialer; newer than the app's makes it out of date. */
    public synchronized void setAppVersion(String version, boolean force) {
        mAppVersion = version;
        mForceUpdate = force;
    }

    public void setAppVersion(String version) {
        setAppVersion(version, false);
    }

    /** Creates an account as POST subscriptions does; returns its id, or null if the email is taken. */
    public synchronized String addAccount(String email, String password, String firstName, String lastName) {
        return findByEmail(email) != null ? null : createAccount(email, password, firstName, lastName, null, null).mId;
    }

    /** Gives the account with that id or email a new host access code, as the service may; returns it. */
    public synchronized String renewHostAccessCode(String account) {
        final Account a = find(account);
        a.mHostAccessCode = newAccessCode();
        return a.mHostAccessCode;
    }

    /**
     * Adds a recording to the account with that id or email. Times are in seconds (start is UTC epoch
     * seconds). A null url gives one served by this stand-in. A deleted recording is listed as removed.
     * Returns the url.
     */
    public synchronized String addRecording(String account, long startDateUtcSeconds, long durationSeconds, String url,
                                            boolean deleted) {
        final Account a = find(account);
        if (url == null) {
            url = "http://localhost:" + getPort() + RECORDINGS_PATH + "/" + a.mId + "/" + a.mRecordings.size();
        }
        a.mRecordings.add(new Recording(startDateUtcSeconds, durationSeconds, url, deleted));
        return url;
    }

    /**
     * A copy of the stored state of the account with that id or email, or null: id, access_token, email,
     * password, first_name, last_name, os, browser_language, host_access_code,
     * access_code, the audio attributes under their API names, recordings (a count), and after a
     * bind the request's phonenumber, access_code (as bind_access_code), pin, audio_key, mcc, mnc and
     * the in_country_format given back.
     */
    public synchronized Map<String, String> getAccountState(String account) {
        final Account a = find(account);
        if (a == null) {
            return null;
        }
        final Map<String, String> state = new LinkedHashMap<>();
        state.put("id", a.mId);
        state.put("access_token", a.mAccessToken);
        state.put("email", a.mEmail);
        state.put("password", a.mPassword);
        state.put("first_name", a.mFirstName);
        state.put("last_name", a.mLastName);
        state.put("os", a.mOs);
        state.put("browser_language", a.mBrowserLanguage);
        state.put("host_access_code", a.mHostAccessCode);
        state.put("access_code", a.mAccessCode);
        state.putAll(a.mAttributes);
        state.put("recordings", String.valueOf(a.mRecordings.size()));
        state.putAll(a.mBinding);
        return state;
    }

    // ================================================
    // HTTP
    // ================================================

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String method = exchange.getRequestMethod();
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = exchange.getRequestBody().readAllBytes();
            final Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));

            if (path.equals(CONFIG_PATH) && method.equals("GET")) {
                send(exchange, 200, "text/xml; charset=utf-8", configXml().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith(RECORDINGS_PATH + "/") && method.equals("GET")) {
                final byte[] wav = recordingWav(path.substring(RECORDINGS_PATH.length() + 1));
                send(exchange, wav != null ? 200 : 404, "audio/wav", wav != null ? wav : new byte[0]);
            } else if (path.startsWith(API_PATH + "/")) {
                final String json = api(method, path.substring(API_PATH.length() + 1), params);
                if (json != null) {
                    send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length > 0 ? data.length : -1);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static Map<String, String> parseForm(String text) {
        final Map<String, String> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                final int eq = pair.indexOf('=');
                final String key = eq < 0 ? pair : pair.substring(0, eq);
                final String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private synchronized String configXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<config>\n"
                + "  <executables>\n"
                + "    <package platform=\"android_dialer\" version=\"" + xml(mAppVersion) + "\" force=\"" + mForceUpdate + "\"/>\n"
                + "  </executables>\n"
                + "  <voip>\n"
                + "    <gateway>localhost</gateway>\n"
                + "    <baseURL>localhost</baseURL>\n"
                + "  </voip>\n"
                + "  <supportmodules>\n"
                + "    <ws>http://localhost:" + getPort() + API_PATH + "</ws>\n"
                + "  </supportmodules>\n"
                + "</config>\n";
    }

    // ================================================
    // API
    // ================================================

    private synchronized String api(String method, String path, Map<String, String> p) {
        final String[] seg = path.split("/");
        if (seg[0].equals("subscriptions")) {
            if (seg.length == 1 && method.equals("POST")) {
                return create(p);
            }
            if (seg.length == 2 && seg[1].equals("get_access_token") && method.equals("GET")) {
                return p.containsKey("dialin_number") ? findByPhone(p) : login(p);
            }
            if (seg.length == 2 && method.equals("GET")) {
                final String error = checkS1(seg[1], p);
                return error != null ? error : accountJson(mAccounts.get(seg[1]));
            }
            if (seg.length == 2 && method.equals("PUT")) {
                final String error = checkS1(seg[1], p);
                return error != null ? error : save(mAccounts.get(seg[1]), p);
            }
            if (seg.length == 3 && seg[2].equals("update_attributes") && method.equals("PUT")) {
                final String error = checkS1(seg[1], p);
                return error != null ? error : saveAttributes(mAccounts.get(seg[1]), p);
            }
            if (seg.length == 3 && seg[2].equals("conferences") && method.equals("GET")) {
                final String error = checkS1(seg[1], p);
                return error != null ? error : recordings(mAccounts.get(seg[1]), p);
            }
        } else if (path.equals("phonenumbers/backup") && method.equals("POST")) {
            return bind(p);
        }
        return null;
    }

    private String create(Map<String, String> p) {
        final String error = checkS0(p);
        if (error != null) {
            return error;
        }
        final String email = p.get("email");
        final String password = p.get("password");
        if (isEmpty(email) || isEmpty(password)) {
            return retcode(6);
        }
        if (findByEmail(email) != null) {
            return retcode(5);
        }
        return accountJson(createAccount(email, password, p.get("first_name"), p.get("last_name"),
                p.get("os"), p.get("browser_language")));
    }

    private String login(Map<String, String> p) {
        final Account a = findByEmail(p.get("email"));
        if (a == null) {
            return retcode(1);
        }
        if (!a.mPassword.equals(p.get("password"))) {
            return retcode(3);
        }
        return accountJson(a);
    }

    /** The account that has that toll number, that code (host or participant) and that PIN. */
    private String findByPhone(Map<String, String> p) {
        final String number = digits(p.get("dialin_number"));
        final String code = p.get("access_code");
        for (Account a : mAccounts.values()) {
            if (tollNumber(a, number, code) != null && a.mPin != null && a.mPin.equals(p.get("subscriber_pin"))) {
                return accountJson(a);
            }
        }
        return retcode(1);
    }

    /** The toll number of a that the number's digits reach, when code is one of a's codes; else null. */
    private static String[] tollNumber(Account a, String number, String code) {
        if (!number.isEmpty() && code != null && (code.equals(a.mHostAccessCode) || code.equals(a.mAccessCode))) {
            for (String[] toll : a.mTollNumbers) {
                if (isTollNumber(number, toll)) {
                    return toll;
                }
            }
        }
        return null;
    }

    private String save(Account a, Map<String, String> p) {
        final Account holder = findByEmail(p.get("email"));
        if (holder != null && holder != a) {
            return retcode(5);
        }
        a.mFirstName = p.get("first_name");
        a.mLastName = p.get("last_name");
        a.mEmail = p.get("email");
        if (p.containsKey("subscriber_pin")) {
            a.mPin = p.get("subscriber_pin");
        }
        return accountJson(a);
    }

    private String saveAttributes(Account a, Map<String, String> p) {
        for (String key : ATTRIBUTE_KEYS) {
            if (p.containsKey(key)) {
                a.mAttributes.put(key, p.get(key));
            }
        }
        return retcode(0);
    }

    private String recordings(Account a, Map<String, String> p) {
        final long from = parseLong(p.get("start_time"), Long.MIN_VALUE);
        final long till = parseLong(p.get("end_time"), Long.MAX_VALUE);
        final int offset = (int) Math.max(0, parseLong(p.get("offset"), 0));
        final int limit = (int) Math.max(0, parseLong(p.get("limit"), Integer.MAX_VALUE));
        final boolean onlyRecorded = "true".equalsIgnoreCase(p.get("has_recordings"));

        final List<Recording> found = new ArrayList<>();
        for (Recording r : a.mRecordings) {
            if (r.start() >= from && r.start() <= till && (!onlyRecorded || !isEmpty(r.url()))) {
                found.add(r);
            }
        }
        final Comparator<Recording> byStart = Comparator.comparingLong(Recording::start);
        found.sort("ASC".equalsIgnoreCase(p.get("order")) ? byStart : byStart.reversed());

        final StringBuilder json = new StringBuilder("{\"retcode\":0,\"conferences\":[");
        for (int i = offset; i < found.size() && i - offset < limit; ++i) {
            final Recording r = found.get(i);
            json.append(i > offset ? "," : "")
                    .append("{\"start_date_utc\":").append(r.start())
                    .append(",\"audio_recording_duration\":").append(r.duration())
                    .append(",\"recording_url\":").append(q(r.url()))
                    .append(",\"deleted\":").append(r.deleted()).append("}");
        }
        return json.append("]}").toString();
    }

    /**
     * Binds a dial-in number and access code of an account to a number of its own in the same country,
     * which reaches that conference without the code; the same pair always gets the same number.
     */
    private String bind(Map<String, String> p) {
        final String phoneNumber = digits(p.get("phonenumber"));
        final String accessCode = p.get("access_code");
        for (Account a : mAccounts.values()) {
            final String[] toll = tollNumber(a, phoneNumber, accessCode);
            if (toll != null) {
                String bound = a.mBoundNumbers.get(phoneNumber + "/" + accessCode);
                if (bound == null) {
                    bound = boundNumber(toll[0], mBoundCount++);
                    a.mBoundNumbers.put(phoneNumber + "/" + accessCode, bound);
                }
                a.mBinding.clear();
                a.mBinding.put("phonenumber", p.get("phonenumber"));
                a.mBinding.put("bind_access_code", accessCode);
                for (String key : new String[] {"pin", "audio_key", "mcc", "mnc"}) {
                    if (p.containsKey(key)) {
                        a.mBinding.put(key, p.get(key));
                    }
                }
                a.mBinding.put("in_country_format", bound);
                return "{\"retcode\":0,\"in_country_format\":" + q(bound) + "}";
            }
        }
        return retcode(1);
    }

    // ================================================
    // Signing
    // ================================================

    private String checkS0(Map<String, String> p) {
        if (!CLIENT_ID.equals(p.get("client_app_id"))
                || !signed(p.get("sig"), p.get("client_app_id"), p.get("rand"), SECRET_KEY)) {
            return retcode(11);
        }
        return checkRand(p.get("rand"));
    }

    private String checkS1(String id, Map<String, String> p) {
        if (!CLIENT_ID.equals(p.get("client_app_id"))
                || !signed(p.get("sig"), id, p.get("access_token"), p.get("client_app_id"), p.get("rand"), SECRET_KEY)) {
            return retcode(11);
        }
        final String error = checkRand(p.get("rand"));
        if (error != null) {
            return error;
        }
        final Account a = mAccounts.get(id);
        if (a == null) {
            return retcode(1);
        }
        return a.mAccessToken.equals(p.get("access_token")) ? null : retcode(3);
    }

    /** A rand must lie in the range the app draws from and be new; otherwise 9 with a fresh one. */
    private String checkRand(String rand) {
        final long value = parseLong(rand, -1);
        if (value < RAND_MIN || value > RAND_MAX || !mUsedRands.add(value)) {
            long fresh;
            do {
                fresh = RAND_MIN + mRandom.nextInt(0x3fffffff);
            } while (mUsedRands.contains(fresh));
            return "{\"retcode\":9,\"rand\":\"" + fresh + "\"}";
        }
        return null;
    }

    private static boolean signed(String sig, String... values) {
        if (sig == null || Arrays.asList(values).contains(null)) {
            return false;
        }
        final List<String> sorted = new ArrayList<>(Arrays.asList(values).subList(0, values.length - 1));
        Collections.sort(sorted);
        return sig.equalsIgnoreCase(md5Hex(String.join("", sorted) + values[values.length - 1]));
    }

    public static String md5Hex(String text) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ================================================
    // Store
    // ================================================

    private Account createAccount(String email, String password, String firstName, String lastName,
                                  String os, String browserLanguage) {
        final int n = ++mAccountCount;
        final Account a = new Account();
        a.mId = String.valueOf(1000 + n);
        a.mAccessToken = md5Hex(a.mId + ":" + mRandom.nextLong() + ":" + System.nanoTime());
        a.mEmail = email;
        a.mPassword = password;
        a.mFirstName = firstName;
        a.mLastName = lastName;
        a.mOs = os;
        a.mBrowserLanguage = browserLanguage;
        a.mHostAccessCode = newAccessCode();
        a.mAccessCode = newAccessCode();
        final String us = String.format("%04d", 100 + n % 100);
        final String gb = String.format("%03d", n % 500);
        final String au = String.format("%04d", n % 10000);
        a.mTollNumbers.add(new String[] {"US", "United States", "+1 212 555 " + us, "+1212555" + us});
        a.mTollNumbers.add(new String[] {"GB", "United Kingdom", "+44 20 7946 0" + gb, "+442079460" + gb});
        a.mTollNumbers.add(new String[] {"AU", "Australia", "+61 2 5550 " + au, "+6125550" + au});
        for (int i = 0; i < ATTRIBUTE_KEYS.length; ++i) {
            a.mAttributes.put(ATTRIBUTE_KEYS[i], ATTRIBUTE_DEFAULTS[i]);
        }
        mAccounts.put(a.mId, a);
        return a;
    }

    private String newAccessCode() {
        String code;
        do {
            code = String.valueOf(1000000 + mRandom.nextInt(9000000));
        } while (!mUsedCodes.add(code));
        return code;
    }

    /** Whether the digits dial this toll number: in international form, or national (with or without a leading 0). */
    private static boolean isTollNumber(String phoneDigits, String[] toll) {
        final String international = digits(toll[3]);
        // the international format starts with the calling code: "+1 212 555 0100"
        final String national = international.substring(digits(toll[2].split(" ")[0]).length());
        return phoneDigits.equals(international) || phoneDigits.replaceFirst("^0", "").equals(national);
    }

    private static String boundNumber(String countryCode, int n) {
        switch (countryCode) {
            case "GB":
                return String.format("020 7946 0%03d", 500 + n % 500);
            case "AU":
                return String.format("(02) 7010 %04d", n % 10000);
            default:
                return String.format("(646) 555-01%02d", n % 100);
        }
    }

    private Account findByEmail(String email) {
        for (Account a : mAccounts.values()) {
            if (a.mEmail != null && a.mEmail.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private Account find(String idOrEmail) {
        final Account a = mAccounts.get(idOrEmail);
        return a != null ? a : findByEmail(idOrEmail);
    }

    private String accountJson(Account a) {
        final StringBuilder json = new StringBuilder("{\"retcode\":0,\"access_token\":").append(q(a.mAccessToken))
                .append(",\"subscription\":{\"id\":").append(q(a.mId))
                .append(",\"host_access_code\":").append(q(a.mHostAccessCode))
                .append(",\"access_code\":").append(q(a.mAccessCode))
                .append(",\"email\":").append(q(a.mEmail))
                .append(",\"first_name\":").append(q(a.mFirstName))
                .append(",\"last_name\":").append(q(a.mLastName))
                .append(",\"toll_numbers\":[");
        for (int i = 0; i < a.mTollNumbers.size(); ++i) {
            final String[] toll = a.mTollNumbers.get(i);
            json.append(i > 0 ? "," : "")
                    .append("{\"country_code\":").append(q(toll[0]))
                    .append(",\"country_name\":").append(q(toll[1]))
                    .append(",\"international_format\":").append(q(toll[2]))
                    .append(",\"dial_in_number\":").append(q(toll[3])).append("}");
        }
        json.append("],\"audio_attrs\":{");
        String comma = "";
        for (Map.Entry<String, String> e : a.mAttributes.entrySet()) {
            json.append(comma).append(q(e.getKey())).append(":").append(q(e.getValue()));
            comma = ",";
        }
        return json.append("}}}").toString();
    }

    // ================================================
    // Recording files
    // ================================================

    /** "ID/N" or "ID/N.mp3": a 440 Hz tone, 8 kHz 8-bit mono, as long as the recording (1 to 10 s). */
    private synchronized byte[] recordingWav(String path) {
        final String[] seg = path.replace(".mp3", "").split("/");
        final Account a = seg.length == 2 ? mAccounts.get(seg[0]) : null;
        final int index = seg.length == 2 ? (int) parseLong(seg[1], -1) : -1;
        if (a == null || index < 0 || index >= a.mRecordings.size()) {
            return null;
        }
        final int rate = 8000;
        final int samples = (int) Math.min(10, Math.max(1, a.mRecordings.get(index).duration())) * rate;
        final ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples);
        wav.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        // PCM, mono, rate, bytes per second, block align, bits per sample
        wav.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; ++i) {
            wav.put((byte) (128 + (int) (60 * Math.sin(2 * Math.PI * 440 * i / rate))));
        }
        return wav.array();
    }

    // ================================================
    // Helpers
    // ================================================

    private static String retcode(int code) {
        return "{\"retcode\":" + code + "}";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static long parseLong(String s, long defaultValue) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static String xml(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** A JSON string literal, or null. */
    private static String q(String s) {
        if (s == null) {
            return "null";
        }
        final StringBuilder json = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }
}
