package com.drametix.api.util;

import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts whole config files shared with the companion apps:
 * AES/CBC/PKCS5Padding, the 16-byte IV stands before the cipher text. The key is the device's own,
 * provisioned with it in the system property {@value #KEY_PROPERTY} (Base64); none stands in the code.
 */
public class Encryption {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final String KEY_PROPERTY = "ro.drametix.config_key";

    /**
     * The key is read on every call. An unset or empty property throws GeneralSecurityException.
     * The decoded key must be 16, 24 or 32 bytes, or init throws InvalidKeyException.
     */
    private static SecretKeySpec getKey() throws GeneralSecurityException {
        String key = SystemProperties.get(KEY_PROPERTY);
        if (TextUtils.isEmpty(key))
            throw new GeneralSecurityException("The device has no config key");
        return new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES");
    }

    public static byte[] Encrypt(byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV on each call makes the same plain text encrypt differently each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain);
        // Layout is IV then body. For example, 20 plain bytes pad to a 32-byte body, giving 48
        // bytes in all.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + body.length);
        System.arraycopy(body, 0, result, IV_LENGTH, body.length);
        return result;
    }

    public static byte[] Decrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The data must hold at least the 16-byte IV. Shorter input makes IvParameterSpec throw
        // IllegalArgumentException, which is not a GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
