package ee.talrolor.smartid.tse.util;

import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;
import java.util.Arrays;

/**
 * Fixes for the output of the default PRNG on older Android versions.
 */
public final class PRNGFixes {
    /**
     * Fixed for the process lifetime; built once in the static initializer from the build
     * fingerprint and serial.
     */
    private static final byte[] seed;

    private PRNGFixes() {
    }

    /**
     * Applies all fixes
     *
     * @throws SecurityException if a fix is needed but could not be applied.
     */
    public static void apply() throws SecurityException {
        // The OpenSSL fix runs first; if it fails, the SecurityException propagates and no
        // provider is installed.
        applyOpenSSLFix();
        try {
            // insertProviderAt leaves the list unchanged when a provider with the same name is
            // already installed. In that case the checks fail, and the retry removes the provider
            // by name before inserting it again.
            installLinuxPRNGSecureRandom(false);
        } catch (SecurityException e) {
            // retry, removing the provider from other positions first
            installLinuxPRNGSecureRandom(true);
        }
    }

    /**
     * Install a Linux PRNG-backed <tt>SecureRandom</tt> implementation as the
     * default. Does nothing if the implementation is already the default or if
     * there is not need to install the implementation.
     *
     * @param debug if {@code true}, the provider is removed from other positions before it is added to the first one
     * @throws SecurityException if the fix is needed but could not be applied.
     */
    private static void installLinuxPRNGSecureRandom(boolean debug) throws SecurityException {
        // Only API 18 and below are handled; newer versions return without any check.
        if (Build.VERSION.SDK_INT > 18) {
            Log.getInstance(PRNGFixes.class).d("installLinuxPRNGSecureRandom not needed");
            return;
        }
        Log.getInstance(PRNGFixes.class).d("installLinuxPRNGSecureRandom may be needed - providers: " + Arrays.toString(Security.getProviders("SecureRandom.SHA1PRNG")));

        Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
        // When the Play services Conscrypt provider is already first, nothing is installed and the
        // checks below are skipped.
        if (providers != null && providers.length > 0 && providers[0] != null && TextUtils.equals("com.google.android.gms.org.conscrypt.OpenSSLProvider", providers[0].getClass().getName())) {
            Log.getInstance(PRNGFixes.class).d("installLinuxPRNGSecureRandom: " + providers[0].getClass().getName() + " is installed at the first position, we don't need to add the \"LinuxPRNGSecureRandomProvider\" provider.");
            return;
        }

        // getProviders returns null when no provider offers SHA1PRNG, and that case also installs.
        if (providers == null || providers.length < 1 || !LinuxPRNGSecureRandomProvider.class.equals(providers[0].getClass())) {

            Log.getInstance(PRNGFixes.class).d("installLinuxPRNGSecureRandom \"LinuxPRNGSecureRandomProvider\" is not installed at the first position, lets add the \"LinuxPRNGSecureRandomProvider\"");
            // need to install LinuxPRNGSecureRandomProvider
            Provider provider = new LinuxPRNGSecureRandomProvider();
            // - remove it from other positions if requested
            if (debug) {
                Log.getInstance(PRNGFixes.class).d("installLinuxPRNGSecureRandom - removing the \"LinuxPRNGSecureRandomProvider\" from other positions than the first");
                // Removal is by the name "LinuxPRNG" and does nothing if no provider has that
                // name.
                Security.removeProvider(provider.getName());
            }
            // - always add at the first position
            Log.getInstance(PRNGFixes.class).d("installLinuxPRNGSecureRandom - adding the \"LinuxPRNGSecureRandomProvider\" to the first position");
            // Provider positions start at 1, so this makes it the most preferred provider.
            Security.insertProviderAt(provider, 1);
        } else {
            if (providers != null && providers.length > 0 && LinuxPRNGSecureRandomProvider.class.equals(providers[0].getClass())) {
                Log.getInstance(PRNGFixes.class).d("installLinuxPRNGSecureRandom \"LinuxPRNGSecureRandomProvider\"is already installed at the first position");
            }
        }
        // Assert that new SecureRandom() and
        // SecureRandom.getInstance("SHA1PRNG") return a SecureRandom backed
        // by the Linux PRNG-backed LinuxPRNGSecureRandom.
        Class<LinuxPRNGSecureRandomProvider> clazz = LinuxPRNGSecureRandomProvider.class;
        // Both the default constructor and getInstance("SHA1PRNG") must resolve to this provider.
        // Otherwise a SecurityException is thrown, and apply() retries once.
        SecureRandom rng1 = new SecureRandom();
        Provider p1 = rng1.getProvider();
        if (!clazz.equals(p1.getClass())) {
            throw new SecurityException("new SecureRandom() backed by wrong Provider: " + p1.getClass());
        }
        SecureRandom rng2;
        try {
            rng2 = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("SHA1PRNG not available", e);
        }
        Provider p2 = rng2.getProvider();
        if (!LinuxPRNGSecureRandomProvider.class.equals(p2.getClass())) {
            throw new SecurityException("SecureRandom.getInstance(\"SHA1PRNG\") backed by wrong Provider: " + p2.getClass());
        }

        Log.getInstance(PRNGFixes.class).d("installLinuxPRNGSecureRandom successful - providers: " + Arrays.toString(Security.getProviders("SecureRandom.SHA1PRNG")));
    }

