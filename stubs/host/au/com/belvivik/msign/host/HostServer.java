package au.com.belvivik.msign.host;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.json.simple.JSONObject;

import au.com.belvivik.msign.App;
import au.com.belvivik.msign.security.AppConfig;

/**
 * Stands in for the app's server (host side, test source path only): a small HTTP server on
 * 127.0.0.1 that does the server's side of each call the app makes, with the app's own protocol
 * (network.SecureHttpClient: form-encoded requests and replies; app.crypto2.SecureKeyStore: keys,
 * MAC'd instructions, codes and signatures). It computes every answer from what the app sends and
 * what it issued before; the codes a letter or SMS would bring are printed.
 *
 * <pre>
 * HostServer server = HostServer.start();     // 127.0.0.1, a free port (start(port) for a fixed one)
 * server.pointApp(context);                   // the app's server setting -> server.url()
 * ... registration runs: requestPK, submitRegistrationRequest (prints the registration code) ...
 * Map&lt;String,String&gt; push = server.activationPush();          // deliver to FCMFirebaseMessagingService
 * Map&lt;String,String&gt; push = server.transactionPush(182, "Pay $10 to Bob", null);
 * server.answers();                           // what submitCredentials recorded
 * server.stop();
 * </pre>
 */
public final class HostServer {

    /** One submitted answer: the action the app sent and whether its code or signature checked out. */
    public static final class Answer {
        public final String serial, transaction, action;
        public final int level;
        public final boolean verified;

        Answer(String serial, int level, String transaction, String action, boolean verified) {
            this.serial = serial;
            this.level = level;
            this.transaction = transaction;
            this.action = action;
            this.verified = verified;
        }

        @Override
        public String toString() {
            return action + (verified ? " (verified)" : " (NOT verified)") + " level " + level + " token " + serial + ": " + transaction;
        }
    }

    /** A token the server issued: from registration (98/196) or from a letter (484). */
    static final class Token {
        String regcode, serial, pushIdentifier, deviceType;
        byte[] transportKey, pinDigest, tokenKey, mik, privateKeyKey;
        KeyPair signingKey;
        final byte[] counter = new byte[8];
        boolean active;
        String letter, activationCode;
    }

    static final class Transaction {
        String serial, text, otp, ticket, input;
        int level;
        byte[] key, iv;
    }

    public static PrintStream log = System.out;

    private final HttpServer http;
    private final KeyPair soft = HostCrypto.rsa(2048), hard = HostCrypto.rsa(2048), serverSig = HostCrypto.rsa(2048),
            serverEnc = HostCrypto.rsa(2048);
    private final Map<String, Token> tokensBySerial = Collections.synchronizedMap(new LinkedHashMap<String, Token>());
    private final Map<String, Transaction> transactionsByTicket = Collections.synchronizedMap(new HashMap<String, Transaction>());
    private final Map<String, Transaction> fetchedBySerial = Collections.synchronizedMap(new HashMap<String, Transaction>());
    private final List<Answer> answers = Collections.synchronizedList(new ArrayList<Answer>());
    private Token lastRegistered;
    private String latestVersion = "23.1.84.46407", minimumVersion = "23.1.84.46407";
    private int versionError = 0;
    private int fetchError = 0;
    private String registrationMode = "98";
    private boolean asymmetric = false;
    private String expectedInput;
    private int serialCounter = 1000;
    private java.util.function.Consumer<Map<String, String>> pushService;

