/*
 * Stand-in for com.google.android.gms.safetynet.SafetyNetClient (play-services-safetynet). On a
 * device, attest asks Google's SafetyNet service, which looks at the calling app and the device and
 * answers with a signed JWS. Here the stand-in device answers for itself, on a thread of its own:
 * the payload holds the nonce it was given, the calling package, the SHA-256 digests of the
 * package's signing certificates and of its APK as the package manager reports them, the time,
 * and the device's integrity verdict (this device passes); it is signed with a key of the
 * stand-in's own. An empty API key is refused with DEVELOPER_ERROR.
 */
package com.google.android.gms.safetynet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Base64;

public class SafetyNetClient {
    private static PrivateKey signingKey;

    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context;
    }

    public Task<SafetyNetApi.AttestationResponse> attest(final byte[] nonce, final String apiKey) {
        final TaskCompletionSource<SafetyNetApi.AttestationResponse> result = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                if (TextUtils.isEmpty(apiKey)) {
                    throw new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "API key is missing"));
                }
                result.setResult(new SafetyNetApi.AttestationResponse(sign(payload(nonce))));
            } catch (Exception e) {
                result.setException(e);
            }
        }, "SafetyNet attest").start();
        return result.getTask();
    }

    private JsonObject payload(byte[] nonce) throws GeneralSecurityException, IOException {
        String packageName = context.getPackageName();
        JsonObject payload = new JsonObject();
        payload.addProperty("nonce", Base64.getEncoder().encodeToString(nonce));
        payload.addProperty("timestampMs", System.currentTimeMillis());
        payload.addProperty("apkPackageName", packageName);
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null) {
                JsonArray digests = new JsonArray();
                for (Signature signature : signatures) {
                    digests.add(sha256(signature.toByteArray()));
                }
                payload.add("apkCertificateDigestSha256", digests);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new GeneralSecurityException(e);
        }
        String apk = context.getPackageCodePath();
        if (apk != null && Files.isReadable(Paths.get(apk))) {
            payload.addProperty("apkDigestSha256", sha256(Files.readAllBytes(Paths.get(apk))));
        }
        payload.addProperty("ctsProfileMatch", true);
        payload.addProperty("basicIntegrity", true);
        payload.addProperty("evaluationType", "BASIC");
        return payload;
    }

    private static String sha256(byte[] data) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static synchronized String sign(JsonObject payload) throws GeneralSecurityException, JOSEException {
        if (signingKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            signingKey = generator.generateKeyPair().getPrivate();
        }
        JWSObject jws = new JWSObject(new JWSHeader(JWSAlgorithm.RS256), new Payload(payload.toString()));
        jws.sign(new RSASSASigner(signingKey));
        return jws.serialize();
    }
}