    /**
     * {@code Provider} of {@code LinuxPRNGSecureRandom}.
     */
    private static class LinuxPRNGSecureRandomProvider extends Provider {
        public LinuxPRNGSecureRandomProvider() {
            // The name "LinuxPRNG" is the key used by Security.removeProvider during the retry.
            super("LinuxPRNG", 1.0, "A Linux-specific random number provider that uses /dev/urandom");
            // /dev/urandom is registered as the SHA1PRNG implementation
            put("SecureRandom.SHA1PRNG", LinuxPRNGSecureRandom.class.getName());
            put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
        }
    }

    /**
     * A {@link SecureRandomSpi SecureRandomSpi} that uses {@code /dev/urandom} as its source.
     */
    public static class LinuxPRNGSecureRandom extends SecureRandomSpi {

        /**
         * File to open for reading in Linux that provides secure randomness.
         */
        private static final File urandomFile = new File("/dev/urandom");

        /**
         * Lock used to ensure no more than one instance of the /dev/urandom is open. Opening a
         * single instance of /dev/urandom and synchronizing access to it also helps with keeping
         * FD (open filed descriptor) count low.
         */
        private static final Object lock = new Object();

        /**
         * Input stream for reading from {@code /dev/urandom}.
         */
        private static DataInputStream inputStream;

        /**
         * Output stream for writing to {@code /dev/urandom}.
         */
        private static OutputStream outputStream;

        /**
         * Whether this engine instance has been seeded.
         * {@code true} if seeded. Otherwise {@code false}.
         */
        private boolean seeded;

        /**
         * Returns the shared input stream of {@code /dev/urandom}, opening it if needed.
         *
         * @return input stream of {@code /dev/urandom}
         * @throws SecurityException thrown if the file could not be opened for reading.
         */
        private DataInputStream getInputStream() {
            // One stream is opened lazily and shared by all engine instances, so only one
            // descriptor is used however many SecureRandom objects exist.
            synchronized (lock) {
                if (inputStream == null) {
                    try {
                        inputStream = new DataInputStream(new FileInputStream(urandomFile));
                    } catch (IOException e) {
                        // An open failure is turned into an unchecked SecurityException.
                        throw new SecurityException("Failed to open " + urandomFile + " for reading", e);
                    }
                }
                return inputStream;
            }
        }

        /**
         * Returns the shared output stream of {@code /dev/urandom}, opening it if needed.
         *
         * @return output stream of {@code /dev/urandom}
         * @throws IOException if the file could not be opened for writing.
         */
        private OutputStream getOutputStream() throws IOException {
            synchronized (lock) {
                if (outputStream == null) {
                    // A failure here reaches engineSetSeed, which only logs it.
                    outputStream = new FileOutputStream(urandomFile);
                }
                return outputStream;
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int size) {
            // The seed comes from the same /dev/urandom stream. A size of 0 gives an empty array.
            byte[] seed = new byte[size];
            engineNextBytes(seed);
            return seed;
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            // The first request on each instance writes a fresh seed into /dev/urandom before
            // reading.
            if (!seeded) { //for each new instance of Secure Random set the file secure seed
                engineSetSeed(generateSeed());
            }
            try {
                DataInputStream in;
                // getInputStream takes the same lock again; Java monitors are reentrant, so this
                // does not deadlock.
                synchronized (lock) {
                    in = getInputStream();
                }
                // Reads are serialized on the shared stream, so concurrent callers each receive a
                // whole, non-overlapping chunk.
                synchronized (in) {
                    // readFully blocks until the array is full, or throws EOFException, which is
                    // an IOException.
                    in.readFully(bytes);
                }
            } catch (IOException e) {
                throw new SecurityException("Failed to read from " + urandomFile, e);
            }
        }

        @Override
        protected void engineSetSeed(byte[] bytes) {
            try {
                OutputStream out;
                synchronized (lock) {
                    out = getOutputStream();
                }
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // /dev/urandom may not be writable. Log and ignore.
                Log.getInstance(PRNGFixes.class).w("Failed to mix seed into " + urandomFile, e);
            } finally {
                // Set even when the write failed, so an unwritable /dev/urandom is not retried on
                // every call.
                seeded = true;
            }
        }
    }

