/*
 * Stands in for the app's portal backend (the https://idportal.example, api.example and
 * identity.example origins that api.ApiHelper posts to; one origin here, routed by the path after
 * "/api/"), on loopback, state in memory. Every API reply is HTTP 200 with {"status":"SUCCESS",
 * "data":{...}} or {"status":"ERROR","error":"<CODE>"}. A cookie session (SESSION) carries the
 * flow: the number an OTP was sent to, OTPs (random, 6 digits; in reality sent by SMS, here read
 * with lastOtp), the authentication or signing it started at the service stand-in and what
 * completed. It issues identity tokens that SmartIdStandIn binds to the number, answers the
 * version check from a latest and a minimum version, and keeps feedback, assessment and recovery
 * requests, QR login sessions (created by a relying party: createQrSession) and SIM-verification
 * SMS (receiveSms). It also answers the employee login's OAuth authorize/token calls. Host API:
 * the public methods.
 */
package stubs;

import static stubs.StandIns.obj;
import static stubs.StandIns.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PortalStandIn {
    static final int OTP_TTL_SEC = 300, OTP_MAX_TRIES = 3, OTP_MAX_SENDS = 4;
    static final String RP_NAME = "SecureID";

    static final class Otp {
        String phone, code;
        long expires;
        int tries, sends;
    }

    static final class Session {
        String phone, verifiedPhone, authPhone, newPhone;
        Otp otp;
        boolean authorised;
        SmartIdStandIn.Transaction txn;
    }

    public static final class QrSession {
        public String id, rpName, type, interaction;
        public SmartIdStandIn.Transaction txn;
    }

    final HttpServer http;
    private String latestVersion = "2.6", minimumVersion = "2.6";
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> identityTokens = new HashMap<>(), lastOtps = new HashMap<>(), smsTokens = new HashMap<>();
    private final Map<String, QrSession> qrSessions = new HashMap<>();
    private final Set<String> oauthCodes = new HashSet<>();
    private final List<JsonObject> feedback = new ArrayList<>(), assessments = new ArrayList<>();

    PortalStandIn(int port) throws Exception {
        http = StandIns.listen(port, this::handle);
    }

    private static StandIns.Reply ok(JsonObject data) {
        return new StandIns.Reply(200, obj("status", "SUCCESS", "data", data).toString());
    }

    private static StandIns.Reply error(String code) {
        return new StandIns.Reply(200, obj("status", "ERROR", "error", code).toString());
    }

    private SmartIdStandIn service() {
        return StandIns.service();
    }

    private StandIns.Reply handle(HttpExchange ex, String body) {
        String path = ex.getRequestURI().getPath();
        JsonObject in = StandIns.parse(body);
        StandIns.parse(ex.getRequestURI().getRawQuery()).entrySet().forEach(e -> in.add(e.getKey(), e.getValue()));
        if (path.endsWith("/oauthservice/authorize")) {
            String code = SmartIdStandIn.random(16);
            oauthCodes.add(code);
            ex.getResponseHeaders().set("Location", str(in, "redirect_uri") + "?code=" + code + "&state="
                    + URLEncoder.encode(String.valueOf(str(in, "state")), StandardCharsets.UTF_8));
            return new StandIns.Reply(302, "");
        }
        if (path.endsWith("/oauthservice/tokens")) {
            return oauthCodes.remove(str(in, "code"))
                    ? new StandIns.Reply(200, obj("access_token", SmartIdStandIn.random(32), "token_type", "Bearer", "expires_in", 3600).toString())
                    : new StandIns.Reply(400, obj("error", "invalid_grant").toString());
        }
        Session s = session(ex);
        String phone = str(in, "phoneNumber");
        int api = path.indexOf("/api/");
        switch (api < 0 ? path : path.substring(api + 5)) {
            case "app/getVersionUpdate": {
                String v = str(in, "version");
                return ok(obj("status", compare(v, minimumVersion) < 0 ? "2" : compare(v, latestVersion) < 0 ? "1" : "0", "latestVersion", latestVersion));
            }
            case "app/getPhoneNumber": {
                SmartIdStandIn.Account a = service().accountForUserId(String.valueOf(str(in, "jioIDNr")));
                return a == null || a.phone == null ? error("USER_NOT_FOUND") : ok(obj("phoneNumber", a.phone));
            }
            case "app/createOtp":
            case "app/changePhoneNumber/createOtp": {
                if (phone == null || phone.isEmpty()) return error("INVALID_PHONE_NUMBER");
                if (s.otp == null || !samePhone(s.otp.phone, phone)) s.otp = new Otp();
                if (++s.otp.sends > OTP_MAX_SENDS) return error("OTP_MAX_RETRY_COUNT_REACHED");
                s.otp.phone = phone;
                s.otp.code = String.format("%06d", SmartIdStandIn.RND.nextInt(1_000_000));
                s.otp.expires = System.currentTimeMillis() + OTP_TTL_SEC * 1000L;
                s.otp.tries = 0;
                lastOtps.put(normal(phone), s.otp.code);
                return ok(obj("message", "OTP sent"));
            }
            case "app/verifyOtp":
            case "app/changePhoneNumber/verifyOtp": {
                Otp otp = s.otp;
                if (otp == null || otp.code == null) return error("SESSION_NOT_FOUND");
                if (System.currentTimeMillis() > otp.expires) return error("OTP_EXPIRED");
                if (!otp.code.equals(str(in, "otp"))) {
                    if (++otp.tries < OTP_MAX_TRIES) return error("OTP_INVALID");
                    otp.code = null;
                    return error("OTP_MAX_RETRY_COUNT_REACHED");
                }
                otp.code = null;
                if (path.contains("changePhoneNumber")) s.newPhone = otp.phone;
                else s.verifiedPhone = s.phone = otp.phone;
                return ok(obj("message", "OTP verified"));
            }
            case "app/register":
            case "app/getToken":
            case "app/changepin/getToken":
            case "app/new-device/getToken": {
                String owner = s.authPhone != null ? s.authPhone : s.verifiedPhone;
                if (owner == null) return error(s.phone == null ? "SESSION_NOT_FOUND" : "INVALID_STATE");
                String token = SmartIdStandIn.random(32);
                identityTokens.put(token, owner);
                return ok(obj("identityToken", token));
            }
            case "app/new-device/getPhoneNumberStatus": {
                s.phone = phone;
                return ok(obj("status", service().accountForPhone(phone) != null ? "1" : "0"));
            }
            case "app/authenticate":
            case "app/new-device/authenticate": {
                if (phone != null) s.phone = phone;
                SmartIdStandIn.Account a = s.phone == null ? null : service().accountForPhone(s.phone);
                if (a == null) return error(s.phone == null ? "SESSION_NOT_FOUND" : "USER_NOT_FOUND");
                // The new phone shows the code; the old phone picks it among three.
                boolean newDevice = path.contains("new-device");
                s.txn = service().createTransaction(a.uuid, "AUTHENTICATION", RP_NAME, newDevice ? "verificationCodeChoice" : "displayTextAndPIN",
                        newDevice ? "Add a new device to your SecureID" : "Log in to SecureID");
                s.authPhone = null;
                s.authorised = false;
                return ok(obj("verificationCode", SmartIdStandIn.verificationCode(s.txn.hash)));
            }
            case "app/authorise": {
                if (s.authPhone == null) return error(s.phone == null ? "SESSION_NOT_FOUND" : "INVALID_STATE");
                SmartIdStandIn.Account a = service().accountForPhone(s.authPhone);
                if (a == null) return error("USER_NOT_FOUND");
                s.txn = service().createTransaction(a.uuid, "SIGNATURE", RP_NAME, "displayTextAndPIN", "Confirm the change to your SecureID");
                return ok(obj("verificationCode", SmartIdStandIn.verificationCode(s.txn.hash)));
            }
            case "app/validate":
            case "app/new-device/validate":
                return validate(s);
            case "app/changePhoneNumber": {
                if (!s.authorised || s.newPhone == null) return error(s.phone == null ? "SESSION_NOT_FOUND" : "INVALID_STATE");
                SmartIdStandIn.Account a = service().accountForPhone(s.authPhone);
                if (a == null) return error("USER_NOT_FOUND");
                a.phone = s.newPhone;
                s.authPhone = s.phone = s.newPhone;
                s.authorised = false;
                return ok(obj("message", "OK"));
            }
            case "app/requestForAuthn": {
                QrSession qr = qrSessions.get(String.valueOf(str(in, "sessionID")));
                if (qr == null) return error("QR_SESSION_NOT_FOUND");
                if (qr.txn != null) return error("QR_SESSION_USED");
                SmartIdStandIn.Account a = service().accountForPhone(String.valueOf(str(in, "identifier")));
                if (a == null) return error("USER_NOT_FOUND");
                qr.txn = service().createTransaction(a.uuid, qr.type, qr.rpName, qr.interaction, "Log in to " + qr.rpName);
                return ok(obj("message", "OK"));
            }
            case "app/retrievePhoneNumber": {
                String number = smsTokens.remove(String.valueOf(str(in, "token")));
                return number == null ? error("TOKEN_NOT_FOUND") : ok(obj("phoneNumber", number));
            }
            case "app/initiateAssessment":
            case "app/changepin/initiateAssessment":
            case "app/new-device/initiateAssessment":
            case "app/beginRecovery": {
                String owner = s.authPhone != null ? s.authPhone : s.verifiedPhone;
                if (owner == null) return error(s.phone == null ? "SESSION_NOT_FOUND" : "INVALID_STATE");
                in.addProperty("phoneNumber", owner);
                assessments.add(in);
                return ok(obj("message", "OK"));
            }
            case "app/sendFeedback":
                feedback.add(in);
                return ok(obj("message", "OK"));
            case "mobile/getTransactions":
                return transactions(s, str(in, "fromDate"), str(in, "toDate"));
            default:
                return new StandIns.Reply(404, obj("status", "ERROR", "error", "NOT_FOUND").toString());
        }
    }

    private Session session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("SESSION=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
        Session s = m.find() ? sessions.get(m.group(1)) : null;
        if (s == null) {
            String id = UUID.randomUUID().toString();
            sessions.put(id, s = new Session());
            ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + id + "; Path=/; HttpOnly");
        }
        return s;
    }

    /** The session's authentication or signing as the portal reports it while the app polls. */
    private StandIns.Reply validate(Session s) {
        SmartIdStandIn.Transaction t = s.txn == null ? null : service().findTransaction(s.txn.uuid);
        if (t == null) return error("SESSION_NOT_FOUND");
        SmartIdStandIn.Account a = t.account;
        String authState = a.auth.status + a.sign.status;
        if (authState.contains("LOCKED") || authState.contains("REVOKED") || authState.contains("EXPIRED")) return error("DOCUMENT_UNUSABLE");
        if ("RUNNING".equals(t.state)) return ok(obj("status", "RUNNING"));
        String result = t.resultCode;
        if (!"OK".equals(result)) return error(result != null && result.startsWith("USER_REFUSED") ? "USER_REFUSED" : result);
        if ("AUTHENTICATION".equals(t.type)) s.authPhone = a.phone;
        else s.authorised = true;
        return ok(obj("status", "COMPLETE"));
    }

    private StandIns.Reply transactions(Session s, String from, String to) {
        if (s.authPhone == null) return error(s.phone == null ? "SESSION_NOT_FOUND" : "INVALID_STATE");
        SmartIdStandIn.Account a = service().accountForPhone(s.authPhone);
        DateTimeFormatter day = DateTimeFormatter.ofPattern("MM/dd/yyyy"), time = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
        LocalDate start = from == null ? LocalDate.MIN : LocalDate.parse(from, day), end = to == null ? LocalDate.MAX : LocalDate.parse(to, day);
        JsonArray list = new JsonArray();
        for (SmartIdStandIn.Transaction t : a == null ? List.<SmartIdStandIn.Transaction>of() : service().transactions(a)) {
            if (t.ended == 0) continue;
            LocalDateTime ended = LocalDateTime.ofInstant(Instant.ofEpochMilli(t.ended), ZoneId.systemDefault());
            if (ended.toLocalDate().isBefore(start) || !ended.toLocalDate().isBefore(end)) continue;
            list.add(obj("requestType", t.type, "rpName", t.rpName, "txnStatus", t.state, "resultCode", t.resultCode, "endTime", time.format(ended)));
        }
        return ok(obj("txnList", list));
    }

    private static int compare(String a, String b) {
        String[] x = String.valueOf(a).split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? parseInt(x[i]) : 0, i < y.length ? parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Digits only; a bare 10-digit number is an Indian one (+91), as the app sends it. */
    static String normal(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        return digits.length() == 10 ? "91" + digits : digits;
    }

    static boolean samePhone(String a, String b) {
        return a != null && b != null && normal(a).equals(normal(b));
    }

    /** Used by SmartIdStandIn: the number an identity token was issued for (once), or null. */
    String takeIdentityToken(String token) {
        return token == null ? null : identityTokens.remove(token);
    }

    // ---- host API ----

    /** The last OTP sent to a number (as the SMS would carry it), or null. */
    public String lastOtp(String phone) {
        synchronized (StandIns.LOCK) {
            return lastOtps.get(normal(phone));
        }
    }

    /** Latest app version, and the minimum below which the update is mandatory. */
    public void setVersions(String latest, String minimum) {
        synchronized (StandIns.LOCK) {
            latestVersion = latest;
            minimumVersion = minimum;
        }
    }

    /**
     * A relying party's QR login: returns the session whose id the QR code carries. The app's
     * requestForAuthn then starts a transaction (type AUTHENTICATION or SIGNATURE) for the scanner.
     */
    public QrSession createQrSession(String rpName, String type, String interaction) {
        synchronized (StandIns.LOCK) {
            QrSession qr = new QrSession();
            qr.id = "QR-" + UUID.randomUUID();
            qr.rpName = rpName;
            qr.type = type;
            qr.interaction = interaction;
            qrSessions.put(qr.id, qr);
            return qr;
        }
    }

    /** An SMS reaching the support number ("<clientVersion>:<token>:"), as the operator hands it over. */
    public void receiveSms(String fromPhone, String text) {
        synchronized (StandIns.LOCK) {
            String[] parts = text.split(":");
            if (parts.length >= 2) smsTokens.put(parts[1], fromPhone);
        }
    }

    public List<JsonObject> feedback() {
        synchronized (StandIns.LOCK) {
            return new ArrayList<>(feedback);
        }
    }

    public List<JsonObject> assessments() {
        synchronized (StandIns.LOCK) {
            return new ArrayList<>(assessments);
        }
    }
}