    private HostServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        log.println("[server] listening on " + url());
    }

    /** Starts the server on 127.0.0.1 at a free port. */
    public static HostServer start() throws IOException {
        return new HostServer(0);
    }

    /** Starts the server on 127.0.0.1 at the given port (the one a setting names). */
    public static HostServer start(int port) throws IOException {
        return new HostServer(port);
    }

    /**
     * Starts the server where the app's setting (config.json FRONTIER_URL, read by App.onCreate
     * into AppConfig.serverUrl) points when that is a free port on this machine; otherwise at a
     * free port, and points the app's setting there (pointApp).
     */
    public static HostServer startForApp(Context context) throws IOException {
        try {
            java.net.URL u = new java.net.URL(AppConfig.serverUrl);
            if (u.getPort() > 0 && InetAddress.getByName(u.getHost()).isLoopbackAddress()) {
                return new HostServer(u.getPort());
            }
        } catch (IOException notThere) {
            // no usable setting, or its port is taken
        }
        HostServer server = start();
        server.pointApp(context);
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    /**
     * Points the app's server setting at this server, as the registration server configuration
     * menu does (AppConfig.serverUrl and the stored frontier_url), and frontier_base_url, the
     * address MSign reads.
     */
    public void pointApp(Context context) {
        AppConfig.serverUrl = url();
        App.setFrontierUrl(context, url());
        context.getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE).edit()
                .putString("frontier_base_url", url()).commit();
    }

    /** The push service (FCM) this server sends its pushes through; unset, pushes are only made (activationPush...). */
    public void pushTo(java.util.function.Consumer<Map<String, String>> service) {
        pushService = service;
    }

    /** What validateVersion reports: the newest version and the minimum one (forced update above 23.1.84.46407). */
    public void setVersions(String latest, String minimum) {
        latestVersion = latest;
        minimumVersion = minimum;
    }

    /** validateVersion answers with this server code instead (0: versions again). */
    public void setVersionError(int responseCode) {
        versionError = responseCode;
    }

    /** The next fetchmessage answers with this server code instead (808: not ready, ask again later), then with the message again. */
    public void setFetchError(int responseCode) {
        fetchError = responseCode;
    }

    /** REGISTRATION_MODE in the mobile config the server sends ("98" unless set). */
    public void setRegistrationMode(String mode) {
        registrationMode = mode;
    }

    /** Issue tokens with a signing key pair (activation push 98, transactions 382/386) instead of 196. */
    public void setAsymmetric(boolean on) {
        asymmetric = on;
    }

    /** The input the person is asked to type for the next transactions on the input screen (186, 386): the server knows it, the app signs it before the action. */
    public void setExpectedInput(String input) {
        expectedInput = input;
    }

    /** The server's public key (SubjectPublicKeyInfo, Base64) named as the app names it: SOFT, HARD, SERVER_SIG, SERVER_ENC. */
    public String publicKey(String name) {
        KeyPair k = name.equals("SOFT") ? soft : name.equals("HARD") ? hard : name.equals("SERVER_SIG") ? serverSig
                : name.equals("SERVER_ENC") ? serverEnc : null;
        return k == null ? null : HostCrypto.b64(k.getPublic().getEncoded());
    }

    public List<Answer> answers() {
        synchronized (answers) {
            return new ArrayList<Answer>(answers);
        }
    }

    /** The registration code the server gave the app last (the app shows it on step 10). */
    public String lastRegistrationCode() {
        return lastRegistered == null ? null : lastRegistered.regcode;
    }

    /** Serial numbers of the tokens that completed activation (submitConfCode). */
    public List<String> activeSerials() {
        List<String> out = new ArrayList<String>();
        synchronized (tokensBySerial) {
            for (Token t : tokensBySerial.values()) if (t.active) out.add(t.serial);
        }
        return out;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> in = new LinkedHashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), in);
        parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), in);
        Map<String, String> out = new LinkedHashMap<String, String>();
        try {
            String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            if (p.endsWith("/rse/validateVersion")) validateVersion(in, out);
            else if (p.endsWith("/rse/fetchConfig")) fetchConfig(in, out);
            else if (p.endsWith("/rse/requestPK")) requestPK(in, out);
            else if (p.endsWith("/rse/submitRegistrationRequest")) submitRegistrationRequest(in, out);
            else if (p.endsWith("/rse/fetchpks")) fetchpks(in, out);
            else if (p.endsWith("/rse/submitConfCode")) submitConfCode(in, out);
            else if (p.endsWith("/fee/fetchmessage")) fetchMessage(in, out);
            else if (p.endsWith("/fcc/submitCredentials")) submitCredentials(in, out);
            else out.put("responseCode", "800");
        } catch (Exception e) {
            e.printStackTrace(log);
            out.clear();
            out.put("responseCode", "800");
            out.put("responseMessage", String.valueOf(e));
        }
        log.println("[server] " + ex.getRequestMethod() + " " + path + " " + in.keySet() + " -> " + out.keySet()
                + " responseCode=" + out.get("responseCode"));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : out.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded");
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) into.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    // ------------------------------------------------------------------ the calls

    private void validateVersion(Map<String, String> in, Map<String, String> out) {
        if (versionError != 0) {
            out.put("responseCode", String.valueOf(versionError));
            return;
        }
        out.put("responseCode", "0");
        out.put("serverVersion", latestVersion);
        out.put("minimumVersionRequired", minimumVersion);
    }

    /** The configs as the app reads them: Base64URL of {"SIGNED_DATA":{..},"..._SIGNATURE":..}, signed with the server's own key. */
    private void fetchConfig(Map<String, String> in, Map<String, String> out) throws Exception {
        String type = in.get("configType");
        out.put("responseCode", "0");
        if (type == null || type.equals("MOBILE")) {
            TreeMap<String, Object> d = new TreeMap<String, Object>();
            d.put("CONFIG_VERSION", "1");
            d.put("APP_MODE", "mSign|mSignQR|mSignIA|mCodeOTP|mCodeCR");
            d.put("SDK_CONFIG_LOCATION", "SDK_CONFIG_LOCATION_URL");
            d.put("SIGN_IN_METHOD", "PIN_AND_FINGERPRINT");
            d.put("OTP_SPEC", "EVENT_BASED");
            d.put("SIGNATURE_SPEC", "EVENT_BASED");
            d.put("CERT_PIN_PUBKEY_ONE", "");
            d.put("CERT_PIN_PUBKEY_TWO", "");
            d.put("FORCE_VERSION_CHECK", Boolean.FALSE);
            d.put("FRONTIER_RETRY", 1L);
            d.put("FRONTIER_BASE_URL", url());
            d.put("PROFILE_NAME_LOCATION", "USER_CHOSEN_PROFILE_NAME");
            d.put("REGISTRATION_MODE", registrationMode);
            out.put("mobile_config", b64url(signedConfig(d, "CONFIG_SIGNATURE")));
        }
        if (type == null || !type.equals("MOBILE")) {
            TreeMap<String, Object> d = new TreeMap<String, Object>();
            d.put("EXTERNAL_CONFIG_FORMAT_VERSION", 2L);
            d.put("ISSUER", "0000002");
            d.put("PPV", 0L);
            d.put("PIN_LENGTH", 128L);
            d.put("PIN_ATTEMPTS", 5L);
            d.put("PIN_CHARACTERS", "0123456789");
            d.put("OTP_LENGTH", 8L);
            d.put("SIG_LENGTH", 8L);
            d.put("CONF_CODE_LENGTH", 8L);
            d.put("UNLOCK_CODE_LENGTH", 8L);
            d.put("TRANSACTION_DATA_ENCRYPTED", Boolean.FALSE);
            d.put("SERVER_PUBLIC_KEY_OVERRIDABLE", Boolean.FALSE);
            d.put("HARD_PUBLIC_KEY_OVERRIDABLE", Boolean.TRUE);
            d.put("SOFT_PUBLIC_KEY_OVERRIDABLE", Boolean.TRUE);
            d.put("SERVER_ENC_PUBLIC_KEY_OVERRIDABLE", Boolean.TRUE);
            d.put("SERVER_PUBLIC_KEY", HostCrypto.b64(serverSig.getPublic().getEncoded()));
            d.put("HARD_PUBLIC_KEY_SPEC", HostCrypto.b64(hard.getPublic().getEncoded()));
            d.put("SOFT_PUBLIC_KEY_SPEC", HostCrypto.b64(soft.getPublic().getEncoded()));
            d.put("SERVER_ENC_PUBLIC_KEY_SPEC", HostCrypto.b64(serverEnc.getPublic().getEncoded()));
            out.put("sdk_config", b64url(signedConfig(d, "EXTERNAL_CONFIG_SIGNATURE")));
        }
    }

    private String signedConfig(TreeMap<String, Object> signedData, String signatureName) throws Exception {
        String canon = JSONObject.toJSONString(signedData);
        return "{\"SIGNED_DATA\":" + canon + ",\"" + signatureName + "\":\"" + HostCrypto.sign(serverSig.getPrivate(), canon) + "\"}";
    }

    private static String b64url(String s) {
        return java.util.Base64.getUrlEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The server's SOFT and HARD public keys (SubjectPublicKeyInfo, Base64). */
    private void requestPK(Map<String, String> in, Map<String, String> out) {
        out.put("responseCode", "0");
        out.put("soft_pk", HostCrypto.b64(soft.getPublic().getEncoded()));
        out.put("hard_pk", HostCrypto.b64(hard.getPublic().getEncoded()));
    }

    /**
     * pushCredentials: the push registration JSON in an envelope under SOFT; wrappedPIN: the PIN
     * digest under HARD (OAEP). Makes the token (serial, key, MAC key) and answers with the
     * registration code; the activation push carries the token, wrapped with the transport key.
     */
    private void submitRegistrationRequest(Map<String, String> in, Map<String, String> out) throws Exception {
        String pushCredentials = in.get("pushCredentials"), wrappedPIN = in.get("wrappedPIN");
        if (pushCredentials == null || wrappedPIN == null) {
            out.put("responseCode", "901");
            return;
        }
        String json = new String(HostCrypto.openEnvelope(soft, "OAEPWithSHA-1AndMGF1Padding", HostCrypto.unb64(pushCredentials)),
                StandardCharsets.UTF_8);
        org.json.simple.JSONObject creds = (org.json.simple.JSONObject) ((org.json.simple.JSONObject)
                new org.json.simple.parser.JSONParser().parse(json)).get("pushCredentials");
        byte[] pinDigest = HostCrypto.rsaDecrypt(hard.getPrivate(), "OAEPWithSHA-1AndMGF1Padding", HostCrypto.unb64(wrappedPIN));
        byte[] tk = org.bouncycastle.util.encoders.Hex.decode((String) creds.get("transportKey"));
        if (tk.length != 32 || pinDigest.length != 16) {
            out.put("responseCode", "902");
            return;
        }
        Token t = newToken();
        t.transportKey = tk;
        t.pinDigest = pinDigest;
        t.pushIdentifier = (String) creds.get("pushIdentifier");
        t.deviceType = (String) creds.get("deviceType");
        t.regcode = digits(8);
        if (asymmetric) {
            t.signingKey = HostCrypto.rsa(2048);
            t.privateKeyKey = HostCrypto.random(32);
        }
        lastRegistered = t;
        log.println("[server] registration code " + t.regcode + " for token " + t.serial + " (push id " + t.pushIdentifier
                + "); activation push " + (pushService != null ? "sent" : "ready"));
        if (pushService != null) pushService.accept(activationPush(t.regcode));
        out.put("responseCode", "0");
        out.put("regcode", t.regcode);
    }

    private Token newToken() {
        Token t = new Token();
        synchronized (this) {
            t.serial = "HST" + (++serialCounter) + digits(4);
        }
        t.tokenKey = HostCrypto.random(32);
        t.mik = HostCrypto.random(32);
        tokensBySerial.put(t.serial, t);
        return t;
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append((char) ('0' + HostCrypto.RANDOM.nextInt(10)));
        return sb.toString();
    }

    /**
     * The push that activates the last registered token (or the one with the given registration
     * code): instruction 196 (98 with a signing key), its data wrapped with the transport key the
     * app sent and MAC'd with the token's MAC key. The data map FCMFirebaseMessagingService
     * receives (salt, m, o, c).
     */
    public Map<String, String> activationPush() throws Exception {
        return activationPush(lastRegistrationCode());
    }

    public Map<String, String> activationPush(String regcode) throws Exception {
        Token t = byRegcode(regcode);
        if (t == null || t.transportKey == null) throw new IllegalStateException("no registration " + regcode);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERPrintableString(t.serial));
        v.add(new DEROctetString(HostCrypto.ecb(true, t.transportKey, t.tokenKey)));
        v.add(new DEROctetString(HostCrypto.ecb(true, t.transportKey, t.mik)));
        int level = 196;
        if (t.signingKey != null) {
            level = 98;
            byte[] iv = HostCrypto.random(16);
            byte[] enc = HostCrypto.aesCbc(true, t.privateKeyKey, iv, t.signingKey.getPrivate().getEncoded());
            byte[] ivAndEnc = new byte[16 + enc.length];
            System.arraycopy(iv, 0, ivAndEnc, 0, 16);
            System.arraycopy(enc, 0, ivAndEnc, 16, enc.length);
            v.add(new DEROctetString(ivAndEnc));
        }
        String d = HostCrypto.b64(new DERSequence(v).getEncoded());
        return push(HostCrypto.mac(t.mik, instruction(level, d)), t.serial, instruction(level, d));
    }

    private Token byRegcode(String regcode) {
        synchronized (tokensBySerial) {
            for (Token t : tokensBySerial.values()) if (regcode != null && regcode.equals(t.regcode)) return t;
        }
        return null;
    }

    /** The instruction as SecureKeyStore MACs it: {"i":L,"d":quote(d) with "\/" back to "/"}. */
    static String instruction(int level, String d) {
        return "{\"i\":" + level + ",\"d\":" + quote(d).replaceAll("(?<=[^\\\\])\\\\/", "/") + "}";
    }

    /** org.json JSONObject.quote as Android writes it. */
    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': case '\\': case '/': sb.append('\\').append(c); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c <= 0x1F) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static Map<String, String> push(String m, String o, String c) {
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("salt", HostCrypto.hex(HostCrypto.random(8)));
        data.put("m", m);
        data.put("o", o);
        data.put("c", c);
        return data;
    }

    /** The app sends the confirmation code activation gave it: the first digits of the codes for counters 0 and 1. */
    private void submitConfCode(Map<String, String> in, Map<String, String> out) {
        String serial = in.get("serialNumber"), code = in.get("confcode"), regcode = in.get("regcode");
        Token t = serial == null ? null : tokensBySerial.get(serial);
        if (t == null && regcode != null) t = byRegcode(regcode);
        if (t == null) {
            out.put("responseCode", "901");
            return;
        }
        byte[] counter = new byte[8];
        String expected = HostCrypto.digits(t.tokenKey, counter, 8);
        counter[7] = 1;
        expected += HostCrypto.digits(t.tokenKey, counter, 8);
        if (code == null || code.length() < 6 || !expected.startsWith(code)) {
            log.println("[server] confirmation code " + code + " for token " + t.serial + " refused");
            out.put("responseCode", "906");
            return;
        }
        t.active = true;
        Arrays.fill(t.counter, (byte) 0);
        t.counter[7] = 2;
        log.println("[server] token " + t.serial + " active (registration mode " + in.get("registrationMode") + ")");
        out.put("responseCode", "0");
    }

    // ------------------------------------------------------------------ transactions

    /**
     * A pending transaction for the last activated token (or serial): the push (instruction 100
     * with the message key and the ticket) whose message /fee/fetchmessage then gives the app,
     * MAC'd with the token's MAC key. Levels the app signs: 82/86/182/186/188 (shared key),
     * 382/386 (the token's signing key, setAsymmetric), 582/586. location: {"Lat","Long","Z"[,"N"]}
     * for the push dialog's map, or null.
     */
    public Map<String, String> transactionPush(int level, String text, Map<String, String> location) throws Exception {
        return transactionPush(null, level, text, location);
    }

    public Map<String, String> transactionPush(String serial, int level, String text, Map<String, String> location) throws Exception {
        Token t = serial != null ? tokensBySerial.get(serial) : lastActive();
        if (t == null || !t.active) throw new IllegalStateException("no active token " + serial);
        Transaction x = new Transaction();
        x.serial = t.serial;
        x.level = level;
        x.text = text;
        x.input = expectedInput;
        x.key = HostCrypto.random(32);
        byte[] ticket = HostCrypto.random(48);
        x.ticket = HostCrypto.b64(ticket);
        x.iv = Arrays.copyOf(ticket, 16);
        if (level == 382 || level == 386) {
            if (t.signingKey == null) throw new IllegalStateException("token " + t.serial + " has no signing key");
            x.otp = HostCrypto.b64(HostCrypto.ecb(true, t.transportKey, HostCrypto.aesEcb(true, t.pinDigest, t.privateKeyKey)));
        } else if (level == 582 || level == 586) {
            x.otp = String.valueOf(System.currentTimeMillis() + 300000L);
        } else {
            x.otp = "";
        }
        transactionsByTicket.put(x.ticket, x);
        String m = "";
        if (location != null) {
            JSONObject l = new JSONObject();
            l.putAll(location);
            m = "{\"l\":" + l.toJSONString() + "}";
        }
        log.println("[server] transaction " + level + " for token " + t.serial + ": " + text);
        return push(m, x.ticket, instruction(100, HostCrypto.b64(x.key)));
    }

    private Token lastActive() {
        Token last = null;
        synchronized (tokensBySerial) {
            for (Token t : tokensBySerial.values()) if (t.active) last = t;
        }
        return last;
    }

    /** ticket -> payload: the MAC'd message, AES/CBC under the key and IV the push carried. */
    private void fetchMessage(Map<String, String> in, Map<String, String> out) throws Exception {
        if (fetchError != 0) {
            out.put("responseCode", String.valueOf(fetchError));
            fetchError = 0;
            return;
        }
        Transaction x = in.get("ticket") == null ? null : transactionsByTicket.get(in.get("ticket"));
        if (x == null) {
            out.put("responseCode", "804");
            return;
        }
        Token t = tokensBySerial.get(x.serial);
        String c = instruction(x.level, x.text);
        String message = "{\"m\":\"" + HostCrypto.mac(t.mik, c) + "\",\"o\":" + quote(x.otp) + ",\"c\":" + c + "}";
        fetchedBySerial.put(x.serial, x);
        out.put("responseCode", "0");
        out.put("payload", HostCrypto.b64(HostCrypto.aesCbc(true, x.key, x.iv, message.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * credentialID: Base64 of SHA-256(transaction)[0..8]; result: the shared-key code over the
     * token's counter, the transaction and the action, or the RSA signature over transaction +
     * action; action: Accepted or Declined. On the input screen the app signs the typed input
     * before the action: for 186/386 the input the server expects, for 188 the one the app sends
     * with the code (Base64 of "code|input"). Records the answer and whether it checked out.
     */
    private void submitCredentials(Map<String, String> in, Map<String, String> out) {
        String serial = in.get("tokenSerial"), action = in.get("action"), result = in.get("result"), id = in.get("credentialID");
        Token t = serial == null ? null : tokensBySerial.get(serial);
        Transaction x = serial == null ? null : fetchedBySerial.get(serial);
        if (t == null || x == null || action == null) {
            out.put("responseCode", "901");
            return;
        }
        String signed = action;
        if (x.level == 188 && result != null) {
            String codeAndInput = new String(HostCrypto.unb64(result), StandardCharsets.UTF_8);
            int bar = codeAndInput.lastIndexOf('|');
            result = bar < 0 ? codeAndInput : codeAndInput.substring(0, bar);
            signed = bar < 0 ? action : codeAndInput.substring(bar + 1) + action;
        } else if ((x.level == 186 || x.level == 386) && x.input != null) {
            signed = x.input + action;
        }
        boolean ok = id != null && strip(id).equals(strip(HostCrypto.b64(Arrays.copyOf(HostCrypto.sha256(HostCrypto.utf8(x.text)), 8))));
        ok = ok && result != null && (x.level == 382 || x.level == 386
                ? t.signingKey != null && HostCrypto.verify(t.signingKey.getPublic(), concat(HostCrypto.utf8(x.text), HostCrypto.utf8(signed)), result)
                : sharedCodeMatches(t, x.text, signed, result));
        answers.add(new Answer(serial, x.level, x.text, action, ok));
        log.println("[server] answer " + answers.get(answers.size() - 1));
        if (ok) fetchedBySerial.remove(serial);
        out.put("responseCode", ok ? "0" : "900");
    }

    private static String strip(String s) {
        return s.replace("=", "").trim();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * The event-based shared-key code (key usage 0): digits of the key over SHA-256(counter ||
     * transaction || data); the app's counter may have moved on (one-time codes), so a window of
     * counters is tried and the server's counter follows the match.
     */
    private static boolean sharedCodeMatches(Token t, String text, String data, String code) {
        byte[] c = t.counter.clone();
        for (int i = 0; i < 100; i++) {
            // signed with the action, or (authenticateWithPin) over the transaction alone
            for (String d : new String[]{data, null}) {
                byte[] h = HostCrypto.sha256(c, HostCrypto.utf8(text), HostCrypto.utf8(d));
                if (HostCrypto.digits(t.tokenKey, h, code.length()).equals(code)) {
                    HostCrypto.increment(c);
                    System.arraycopy(c, 0, t.counter, 0, 8);
                    return true;
                }
            }
            HostCrypto.increment(c);
        }
        return false;
    }

    // ------------------------------------------------------------------ letters (mode 484)

    /**
     * Mode 484: makes a token and the letter that brings it, as a bank would post it: the
     * instruction 484 (signed with this server's SERVER_SIG key; the app's default key is the
     * maker's, so a stock app refuses it) and the activation code, printed. The app then asks
     * /rse/fetchpks with the letter's digest for the protected key.
     */
    public String letter() throws Exception {
        Token t = newToken();
        t.activationCode = digits(8);
        t.privateKeyKey = HostCrypto.random(32);
        byte[] iv = HostCrypto.random(16);
        byte[] codeKey = HostCrypto.sha256(iv, HostCrypto.utf8(t.activationCode));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DEROctetString(iv));
        v.add(new DEROctetString(HostCrypto.cbcRaw(true, codeKey, iv, HostCrypto.random(32))));
        v.add(new DEROctetString(HostCrypto.cbcRaw(true, codeKey, iv, t.privateKeyKey)));
        v.add(new DEROctetString(HostCrypto.cbcRaw(true, codeKey, iv, t.mik)));
        v.add(new ASN1GeneralizedTime(new Date(System.currentTimeMillis() + 7L * 86400000L)));
        String d = HostCrypto.b64(new DERSequence(v).getEncoded());
        String c = instruction(484, d);
        t.letter = "{\"m\":\"" + HostCrypto.sign(serverSig.getPrivate(), c) + "\",\"o\":\"" + t.serial + "\",\"c\":" + c + "}";
        t.regcode = digits(8);
        log.println("[server] letter for token " + t.serial + ": activation code " + t.activationCode + ", instruction " + t.letter);
        return t.letter;
    }

    /** The activation code printed with the last letter. */
    public String lastActivationCode() {
        Token last = null;
        synchronized (tokensBySerial) {
            for (Token t : tokensBySerial.values()) if (t.activationCode != null) last = t;
        }
        return last == null ? null : last.activationCode;
    }

    /**
     * requestcode: Base64 SHA-256 of the letter as the app stored it (SecureKeyStore.getFigaroContent).
     * Answers with the protected key (SEQUENCE{serial, key under the letter's key, key usage}) as
     * pks (and soft_pk, the field Registration reads it from), the confirmation URL, the
     * registration code and the server time.
     */
    private void fetchpks(Map<String, String> in, Map<String, String> out) throws Exception {
        String requestcode = in.get("requestcode");
        Token t = null;
        synchronized (tokensBySerial) {
            for (Token k : tokensBySerial.values()) {
                if (k.letter != null && requestcode != null
                        && strip(requestcode).equals(strip(HostCrypto.b64(HostCrypto.sha256(HostCrypto.utf8(k.letter)))))) t = k;
            }
        }
        if (t == null) {
            out.put("responseCode", "739");
            return;
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERPrintableString(t.serial));
        v.add(new DEROctetString(HostCrypto.ecb(true, t.privateKeyKey, t.tokenKey)));
        v.add(new DERBitString(new byte[]{0}));
        String pks = HostCrypto.b64(new DERSequence(v).getEncoded());
        t.pushIdentifier = in.get("targetDevice");
        out.put("responseCode", "0");
        out.put("pks", pks);
        out.put("soft_pk", pks);
        out.put("url", url() + "/rse/submitConfCode");
        out.put("regcode", t.regcode);
        out.put("serverTime", String.valueOf(System.currentTimeMillis()));
    }

}
