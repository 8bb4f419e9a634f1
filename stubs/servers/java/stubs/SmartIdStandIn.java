/*
 * Stands in for the client library's JSON-RPC 2.0 service (what ee.talrolor.smartid's managers and
 * its TSE post to baseUrl + v2/public or v2/protected; routed by method), on loopback, state in
 * memory. It registers devices (Basic credentials, checked on every later call) and accounts bound
 * to a portal identity token; per key it runs the Diffie-Hellman exchange (RFC 3526 group 14, Concat
 * KDF to the TEK), signs the DH message with the KTK private key, answers every TSE call with a
 * TEK-encrypted one-time password, checks the OTP chain, freshness tokens and retransmit nonces,
 * decrypts the client's second part and signature shares with the KTK, and checks each signature
 * share against the client modulus (wrong PIN, PIN lock). It keeps transactions (CSR and relying
 * party), RP requests and the registration state, which completes on the status poll after
 * CERTIFICATION. It issues no certificates and holds no server key share: the signatures it
 * completes are plain RSA signatures under the client modulus. Host API: the public methods.
 */
package stubs;

import static stubs.StandIns.arr;
import static stubs.StandIns.child;
import static stubs.StandIns.obj;
import static stubs.StandIns.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public final class SmartIdStandIn {
    static final BigInteger P = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    static final BigInteger G = BigInteger.TWO, E = BigInteger.valueOf(65537);
    static final SecureRandom RND = new SecureRandom();
    static final int MAX_WRONG_PINS = 3, LOCK_SEC = 3 * 3600, REG_TOKEN_TTL_SEC = 300;

    public static final class Device {
        public String appInstanceUUID, password;
        public JsonObject deviceData = new JsonObject();
    }

    public static final class Account {
        public String uuid, phone, userId, status = "ENABLED", regState = "CSRS_CREATED", regResult;
        public Device device;
        public Key auth, sign;
        public long completed;

        public String documentNumber() {
            return "PNOIN-" + userId + "-Q";
        }
    }

    public static final class Key {
        public String uuid, type, status = "IN_PREPARATION", otp, lastNonce;
        public Account account;
        public int wrongAttempts;
        public long lockedUntil;
        BigInteger n1, d2;
        byte[] tek;
        JsonObject lastReply;
        final Set<String> freshnessTokens = new HashSet<>();
    }

    public static final class Transaction {
        public String uuid, type, source, state = "RUNNING", resultCode, hash, hashType = "SHA-256", rpName, interaction, displayText;
        public Account account;
        public long ttlSec, created = System.currentTimeMillis(), ended;
    }

    public static final class RpRequest {
        public String uuid, requestType, rpName, state = "PENDING", displayText;
        public Account account;
        public long ttlSec = 300, created = System.currentTimeMillis();
    }

    static final class RpcError extends Exception {
        final long code;
        final JsonObject data;

        RpcError(long code, String message, JsonObject data) {
            super(message);
            this.code = code;
            this.data = data;
        }

        RpcError(long code, String message) {
            this(code, message, null);
        }
    }

    final HttpServer http;
    private final RSAPrivateCrtKey ktk;
    private String ktkKeyId;
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Key> keys = new HashMap<>();
    private final Map<String, Transaction> transactions = new LinkedHashMap<>();
    private final Map<String, RpRequest> rpRequests = new LinkedHashMap<>();
    private final Map<String, Long> regTokens = new HashMap<>();
    private final List<JsonObject> signatures = new ArrayList<>();

    SmartIdStandIn(int port) throws Exception {
        try (PEMParser parser = new PEMParser(new FileReader("stubs/servers/keys/ktk-private.pem"))) {
            ktk = (RSAPrivateCrtKey) new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) parser.readObject());
        }
        // The KTK's key id is the one the client's tse.properties gives the certificate of this key.
        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(Path.of("src/main/assets/tse.properties"))) {
            props.load(r);
        }
        for (String entry : props.getProperty("szKTKPublicKeys", "").split(";")) {
            String[] f = entry.trim().split(",");
            if (f.length < 3) continue;
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(f[2])));
            if (((RSAPublicKey) cert.getPublicKey()).getModulus().equals(ktk.getModulus())) ktkKeyId = f[1];
        }
        http = StandIns.listen(port, this::handle);
    }

    // ---- JSON-RPC ----

    private StandIns.Reply handle(HttpExchange ex, String body) {
        JsonObject req = StandIns.parse(body), params = child(req, "params");
        String method = str(req, "method");
        Device device = device(ex.getRequestHeaders().getFirst("Authorization"));
        if (device == null && !"registerDevice".equals(method) && !"getRegTokenNonce".equals(method)) {
            return new StandIns.Reply(401, "");
        }
        JsonObject out = obj("jsonrpc", "2.0", "id", req.get("id"));
        try {
            out.add("result", call(method, params, device));
        } catch (RpcError e) {
            out.add("error", obj("code", e.code, "message", e.getMessage(), "data", e.data));
        } catch (Exception e) {
            out.add("error", obj("code", -32602, "message", "Invalid params: " + e));
        }
        return new StandIns.Reply(200, out.toString());
    }

    private Device device(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String[] up = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        Device d = devices.get(up[0]);
        return d != null && up.length == 2 && d.password.equals(up[1]) ? d : null;
    }

    private JsonObject call(String method, JsonObject p, Device device) throws Exception {
        switch (method == null ? "" : method) {
            case "registerDevice": {
                Device d = new Device();
                d.appInstanceUUID = UUID.randomUUID().toString();
                d.password = random(24);
                d.deviceData = child(p, "deviceData");
                JsonObject result = register(p, d);
                devices.put(d.appInstanceUUID, d);
                result.addProperty("appInstanceUUID", d.appInstanceUUID);
                result.addProperty("password", d.password);
                return result;
            }
            case "registerAccount":
                return register(p, device);
            case "submitClient2ndPart":
            case "submitSignature":
            case "refreshCloneDetection":
                return tse(method, p);
            case "getFreshnessToken":
                return obj("freshnessToken", freshnessToken(key(account(p), str(p, "keyType"))));
            case "getAccountStatus":
                return status(account(p));
            case "getPendingOperation":
                return pending(account(p));
            case "getTransaction": {
                Transaction t = transaction(str(p, "transactionUUID"));
                return obj("transaction", json(t), "freshnessToken", freshnessToken(key(t.account, t.type)));
            }
            case "cancelTransaction": {
                Transaction t = running(str(p, "transactionUUID"));
                if (str(p, "reason") == null) throw new RpcError(-32602, "Invalid params: reason");
                end(t, str(p, "reason"));
                return obj("message", "OK");
            }
            case "createTransactionForRpRequest": {
                RpRequest r = rpRequest(p);
                String type = "AUTHENTICATION".equals(r.requestType) ? "AUTHENTICATION" : "SIGNING".equals(r.requestType) ? "SIGNATURE" : null;
                if (type == null) throw new RpcError(-32602, "Invalid params: RP request " + r.requestType + " has no transaction");
                r.state = "TRANSACTION";
                Transaction t = newTransaction(r.account, type, "RELYING_PARTY", r.rpName, "verificationCodeChoice", r.displayText, r.ttlSec);
                return obj("transaction", json(t), "freshnessToken", freshnessToken(key(t.account, t.type)));
            }
            case "confirmRpRequest":
                rpRequest(p).state = "CONFIRMED";
                return obj("message", "OK");
            case "cancelRpRequest":
                rpRequest(p).state = "CANCELLED";
                return obj("message", "OK");
            case "getRpRequest":
                return obj("rpRequest", json(rpRequest(p)));
            case "updateDevice":
                device.deviceData = child(p, "deviceData");
                return obj("message", "OK");
            case "deleteAccount": {
                Account a = account(p);
                a.status = "DISABLED";
                accounts.remove(a.uuid);
                return obj("message", "OK");
            }
            case "getRegTokenNonce": {
                String token = random(32);
                regTokens.put(token, System.currentTimeMillis());
                return obj("nonce", random(16), "token", token, "timeToLiveSec", REG_TOKEN_TTL_SEC);
            }
            default:
                throw new RpcError(-32601, "Method not found");
        }
    }

    private JsonObject register(JsonObject p, Device device) throws Exception {
        JsonObject r = child(p, "accountRegistrationData");
        String token = str(r, "registrationTokenFromBackend");
        Long issued = token == null ? null : regTokens.remove(token);
        String phone = "IDENTITYTOKEN".equals(str(r, "registrationType")) ? StandIns.portal().takeIdentityToken(token)
                : "KEYTOKEN".equals(str(r, "registrationType")) && issued != null && !expired(issued, REG_TOKEN_TTL_SEC) ? "" : null;
        if (phone == null) throw new RpcError(-32602, "Invalid params: unknown registration token");
        JsonArray known = r.has("knownServerKeys") ? r.getAsJsonArray("knownServerKeys") : new JsonArray();
        if (ktkKeyId == null || !known.contains(new JsonPrimitive(ktkKeyId))) throw new RpcError(-32602, "Invalid params: no known server key");
        Account a = new Account();
        a.uuid = UUID.randomUUID().toString();
        a.phone = phone.isEmpty() ? null : phone;
        a.userId = String.valueOf(1_000_000_000L + (RND.nextLong() & Long.MAX_VALUE) % 9_000_000_000L);
        a.device = device;
        a.auth = new Key();
        a.sign = new Key();
        JsonObject authKey = newKey(a, a.auth, "AUTHENTICATION", str(r, "clientAuthModulus"), str(r, "clientAuthDhPublicKey"));
        JsonObject signKey = newKey(a, a.sign, "SIGNATURE", str(r, "clientSignModulus"), str(r, "clientSignDhPublicKey"));
        accounts.put(a.uuid, a);
        JsonObject id = obj("scheme", "PRIVATE", "issuer", "SecureID", "value", a.userId);
        return obj("accountUUID", a.uuid, "identityData", obj("id", id, "givenName", "SecureID", "surname", a.phone != null ? a.phone : a.userId),
                "authKey", authKey, "signKey", signKey);
    }

    /** Key setup: server DH pair, TEK, the KTK-signed DH message and OTP0 (KeyData). */
    private JsonObject newKey(Account a, Key k, String type, String modulus, String clientDh) throws Exception {
        k.uuid = UUID.randomUUID().toString();
        k.type = type;
        k.account = a;
        k.n1 = integer(modulus);
        BigInteger clientPub = integer(clientDh), y = new BigInteger(2040, RND).add(BigInteger.TWO);
        String serverPub = b64(G.modPow(y, P));
        k.tek = concatKdf(unsigned(clientPub.modPow(y, P)));
        keys.put(k.uuid, k);
        JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(ktkKeyId).customParam("keyUUID", k.uuid)
                .customParam("aud", "CLIENT").customParam("purpose", "DH").build(),
                new Payload(obj("clientDhPublicKey", b64(clientPub), "serverDhPublicKey", serverPub).toString()));
        jws.sign(new RSASSASigner(ktk));
        return obj("compositeModulusBits", k.n1.bitLength(), "serverDhPublicKey", serverPub, "serverDhMessageEncoding", "JWE",
                "serverDhMessage", tekJwe(k, jws.serialize()), "responseDataEncoding", "JWE", "responseData", otpReply(k),
                "freshnessToken", freshnessToken(k));
    }

    /** submitClient2ndPart, submitSignature, refreshCloneDetection: TEK-encrypted request and reply. */
    private JsonObject tse(String method, JsonObject p) throws Exception {
        JWEObject request = JWEObject.parse(str(p, "requestData"));
        Key k = keys.get(request.getHeader().getKeyID());
        if (k == null || !accounts.containsKey(k.account.uuid)) throw new RpcError(-31005, "Key not found");
        request.decrypt(new DirectDecrypter(k.tek));
        JsonObject payload = StandIns.parse(request.getPayload().toString());
        String nonce = str(payload, "retransmitNonce");
        if (nonce != null && nonce.equals(k.lastNonce)) return k.lastReply;
        if (!Objects.equals(str(payload, "oneTimePassword"), k.otp)) throw new RpcError(-31023, "Clone detected");
        if (!k.freshnessTokens.remove(str(p, "freshnessToken"))) throw new RpcError(-31006, "Freshness token invalid");
        JsonObject result = method.equals("submitClient2ndPart") ? secondPart(k, payload)
                : method.equals("submitSignature") ? signature(k, p, payload) : new JsonObject();
        result.addProperty("responseData", otpReply(k));
        result.addProperty("responseDataEncoding", "JWE");
        k.lastNonce = nonce;
        k.lastReply = result;
        return result;
    }

    private JsonObject secondPart(Key k, JsonObject payload) throws Exception {
        if (!k.n1.equals(integer(str(payload, "clientModulus")))) throw new RpcError(-31024, "Key material unsuitable");
        k.d2 = ktkDecrypt(str(payload, "client2ndPart"));
        Transaction t = newTransaction(k.account, k.type, "CSR", "SecureID", null, null, 1800);
        return obj("csrTransactionUUID", t.uuid);
    }

    private JsonObject signature(Key k, JsonObject p, JsonObject payload) throws Exception {
        Transaction t = running(str(p, "transactionUUID"));
        if (key(t.account, t.type) != k) throw new RpcError(-31005, "Key not found");
        if (!t.hash.equals(str(payload, "digest"))) throw new RpcError(-32602, "Invalid params: digest");
        String status = keyStatus(k);
        if ("LOCKED".equals(status)) return obj("result", "TIMELOCKED", "keyInfo", keyInfo(k));
        if (!"OK".equals(status) && !"IN_PREPARATION".equals(status)) throw new RpcError(-31019, "Key unusable", obj("keyInfo", keyInfo(k)));
        // The share is EM^d1' mod n1; with the second part d1'' it is EM^d, which e must undo.
        BigInteger em = encodedMessage(t.hash, t.hashType, k.n1.bitLength());
        BigInteger signature = ktkDecrypt(str(payload, "signatureShare")).multiply(em.modPow(k.d2, k.n1)).mod(k.n1);
        if (!signature.modPow(E, k.n1).equals(em)) {
            if (++k.wrongAttempts < MAX_WRONG_PINS) return obj("result", "WRONG_PIN", "keyInfo", keyInfo(k));
            k.status = "LOCKED";
            k.lockedUntil = System.currentTimeMillis() + LOCK_SEC * 1000L;
            return obj("result", "TIMELOCKED", "keyInfo", keyInfo(k));
        }
        k.wrongAttempts = 0;
        end(t, "OK");
        signatures.add(obj("transactionUUID", t.uuid, "accountUUID", t.account.uuid, "transactionType", t.type,
                "transactionSource", t.source, "rpName", t.rpName, "hash", t.hash, "signature", b64(signature)));
        Account a = t.account;
        if ("CSR".equals(t.source) && "CSRS_CREATED".equals(a.regState) && csrSigned(a.auth) && csrSigned(a.sign)) a.regState = "CERTIFICATION";
        return obj("result", "OK", "keyInfo", keyInfo(k));
    }

    private boolean csrSigned(Key k) {
        return transactions.values().stream().anyMatch(t -> t.account == k.account && "CSR".equals(t.source)
                && t.type.equals(k.type) && "OK".equals(t.resultCode));
    }

    private JsonObject status(Account a) {
        JsonObject dd = a.device == null ? new JsonObject() : a.device.deviceData;
        long n = accounts.values().stream().filter(o -> o.device == a.device && "ENABLED".equals(o.status)).count();
        JsonObject result = obj("accountUUID", a.uuid, "status", a.status, "numberOfAccounts", n,
                "registration", obj("state", a.regState, "resultCode", a.regResult, "documentNumber", a.documentNumber()),
                "keys", arr(keyInfo(a.auth), keyInfo(a.sign)),
                "pushConfiguration", obj("pushNotificationToken", str(dd, "pushNotificationToken"),
                        "pushNotificationChannel", str(dd, "pushNotificationChannel")));
        // The back office certifies the keys once this poll has reported CERTIFICATION.
        if ("CERTIFICATION".equals(a.regState) && "ENABLED".equals(a.status)) complete(a);
        return result;
    }

    private void complete(Account a) {
        a.regState = "COMPLETE";
        a.regResult = "OK";
        a.completed = System.currentTimeMillis();
        for (Key k : new Key[]{a.auth, a.sign}) if ("IN_PREPARATION".equals(k.status)) k.status = "OK";
        // One account per mobile number: the new one replaces the older ones.
        for (Account o : accounts.values()) {
            if (o != a && a.phone != null && "ENABLED".equals(o.status) && PortalStandIn.samePhone(a.phone, o.phone)) o.status = "DISABLED";
        }
    }

    private JsonObject pending(Account a) throws Exception {
        for (Transaction t : transactions.values()) {
            if (t.account == a && "RELYING_PARTY".equals(t.source) && alive(t)) {
                return obj("transaction", json(t), "freshnessToken", freshnessToken(key(a, t.type)));
            }
        }
        for (RpRequest r : rpRequests.values()) {
            if (r.account == a && "PENDING".equals(r.state) && !expired(r.created, r.ttlSec)) return obj("rpRequest", json(r));
        }
        throw new RpcError(-31001, "No pending operation");
    }

    // ---- state helpers ----

    private Account account(JsonObject p) throws RpcError {
        Account a = accounts.get(str(p, "accountUUID"));
        if (a == null) throw new RpcError(-31002, "Account not found");
        return a;
    }

    private static Key key(Account a, String type) throws RpcError {
        if ("AUTHENTICATION".equals(type)) return a.auth;
        if ("SIGNATURE".equals(type)) return a.sign;
        throw new RpcError(-31005, "Key not found");
    }

    private Transaction transaction(String uuid) throws RpcError {
        Transaction t = transactions.get(uuid);
        if (t == null) throw new RpcError(-31001, "Transaction not found");
        alive(t);
        return t;
    }

    private Transaction running(String uuid) throws RpcError {
        Transaction t = transaction(uuid);
        if ("TIMEOUT".equals(t.resultCode)) throw new RpcError(-31011, "Transaction expired");
        if (!"RUNNING".equals(t.state)) throw new RpcError(-31007, "Transaction already completed");
        return t;
    }

    private RpRequest rpRequest(JsonObject p) throws RpcError {
        RpRequest r = rpRequests.get(str(p, "rpRequestUUID"));
        if (r == null || !"PENDING".equals(r.state)) throw new RpcError(-31010, "RP request not found");
        if (expired(r.created, r.ttlSec)) throw new RpcError(-31011, "RP request expired");
        return r;
    }

    private boolean alive(Transaction t) {
        if ("RUNNING".equals(t.state) && expired(t.created, t.ttlSec)) end(t, "TIMEOUT");
        return "RUNNING".equals(t.state);
    }

    private static boolean expired(long created, long ttlSec) {
        return System.currentTimeMillis() > created + ttlSec * 1000L;
    }

    private static void end(Transaction t, String resultCode) {
        t.state = "COMPLETE";
        t.resultCode = resultCode;
        t.ended = System.currentTimeMillis();
    }

    private Transaction newTransaction(Account a, String type, String source, String rpName, String interaction, String text, long ttlSec) {
        Transaction t = new Transaction();
        t.uuid = UUID.randomUUID().toString();
        t.account = a;
        t.type = type;
        t.source = source;
        t.rpName = rpName;
        t.interaction = interaction;
        t.displayText = text;
        t.ttlSec = ttlSec;
        byte[] challenge = new byte[32];
        RND.nextBytes(challenge);
        t.hash = Base64.getEncoder().encodeToString(sha256(challenge));
        transactions.put(t.uuid, t);
        return t;
    }

    private String keyStatus(Key k) {
        if ("LOCKED".equals(k.status) && k.lockedUntil > 0 && System.currentTimeMillis() >= k.lockedUntil) {
            k.status = k.account.completed > 0 ? "OK" : "IN_PREPARATION";
            k.wrongAttempts = 0;
            k.lockedUntil = 0;
        }
        return k.status;
    }

    private JsonObject keyInfo(Key k) {
        String status = keyStatus(k);
        long lockSec = "LOCKED".equals(status) ? Math.max(0, (k.lockedUntil - System.currentTimeMillis()) / 1000) : 0;
        return obj("keyUUID", k.uuid, "keyType", k.type, "status", status, "documentNumber", k.account.documentNumber(),
                "documentCreationTime", k.account.completed > 0 ? Instant.ofEpochMilli(k.account.completed).toString() : null,
                "lockInfo", obj("lockDurationSec", lockSec, "pinAttemptsLeft", MAX_WRONG_PINS - k.wrongAttempts,
                        "pinAttemptsLeftInTotal", MAX_WRONG_PINS - k.wrongAttempts, "nextLockDurationSec", LOCK_SEC,
                        "wrongAttempts", k.wrongAttempts));
    }

    private static JsonObject json(Transaction t) {
        String text = t.displayText != null ? t.displayText : "Log in to " + t.rpName;
        return obj("transactionUUID", t.uuid, "accountUUID", t.account.uuid, "transactionType", t.type,
                "transactionSource", t.source, "state", t.state, "resultCode", t.resultCode, "hash", t.hash,
                "hashType", t.hashType, "ttlSec", t.ttlSec, "rpName", t.rpName,
                "interaction", t.interaction == null ? null : obj("type", t.interaction,
                        "displayText60", text.length() > 60 ? text.substring(0, 60) : text, "displayText200", text));
    }

    private static JsonObject json(RpRequest r) {
        return obj("rpRequestUUID", r.uuid, "rpName", r.rpName, "requestType", r.requestType, "ttlSec", r.ttlSec);
    }

    // ---- crypto ----

    private String freshnessToken(Key k) {
        String token = random(24);
        k.freshnessTokens.add(token);
        return token;
    }

    private String otpReply(Key k) throws JOSEException {
        k.otp = random(16);
        return tekJwe(k, obj("oneTimePassword", k.otp).toString());
    }

    private static String tekJwe(Key k, String payload) throws JOSEException {
        JWEObject jwe = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256).keyID(k.uuid)
                .customParam("keyUUID", k.uuid).customParam("aud", "CLIENT").build(), new Payload(payload));
        jwe.encrypt(new DirectEncrypter(k.tek));
        return jwe.serialize();
    }

    private BigInteger ktkDecrypt(String jwe) throws Exception {
        JWEObject o = JWEObject.parse(jwe);
        o.decrypt(new RSADecrypter(ktk));
        return new BigInteger(1, o.getPayload().toBytes());
    }

    /** TEK = SHA-256(00000001 || Z || "A128CBC-HS256CLIENTSERVER") (Concat KDF, one round). */
    static byte[] concatKdf(byte[] z) {
        byte[] info = "A128CBC-HS256CLIENTSERVER".getBytes(StandardCharsets.UTF_8);
        byte[] in = new byte[4 + z.length + info.length];
        in[3] = 1;
        System.arraycopy(z, 0, in, 4, z.length);
        System.arraycopy(info, 0, in, 4 + z.length, info.length);
        return sha256(in);
    }

    /** EMSA-PKCS1-v1_5 of a digest (DigestInfo with NULL parameters), as a number of ceil(bits / 8) bytes. */
    static BigInteger encodedMessage(String hash, String hashType, int bits) throws IOException {
        ASN1ObjectIdentifier oid = new DefaultDigestAlgorithmIdentifierFinder().find(hashType).getAlgorithm();
        byte[] t = new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), Base64.getDecoder().decode(hash)).getEncoded();
        byte[] em = new byte[(bits + 7) / 8];
        Arrays.fill(em, (byte) 0xFF);
        em[0] = 0;
        em[1] = 1;
        em[em.length - t.length - 1] = 0;
        System.arraycopy(t, 0, em, em.length - t.length, t.length);
        return new BigInteger(1, em);
    }

    /** The 4-digit code the client shows for a transaction hash. */
    public static String verificationCode(String hash) {
        byte[] d = sha256(Base64.getDecoder().decode(hash));
        String code = "0000" + (((d[d.length - 2] & 0xFF) << 8) | (d[d.length - 1] & 0xFF));
        return code.substring(code.length() - 4);
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static String b64(BigInteger v) {
        return Base64.getEncoder().encodeToString(unsigned(v));
    }

    private static BigInteger integer(String b64) throws RpcError {
        if (b64 == null || b64.isEmpty()) throw new RpcError(-32602, "Invalid params: missing number");
        return new BigInteger(1, Base64.getMimeDecoder().decode(b64));
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- host API (what a relying party, the back office or a test does) ----

    public Account account(String accountUUID) {
        synchronized (StandIns.LOCK) {
            return accounts.get(accountUUID);
        }
    }

    /** The active account of a mobile number (enabled, registration complete), or null. */
    public Account accountForPhone(String phone) {
        synchronized (StandIns.LOCK) {
            Account found = null;
            for (Account a : accounts.values()) {
                if ("ENABLED".equals(a.status) && "COMPLETE".equals(a.regState) && PortalStandIn.samePhone(phone, a.phone)) found = a;
            }
            return found;
        }
    }

    Account accountForUserId(String userId) {
        synchronized (StandIns.LOCK) {
            return accounts.values().stream().filter(a -> a.userId.equals(userId)).reduce((x, y) -> y).orElse(null);
        }
    }

    /**
     * A relying party starts an authentication (type AUTHENTICATION) or a signing (SIGNATURE) for
     * the account. interaction: verificationCodeChoice, displayTextAndPIN or confirmationMessage.
     */
    public Transaction createTransaction(String accountUUID, String type, String rpName, String interaction, String displayText) {
        synchronized (StandIns.LOCK) {
            return newTransaction(accounts.get(accountUUID), type, "RELYING_PARTY", rpName, interaction, displayText, 300);
        }
    }

    /** A relying party's request (AUTHENTICATION, SIGNING or GET_SIGNING_CERTIFICATE). */
    public RpRequest createRpRequest(String accountUUID, String requestType, String rpName, String displayText) {
        synchronized (StandIns.LOCK) {
            RpRequest r = new RpRequest();
            r.uuid = UUID.randomUUID().toString();
            r.account = accounts.get(accountUUID);
            r.requestType = requestType;
            r.rpName = rpName;
            r.displayText = displayText;
            rpRequests.put(r.uuid, r);
            return r;
        }
    }

    public Transaction findTransaction(String uuid) {
        synchronized (StandIns.LOCK) {
            Transaction t = transactions.get(uuid);
            if (t != null) alive(t);
            return t;
        }
    }

    /**
     * The account's registered device answers a running transaction as its library's confirmation
     * (resultCode OK) or cancelTransaction (resultCode = the refusal reason) ends it here.
     */
    public void answer(String transactionUUID, String resultCode) throws Exception {
        synchronized (StandIns.LOCK) {
            end(running(transactionUUID), resultCode);
        }
    }

    /** Transactions of an account, oldest first. */
    public List<Transaction> transactions(Account a) {
        synchronized (StandIns.LOCK) {
            List<Transaction> list = new ArrayList<>();
            for (Transaction t : transactions.values()) {
                alive(t);
                if (t.account == a) list.add(t);
            }
            return list;
        }
    }

    /** Sets a key's status (OK, LOCKED, EXPIRED, REVOKED, IN_PREPARATION); LOCKED for lockDurationSec. */
    public void setKeyState(String accountUUID, String keyType, String status, int lockDurationSec) {
        synchronized (StandIns.LOCK) {
            Account a = accounts.get(accountUUID);
            Key k = "SIGNATURE".equals(keyType) ? a.sign : a.auth;
            k.status = status;
            k.lockedUntil = "LOCKED".equals(status) ? System.currentTimeMillis() + lockDurationSec * 1000L : 0;
        }
    }

    /** Sets the registration state and result code, as the back office would. */
    public void setRegistration(String accountUUID, String state, String resultCode) {
        synchronized (StandIns.LOCK) {
            Account a = accounts.get(accountUUID);
            a.regState = state;
            a.regResult = resultCode;
        }
    }

    /** Signatures completed so far (transactionUUID, accountUUID, hash, signature...). */
    public List<JsonObject> signatures() {
        synchronized (StandIns.LOCK) {
            return new ArrayList<>(signatures);
        }
    }
}
