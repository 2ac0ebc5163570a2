// Stand-in for the native Qt client's side of NativeBiometricEncryptor: records each result.
package nativeclient;

import com.quararix.poker.NativeBiometricEncryptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeBiometricEncryptor.class)
public class ShadowNativeBiometricEncryptor {

    @Implementation
    protected void onEncryptionSuccess(long ptr, byte[] encData, byte[] initializationVector) {
        // The arrays are kept by reference, so a caller that changes them later also changes the
        // recorded call.
        NativeCalls.record("onEncryptionSuccess", ptr, encData, initializationVector);
    }

    @Implementation
    protected void onDecryptionSuccess(long ptr, byte[] data) {
        NativeCalls.record("onDecryptionSuccess", ptr, data);
    }

    @Implementation
    protected void onRemoveBioSuccess(long ptr) {
        NativeCalls.record("onRemoveBioSuccess", ptr);
    }

    @Implementation
    protected void onFail(long ptr, int errorCode, int errorSubCode, String errString) {
        NativeCalls.record("onFail", ptr, errorCode, errorSubCode, errString);
    }
}
