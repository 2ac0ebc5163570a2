/*
 * Encrypts and decrypts small byte arrays with one AES key kept in the Android keystore, and
 * releases each cipher only after the user passes a system biometric prompt. The static encrypt
 * and decrypt each build a fresh Api28Flow. That flow first initialises the cipher, creating the
 * key on first use, then shows a prompt bound to that cipher through a CryptoObject, and runs
 * doFinal once authentication succeeds. Encryption returns the ciphertext with the IV the cipher
 * chose, and decryption needs both back. Errors arrive through the callbacks as a code plus a
 * sub-code.
 */
package com.quararix.poker;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Keystore-based encrypt/decrypt with BiometricPrompt.
 * Uses AndroidKeyStore AES/CBC/PKCS7 with user-auth required per operation.
 */
public final class BiometricEncryptor {

    /**
     * onSuccess gets the ciphertext and its IV; onError gets ERR_COMMON or ERR_KEY_INVALIDATED
     * with a sub-code that tells which step failed.
     */
    public interface EncryptCallback {
        void onSuccess(byte[] encrypted, byte[] iv);
        void onError(int errorCode, int subCode, CharSequence msg);
    }
    public interface DecryptCallback {
        void onSuccess(byte[] plaintext);
        void onError(int errorCode, int subCode, CharSequence msg);
    }
    public interface ClearCallback {
        void onSuccess();
        void onError(int errorCode, int subCode, CharSequence msg);
    }

    /**
     * Sub-codes under ERR_COMMON: -2 means cipher init failed, -3 means doFinal failed, and 10
     * means the negative button was pressed; any other value is the BiometricPrompt error code
     * passed through unchanged.
     */
    public static final int ERR_COMMON = -1;
    /**
     * Used when cipher init reports the key permanently invalidated. By then the key is already
     * deleted, so the next call creates a new key, and data encrypted with the old key can no
     * longer be decrypted.
     */
    public static final int ERR_KEY_INVALIDATED = -20;

    /**
     * Same shape as onError in all three callbacks, so buildPrompt can report a cancel through
     * either flow's callback via cb::onError.
     */
    @FunctionalInterface private interface ErrorConsumer {
        void accept(int code, int sub, CharSequence msg);
    }

    private static final class Api28Flow {
        private static final String KEY_NAME = "TOKEN_KEY_AES";
        private static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";

        private final Activity activity;
        /**
         * Runs the prompt callbacks and the negative button, so results arrive on this background
         * thread, not the UI thread. A new flow, and so a new executor, is built per call; its
         * thread ends after a second without work.
         */
        private final Executor executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

        Api28Flow(Activity activity) { this.activity = activity; }

