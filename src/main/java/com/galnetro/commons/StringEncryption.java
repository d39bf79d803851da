package com.galnetro.commons;

import android.content.Context;
import android.util.Base64;

import com.galnetro.commons.api.credentials.Credentials;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what is saved in public storage with a key derived from the unique device ID, so only
 * the apps sharing that ID can read it. AES-GCM, stored as Base64 of the IV followed by the
 * ciphertext.
 */
public class StringEncryption {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    public static String encrypt(Context context, String plainText) throws Exception {
        return encrypt(plainText, Credentials.getUniqueDeviceID(context));
    }

    public static String decrypt(Context context, String encrypted) throws Exception {
        return decrypt(encrypted, Credentials.getUniqueDeviceID(context));
    }

    /**
     * True when the given device ID is the one the text was encrypted with.
     */
    public static boolean canDecrypt(String encrypted, String deviceId) {
        try {
            // Any failure, malformed Base64 included, counts as the text not belonging to this ID.
            decrypt(encrypted, deviceId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String encrypt(String plainText, String deviceId) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random 12-byte IV for every call, since GCM must never reuse an IV with one key;
        // the same text encrypts differently each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keyFor(deviceId), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // IV first, then the ciphertext with its 16-byte tag; for example 5 bytes of text give 12
        // + 5 + 16 = 33 bytes, 44 Base64 characters.
        return Base64.encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array(), Base64.NO_WRAP);
    }

    private static String decrypt(String encrypted, String deviceId) throws Exception {
        byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read back from the first 12 bytes. A wrong key or altered bytes fail the tag
        // check in doFinal and throw.
        cipher.init(Cipher.DECRYPT_MODE, keyFor(deviceId), new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec keyFor(String deviceId) throws Exception {
        // SHA-256 of the ID's UTF-8 bytes gives a 32-byte AES key, so equal IDs always yield the
        // same key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(key, "AES");
    }
}
