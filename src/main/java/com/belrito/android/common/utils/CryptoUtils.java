/*
 * encrypt and decrypt are a pair that share the key() derivation. The stored form is Base64,
 * without line breaks, of a 12-byte IV followed by the GCM ciphertext and its 16-byte tag. key()
 * creates and stores the random secret on first use, then derives a 128-bit AES key with PBKDF2,
 * salting with the name. decrypt reports every kind of failure as an empty string rather than
 * throwing.
 */
package com.belrito.android.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values the app stores (passwords, restore information) with AES-GCM. The key is derived from a
 * random secret kept in this installation's private preferences and the name the value belongs to
 * (for example the user), so a value decrypts only under the name it was encrypted with.
 */
public class CryptoUtils {

    private static final String PREFERENCES = "crypto";
    private static final String SECRET = "secret";
    /**
     * Twelve bytes is the standard GCM nonce length, and decrypt reads back exactly this many
     * bytes as the IV.
     */
    private static final int IV_LENGTH = 12;

    public static String encrypt(Context context, String name, String value) {
        // Null stays null here, while decrypt returns "" for null or empty input.
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call means encrypting the same value twice gives different
            // strings, and GCM must not reuse a nonce under one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(context, name), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // For example, "abc" gives 12 + 3 + 16 = 31 bytes, which Base64 encodes as 44
            // characters.
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Any cipher or key failure becomes an unchecked exception, so callers never get a
            // partial result.
            throw new IllegalStateException(e);
        }
    }

    /** Returns the decrypted value, or "" when there is none or it does not decrypt under this name. */
    public static String decrypt(Context context, String name, String encryptedValue) {
        if (TextUtils.isEmpty(encryptedValue)) {
            return "";
        }
        try {
            byte[] data = Base64.decode(encryptedValue, Base64.NO_WRAP);
            // Twelve bytes or fewer cannot hold any ciphertext after the IV, so the input is
            // rejected before the cipher sees it.
            if (data.length <= IV_LENGTH) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(context, name), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    private static SecretKeySpec key(Context context, String name) throws GeneralSecurityException {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String secret;
        // The lock keeps two concurrent first calls from each creating a secret, where the second
        // would overwrite the first and leave values that no longer decrypt.
        synchronized (CryptoUtils.class) {
            secret = preferences.getString(SECRET, null);
            if (secret == null) {
                byte[] random = new byte[32];
                new SecureRandom().nextBytes(random);
                secret = Base64.encodeToString(random, Base64.NO_WRAP);
                // commit writes synchronously, so the secret is stored before any value is
                // encrypted under it.
                preferences.edit().putString(SECRET, secret).commit();
            }
        }
        byte[] salt = (name == null ? "" : name).getBytes(StandardCharsets.UTF_8);
        // PBEKeySpec rejects an empty salt, so a null or empty name uses a one-byte salt, and the
        // two derive the same key. 1000 iterations with a 128-bit output give an AES-128 key.
        PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt.length == 0 ? new byte[1] : salt, 1000, 128);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