        void encrypt(byte[] plaintext, EncryptCallback cb) {
            final Cipher c;
            try {
                // Initialising before the prompt lets an invalidated or unusable key be reported
                // without showing the prompt at all.
                c = initCipherEncrypt();
            } catch (KeyPermanentlyInvalidatedException kpie) {
                cb.onError(ERR_KEY_INVALIDATED, 0,
                        "Cipher init error: " + kpie.getMessage());
                return;
            } catch (Exception e) {
                cb.onError(ERR_COMMON, -2,
                        "Cipher init error: " + e.getMessage());
                return;
            }

            final BiometricPrompt.AuthenticationCallback promptCallback =
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            cb.onError(ERR_COMMON, errorCode, errString);
                        }
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            try {
                                byte[] out = c.doFinal(plaintext);
                                // With no IV given at init, the cipher picked a random one, so it
                                // must be read from this same cipher and stored beside the output.
                                byte[] iv  = c.getIV();
                                cb.onSuccess(out, iv);
                            } catch (Exception e) {
                                cb.onError(ERR_COMMON, -3,
                                        "Encrypt failed: " + e.getMessage());
                            }
                        }
                    };

            buildPrompt(JavaToCppCalls.qsNls("common-string.confirm-biometry.encryption-subtitle"), cb::onError)
                    .authenticate(new BiometricPrompt.CryptoObject(c), new CancellationSignal(), executor, promptCallback);
        }

        void decrypt(byte[] encrypted, byte[] iv, DecryptCallback cb) {
            final Cipher c;
            try {
                // The IV must be the one returned by encrypt; any other IV, or another key, makes
                // the output wrong or makes doFinal fail.
                c = initCipherDecrypt(iv);
            } catch (KeyPermanentlyInvalidatedException kpie) {
                cb.onError(ERR_KEY_INVALIDATED, 0,
                        "Cipher init error: " + kpie.getMessage());
                return;
            } catch (Exception e) {
                cb.onError(ERR_COMMON, -2,
                        "Cipher init error: " + e.getMessage());
                return;
            }

            final BiometricPrompt.AuthenticationCallback promptCallback =
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            cb.onError(ERR_COMMON, errorCode, errString);
                        }
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            try {
                                byte[] out = c.doFinal(encrypted);
                                cb.onSuccess(out);
                            } catch (Exception e) {
                                cb.onError(ERR_COMMON, -3,
                                        "Decrypt failed: " + e.getMessage());
                            }
                        }
                    };

            buildPrompt(JavaToCppCalls.qsNls("common-string.confirm-biometry.decryption-subtitle"), cb::onError)
                    .authenticate(new BiometricPrompt.CryptoObject(c), new CancellationSignal(), executor, promptCallback);
        }

        /**
         * The negative button's listener reports ERR_COMMON with sub-code 10 through the given
         * error consumer, and it runs on the same executor as the prompt callbacks.
         */
        private BiometricPrompt buildPrompt(String subtitle, ErrorConsumer errorCallback) {
            return new BiometricPrompt.Builder(activity)
                    .setTitle(JavaToCppCalls.qsNls("common-string.confirm-biometry.title"))
                    .setSubtitle(subtitle)
                    .setNegativeButton(JavaToCppCalls.qsNls("common-string.cancel"), executor, (d, w) ->
                            errorCallback.accept(ERR_COMMON, 10, "Cancelled"))
                    .build();
        }

        private Cipher initCipherEncrypt() throws Exception {
            final SecretKey key = getOrCreateKey();
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            try {
                // An invalidated key is deleted before the exception is rethrown, so the next
                // getOrCreateKey generates a fresh key instead of failing the same way again.
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } catch (KeyPermanentlyInvalidatedException kpie) {
                deleteKeySilently();
                throw kpie;
            }
            return cipher;
        }

        private Cipher initCipherDecrypt(byte[] iv) throws Exception {
            final SecretKey key = getOrCreateKey();
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            try {
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            } catch (KeyPermanentlyInvalidatedException kpie) {
                deleteKeySilently();
                throw kpie;
            }
            return cipher;
        }

        private SecretKey getOrCreateKey() throws Exception {
            // AndroidKeyStore must be loaded, with a null parameter, before its entries can be
            // read.
            final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            // The key is created only when missing, so encrypt and decrypt share one key across
            // calls until it is deleted.
            if (!ks.containsAlias(KEY_NAME)) {
                final KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // User authentication is required and no validity duration is set, so each cipher
                // use needs its own prompt. Enrolling another biometric leaves the key valid.
                final KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                        KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setUserAuthenticationRequired(true)
                        .setInvalidatedByBiometricEnrollment(false)
                        .build();
                kg.init(spec);
                kg.generateKey();
            }
            // AndroidKeyStore entries take no password, hence null.
            return (SecretKey) ks.getKey(KEY_NAME, null);
        }

        /**
         * Errors are swallowed because this runs just before the original exception is rethrown.
         */
        private static void deleteKeySilently() {
            try {
                final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                if (ks.containsAlias(KEY_NAME)) {
                    ks.deleteEntry(KEY_NAME);
                }
            } catch (Exception ignore) {}
        }
    }

    /**
     * Reports whether a biometric is usable right now. Android 11 and later ask for
     * BIOMETRIC_STRONG, Android 10 uses the no-argument canAuthenticate because the authenticator
     * filter came in Android 11, and earlier versions answer false.
     */
    public static boolean isBiometricStrongAvailable(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricManager bm = activity.getSystemService(BiometricManager.class);
            int res = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    ? bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    : bm.canAuthenticate();
            return res == BiometricManager.BIOMETRIC_SUCCESS;
        } else {
            return false;
        }
    }

    /**
     * Deletes the Api28Flow.KEY_NAME key. Success is reported even when no key exists, and
     * keystore failures use code -10.
     */
    public static void removeBiometricSupport(Activity activity, ClearCallback callback) {
        try {
            final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            if (ks.containsAlias(Api28Flow.KEY_NAME)) {
                ks.deleteEntry(Api28Flow.KEY_NAME);
            }
            callback.onSuccess();
        } catch (Exception e) {
            callback.onError(-10, 0, "Keystore error: " + e.getMessage());
        }
    }

    /**
     * For cipher init errors the callback runs at once on the calling thread; prompt results come
     * later on the flow's executor thread.
     */
    public static void encrypt(Activity activity, byte[] plaintext, EncryptCallback cb) {
        new Api28Flow(activity).encrypt(plaintext, cb);
    }

    public static void decrypt(Activity activity, byte[] encrypted, byte[] iv, DecryptCallback cb) {
        new Api28Flow(activity).decrypt(encrypted, iv, cb);
    }
}
