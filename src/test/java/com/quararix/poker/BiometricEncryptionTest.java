/*
 * Tests NativeBiometricEncryptor against a fresh keystore provider and Robolectric's biometric
 * shadows. The encryptor hands its results to the native side from the prompt's executor thread,
 * so awaitResult polls NativeCalls for calls whose names start with "on", counting them from the
 * start of the test. encryptSecret runs one confirmed encryption and returns the ciphertext and IV
 * that the other tests decrypt, corrupt or truncate. The tests cover availability following the
 * sensor, a round trip, error codes, and key removal.
 */
package com.quararix.poker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;

import androidkeystore.AndroidKeyStoreProvider;

import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import nativeclient.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BiometricEncryptionTest {

    private static final byte[] SECRET = "token".getBytes();

    private MainActivity m_activity;
    private NativeBiometricEncryptor m_encryptor;

    @Before
    public void setUp() throws Exception {
        // The device: a fresh keystore, and a sensor that can authenticate strongly.
        Security.removeProvider("AndroidKeyStore");
        // The provider is removed before it is added because Security.addProvider does nothing
        // when a provider with the same name is already installed.
        Security.addProvider(new AndroidKeyStoreProvider());
        m_activity = NativeClient.start();
        sensor().setCanAuthenticate(true);
        // 77 comes back as the first (long) argument of every callback, hence the 77L checks.
        m_encryptor = new NativeBiometricEncryptor(77);
    }

    private ShadowBiometricManager sensor() {
        return Shadow.extract(m_activity.getSystemService(BiometricManager.class));
    }

    /** Waits for the n-th result that the prompt's executor thread hands to the native side. */
    private static NativeCalls.Call awaitResult(int n) throws InterruptedException {
        // 500 tries of 10 ms each give the executor about five seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            List<NativeCalls.Call> results = NativeCalls.all();
            // Keeping only "on" calls leaves out log calls. n counts results across the whole
            // test, so later steps ask for 2, 3 and 4.
            results.removeIf(call -> !call.name.startsWith("on"));
            if (results.size() >= n) {
                return results.get(n - 1);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no result from the encryptor: " + NativeCalls.all());
    }

    private byte[][] encryptSecret() throws InterruptedException {
        m_encryptor.encrypt(m_activity, SECRET);
        // No result comes until the prompt is confirmed.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        NativeCalls.Call encrypted = awaitResult(1);
        assertEquals("onEncryptionSuccess", encrypted.name);
        assertEquals(77L, encrypted.args[0]);
        // args[1] is the ciphertext and args[2] the IV; decrypt takes them in that order.
        return new byte[][] {(byte[]) encrypted.args[1], (byte[]) encrypted.args[2]};
    }

    @Test
    public void strongBiometricsFollowTheSensor() {
        assertTrue(m_encryptor.isBiometricStrongAvailable(m_activity));
        sensor().setCanAuthenticate(false);
        assertFalse(m_encryptor.isBiometricStrongAvailable(m_activity));
    }

    @Test
    public void encryptedSecretDecryptsAfterTheUserConfirms() throws Exception {
        byte[][] encrypted = encryptSecret();
        m_encryptor.decrypt(m_activity, encrypted[0], encrypted[1]);
        assertEquals("common-string.confirm-biometry.title", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        assertEquals("common-string.confirm-biometry.decryption-subtitle", ShadowBiometricPrompt.getCurrentPrompt().getSubtitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();

        NativeCalls.Call decrypted = awaitResult(2);
        assertEquals("onDecryptionSuccess", decrypted.name);
        assertArrayEquals(SECRET, (byte[]) decrypted.args[1]);
        // The native call named qsNls has to be among the recorded calls after a successful
        // decryption.
        assertTrue(NativeClient.callNames().contains("qsNls"));
    }

    @Test
    public void failuresReachTheNativeSideWithTheirCodes() throws Exception {
        byte[][] encrypted = encryptSecret();
        m_encryptor.decrypt(m_activity, encrypted[0], encrypted[1]);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        // The prompt's error code 7 and its message reach onFail unchanged, after the handle and
        // -1.
        assertEquals("onFail[77, -1, 7, Too many attempts]", awaitResult(2).toString());

        // A clone, so the unchanged IV is still at hand for the truncated-ciphertext step below.
        byte[] wrongIv = encrypted[1].clone();
        wrongIv[15] ^= (byte) 0x80; // the padding byte of the only block can't be valid then
        m_encryptor.decrypt(m_activity, encrypted[0], wrongIv);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Authentication succeeds but decryption fails, and that case reports -3 where a prompt
        // error gives its own code. Only the first three arguments are compared.
        assertEquals(Arrays.asList(77L, -1, -3), Arrays.asList(awaitResult(3).args).subList(0, 3));

        m_encryptor.invalidateNative();
        m_encryptor.decrypt(m_activity, Arrays.copyOf(encrypted[0], 5), encrypted[1]);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(Arrays.asList(0L, -1, -3), Arrays.asList(awaitResult(4).args).subList(0, 3));
    }

    @Test
    public void removingBiometricSupportDeletesTheKey() throws Exception {
        encryptSecret();
        m_encryptor.removeBiometricSupport(m_activity);
        // A second removal, with the key already deleted, still reports success.
        m_encryptor.removeBiometricSupport(m_activity);
        assertEquals("[onRemoveBioSuccess[77], onRemoveBioSuccess[77]]", NativeCalls.named("onRemoveBioSuccess").toString());
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertFalse(keyStore.containsAlias("TOKEN_KEY_AES"));
    }
}