    /**
     * Applies Android OpenSSL PRNG fix.
     */
    private static void applyOpenSSLFix() throws SecurityException {
        // Runs only from JELLY_BEAN through JELLY_BEAN_MR2; all other versions return.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                || (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            Log.getInstance(PRNGFixes.class).d("applyOpenSSLFix not needed");
            // No need to apply the fix
            return;
        }
        Log.getInstance(PRNGFixes.class).d("applyOpenSSLFix needed");
        try {
            // Mix in the device- and invocation-specific seed.
            Class<?> clazz = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            Method method = clazz.getMethod("RAND_seed", byte[].class);

            // RAND_seed is static, so the receiver is null.
            method.invoke(null, generateSeed());

            // Mix output of Linux PRNG into OpenSSL's PRNG
            int bytesRead = (Integer) Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto")
                    .getMethod("RAND_load_file", String.class, long.class).invoke(null, "/dev/urandom", 1024);
            if (bytesRead != 1024) {
                throw new IOException("Unexpected number of bytes read from Linux PRNG: " + bytesRead);
            }
            Log.getInstance(PRNGFixes.class).d("applyOpenSSLFix successful");
        } catch (Exception e) {
            // Any failure, including a missing class or method, is wrapped so apply() fails.
            throw new SecurityException("Failed to seed OpenSSL PRNG", e);
        }
    }

    /**
     * Generates the seed from time, process ids and device-specific data.
     *
     * @return the seed.
     */
    private static byte[] generateSeed() {
        try {
            ByteArrayOutputStream seedBuffer = new ByteArrayOutputStream();
            DataOutputStream seedBufferOut =
                    new DataOutputStream(seedBuffer);
            // Layout: 8 bytes of time, 8 of nanoTime, 4 of pid, 4 of uid, then the device seed.
            // With a 40-byte device seed the result is 24 + 40 = 64 bytes.
            seedBufferOut.writeLong(System.currentTimeMillis());
            seedBufferOut.writeLong(System.nanoTime());
            seedBufferOut.writeInt(Process.myPid());
            seedBufferOut.writeInt(Process.myUid());
            seedBufferOut.write(seed);
            seedBufferOut.close();
            return seedBuffer.toByteArray();
        } catch (IOException e) {
            throw new SecurityException("Failed to generate seed", e);
        }
    }

    /**
     * Gets the hardware serial number of this device.
     *
     * @return serial number or {@code null} if not available.
     */
    private static String getDeviceSerialNumber() {
        try {
            // Read via reflection; any failure is logged and treated as having no serial.
            return (String) Build.class.getField("SERIAL").get(null);
        } catch (Exception e) {
            Log.getInstance(PRNGFixes.class).e("getDeviceSerialNumber", e);
            return null;
        }
    }

    static {
        // Used to seed the PRNG
        StringBuilder sbSeed = new StringBuilder();
        // A null fingerprint or serial is skipped, so the seed may hold only one of them or
        // neither.
        String fingerprint = Build.FINGERPRINT;
        if (fingerprint != null) {
            sbSeed.append(fingerprint);
        }
        String serial = getDeviceSerialNumber();
        if (serial != null) {
            sbSeed.append(serial);
        }

        try {
            // UTF-8 is always present on Java platforms; the catch exists only because the
            // exception is checked.
            seed = sbSeed.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 encoding not supported");
        }
    }
}
