/*
 * Supplies what the fingerprint code injects: the context given at construction, system services
 * looked up from that context, and the default preferences. It also supplies a key store, an AES
 * key generator and an AES/CBC/PKCS7 cipher. No provider is scoped, so each injection builds a new
 * instance. Each crypto provider turns a checked lookup failure into a RuntimeException, so
 * injection fails at once instead of handing out null.
 */
package com.samsung.sphoto.module.fingerprint;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.security.keystore.KeyProperties;

import com.samsung.sphoto.MainActivity;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

import dagger.Module;
import dagger.Provides;

/**
 * Dagger module of the fingerprint lock: the platform services, the Android key store, an AES key
 * generator in it and the matching AES/CBC/PKCS7 cipher, and the default preferences.
 */
@Module(library = true, injects = {MainActivity.class})
public class FingerprintModule {

    // The provider name is used for both the key store and the key generator, so generated keys
    // live in the store that providesKeystore returns.
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    private final Context mContext;

    public FingerprintModule(Context context) {
        mContext = context;
    }

    @Provides
    public Context providesContext() {
        return mContext;
    }

    @Provides
    public FingerprintManager providesFingerprintManager(Context context) {
        return context.getSystemService(FingerprintManager.class);
    }

    @Provides
    public KeyguardManager providesKeyguardManager(Context context) {
        return context.getSystemService(KeyguardManager.class);
    }

    @Provides
    public KeyStore providesKeystore() {
        try {
            // The store comes back unloaded, so load must be called on it before any key is read.
            return KeyStore.getInstance(ANDROID_KEY_STORE);
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
    }

    @Provides
    public KeyGenerator providesKeyGenerator() {
        try {
            // The key generator belongs to the key store provider, so its keys are made and held
            // by the platform key store rather than in app memory.
            return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
    }

    @Provides
    public Cipher providesCipher() {
        try {
            // This builds the transformation "AES/CBC/PKCS7Padding". The cipher is returned
            // uninitialized and needs init with a key from the store before use.
            return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
    }

    @Provides
    public SharedPreferences providesSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
