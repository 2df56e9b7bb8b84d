// Stand-in for BiometricPromptManager (com.nestia.biometriclib, not served): the checks ask the framework's
// FingerprintManager and KeyguardManager; authenticate() shows androidx.biometric's BiometricPrompt.
package com.nestia.biometriclib;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

public class BiometricPromptManager {

    public interface OnBiometricIdentifyCallback {
        void onSucceeded();

        /** A finger was read but not recognised; the prompt stays up. */
        void onFailed();

        void onError(int code, String reason);

        void onCancel();
    }

    private final FragmentActivity activity;

    private BiometricPromptManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public static BiometricPromptManager from(FragmentActivity activity) {
        return new BiometricPromptManager(activity);
    }

    @SuppressWarnings("deprecation")
    private FingerprintManager fingerprintManager() {
        return (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public boolean isHardwareDetected() {
        FingerprintManager manager = fingerprintManager();
        return manager != null && manager.isHardwareDetected();
    }

    @SuppressWarnings("deprecation")
    public boolean hasEnrolledFingerprints() {
        FingerprintManager manager = fingerprintManager();
        return manager != null && manager.hasEnrolledFingerprints();
    }

    public boolean isKeyguardSecure() {
        KeyguardManager manager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        return manager != null && manager.isKeyguardSecure();
    }

    public void authenticate(final OnBiometricIdentifyCallback callback) {
        BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        callback.onSucceeded();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onFailed();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        if (errorCode == BiometricPrompt.ERROR_USER_CANCELED
                                || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                || errorCode == BiometricPrompt.ERROR_CANCELED) {
                            callback.onCancel();
                        } else {
                            callback.onError(errorCode, errString.toString());
                        }
                    }
                });
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Fingerprint")
                .setDescription("Touch the fingerprint sensor")
                .setNegativeButtonText("Cancel")
                .build());
    }
}
