/*
 * Wraps BiometricEncryptor for a native owner identified by a pointer. Encryption, decryption and
 * biometric removal run on the Java side, and each callback reports its outcome through a native
 * method that receives the stored pointer. Success paths map to onEncryptionSuccess,
 * onDecryptionSuccess and onRemoveBioSuccess, while all three error paths share onFail with the
 * error code, sub-code and message. After invalidateNative, callbacks still fire but pass 0 as the
 * pointer.
 */
package com.quararix.poker;

import android.app.Activity;

public class NativeBiometricEncryptor
{
    /**
     * Read when a callback fires, not when the operation starts; volatile so that a reset made by
     * invalidateNative on one thread is seen by a callback running on another.
     */
    private volatile long m_ptr;

    public NativeBiometricEncryptor(long nativePointer)
    {
        m_ptr = nativePointer;
    }

    public boolean isBiometricStrongAvailable(Activity activity)
    {
        return BiometricEncryptor.isBiometricStrongAvailable(activity);
    }

    public void encrypt(Activity activity, byte[] encryptedKey)
    {
      BiometricEncryptor.encrypt(activity, encryptedKey, new BiometricEncryptor.EncryptCallback()
        {
            @Override
            public void onSuccess(byte[] encData, byte[] initializationVector)
            {
                onEncryptionSuccess(m_ptr, encData, initializationVector);
            }

            @Override
            public void onError(int errorCode, int errorSubCode, CharSequence errString)
            {
                onFail(m_ptr, errorCode, errorSubCode, errString.toString());
            }
        });
    }

    private native void onEncryptionSuccess(long ptr, byte[] encData, byte[] initializationVector);

    public void decrypt(Activity activity, byte[] encryptedData, byte[] initializationVector)
    {
        BiometricEncryptor.decrypt(activity, encryptedData, initializationVector, new BiometricEncryptor.DecryptCallback()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                onDecryptionSuccess(m_ptr, data);
            }

            @Override
            public void onError(int errorCode, int errorSubCode, CharSequence errString)
            {
                onFail(m_ptr, errorCode, errorSubCode, errString.toString());
            }
        });
    }

    private native void onDecryptionSuccess(long ptr, byte[] data);

    public void removeBiometricSupport(Activity activity)
    {
        BiometricEncryptor.removeBiometricSupport(activity, new BiometricEncryptor.ClearCallback()
        {
            @Override
            public void onSuccess()
            {
                onRemoveBioSuccess(m_ptr);
            }

            @Override
            public void onError(int errorCode, int errorSubCode, CharSequence errString)
            {
                onFail(m_ptr, errorCode, errorSubCode, errString.toString());
            }
        });
    }

    private native void onRemoveBioSuccess(long ptr);

    private native void onFail(long ptr, int errorCode, int errorSubCode, String errString);

    /**
     * Does not cancel pending operations; it only changes the pointer that their callbacks pass.
     */
    public void invalidateNative()
    {
        m_ptr = 0;
    }
}
