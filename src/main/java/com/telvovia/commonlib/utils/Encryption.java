/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding and computes MD5 digests, turning byte
 * results into Base64 or hex text as the STRING_CONVERT_METHOD constants select. encrypt puts a
 * fresh random 16-byte IV in front of the ciphertext and decrypt reads it back from the front, so
 * the stored text carries its own IV. The string cipher methods catch every failure and return
 * null, while genKey and getMD5 let exceptions reach the caller.
 */
package com.telvovia.commonlib.utils;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
    private static final String RANDOM_ALGORITHM = "SHA1PRNG";
    private static final String KEY_ALGORITHM = "AES";
    private static final String DATA_ALGORITHM = "AES/CBC/PKCS5Padding";
    /**
     * IV length written by encrypt and stripped by decrypt; both sides must agree, so changing it
     * makes existing ciphertext unreadable.
     */
    private static final int KEY_LENGTH = 16;

    public final static int STRING_CONVERT_METHOD_BASE64 = 0;
    public final static int STRING_CONVERT_METHOD_HEX = 1;

    public static String encryptString(final String value, final String key, final int stringConvertMethod) {
        // The key string becomes bytes in the default charset and must come to 16, 24 or 32 bytes,
        // or cipher init fails and null is returned.
        return encryptString(value, key.getBytes(), stringConvertMethod);
    }

    public static String decryptString(final String encryptedString, final String key, final int stringConvertMethod) {
        return decryptString(encryptedString, key.getBytes(), stringConvertMethod);
    }

    public static String encryptString(final String value, final byte[] key, final int stringConvertMethod) {
        String result = null;
        // Null or empty input returns null. An unknown convert method throws inside the try, so it
        // is logged and also ends in null instead of reaching the caller.
        if (!android.text.TextUtils.isEmpty(value)) {
            try {
                // Example: 5 text bytes pad to one 16-byte block, giving 16 IV bytes plus 16
                // cipher bytes, 32 bytes in all before text encoding.
                final byte[] encrypted = encrypt(key, value.getBytes());
                switch (stringConvertMethod) {
                    case STRING_CONVERT_METHOD_BASE64:
                        result = Base64.encodeToString(encrypted, Base64.DEFAULT);
                        break;
                    case STRING_CONVERT_METHOD_HEX:
                        result = HexUtils.encodeHexString(encrypted);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid stringConvertMethod: " + stringConvertMethod);
                }
            } catch (final Exception e) {
                Log.e("ERROR", e);
            }
        }
        return result;
    }

    public static String decryptString(final String encryptedString, final byte[] key, final int stringConvertMethod) {
        String result = null;
        // Every failure below, such as bad encoding, input shorter than 16 bytes, a wrong key or
        // bad padding, is swallowed and null is returned.
        if (!android.text.TextUtils.isEmpty(encryptedString)) {
            try {
                byte[] encrypted = null;
                switch (stringConvertMethod) {
                    case STRING_CONVERT_METHOD_BASE64:
                        encrypted = Base64.decode(encryptedString.getBytes(), Base64.DEFAULT);
                        break;
                    case STRING_CONVERT_METHOD_HEX:
                        encrypted = HexUtils.decodeHexString(encryptedString);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid stringConvertMethod: " + stringConvertMethod);
                }
                // Bytes become text in the default charset, mirroring value.getBytes() in
                // encryptString.
                result = new String(decrypt(key, encrypted));
            } catch (final Exception e) {
            }
        }
        return result;
    }

    /**
     * Returns the 16 encoded bytes of a 128-bit AES key drawn from a SHA1PRNG seeded with the
     * seed's default-charset bytes, for use with the byte[] key overloads.
     */
    @SuppressLint("TrulyRandom")
    public static byte[] genKey(final String seed) throws Exception {
        final KeyGenerator kgen = KeyGenerator.getInstance(KEY_ALGORITHM);
        final SecureRandom sr = SecureRandom.getInstance(RANDOM_ALGORITHM);
        sr.setSeed(seed.getBytes());
        kgen.init(128, sr);
        final SecretKey skey = kgen.generateKey();
        final byte[] result = skey.getEncoded();
        return result;
    }

    /**
     * Hashes the UTF-8 bytes to a 16-byte MD5 digest; here an unknown convert method throws to the
     * caller.
     */
    public static String getMD5(final String str, final int stringConvertMethod) throws Exception {
        String result = null;
        final MessageDigest digest = MessageDigest.getInstance("MD5");
        final byte[] md5 = digest.digest(str.getBytes("UTF-8"));
        switch (stringConvertMethod) {
            case STRING_CONVERT_METHOD_BASE64:
                result = Base64.encodeToString(md5, Base64.DEFAULT);
                break;
            case STRING_CONVERT_METHOD_HEX:
                result = HexUtils.encodeHexString(md5);
                break;
            default:
                throw new IllegalArgumentException("Invalid stringConvertMethod: " + stringConvertMethod);
        }
        return result;
    }


    private static byte[] encrypt(final byte[] input, final byte[] value) throws Exception {

        final SecretKeySpec skeySpec = new SecretKeySpec(input, KEY_ALGORITHM);
        final Cipher cipher = Cipher.getInstance(DATA_ALGORITHM);
        final byte[] aesInitialisationVector = generateIv();
        final IvParameterSpec algorithmParameterSpec = new IvParameterSpec(aesInitialisationVector);
        // A new IV on every call means the same text and key give different output each time.
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, algorithmParameterSpec);
        final byte[] encryptedValue = cipher.doFinal(value);
        final byte[] messageAuthenticationKey = new byte[aesInitialisationVector.length + encryptedValue.length];
        System.arraycopy(aesInitialisationVector, 0, messageAuthenticationKey, 0, aesInitialisationVector.length);
        System.arraycopy(encryptedValue, 0, messageAuthenticationKey, aesInitialisationVector.length, encryptedValue.length);
        return messageAuthenticationKey;
    }

    private static byte[] decrypt(final byte[] input, final byte[] value) throws Exception {
        final SecretKeySpec skeySpec = new SecretKeySpec(input, KEY_ALGORITHM);
        final Cipher cipher = Cipher.getInstance(DATA_ALGORITHM);
        // The first KEY_LENGTH bytes are the IV and the remainder is the ciphertext.
        final AlgorithmParameterSpec algorithmParameterSpec = new IvParameterSpec(value, 0, KEY_LENGTH);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, algorithmParameterSpec);
        final byte[] returnValue = cipher.doFinal(value, KEY_LENGTH, value.length - KEY_LENGTH);
        return returnValue;
    }

    /**
     * Returns null if the generator cannot be created, which makes the IvParameterSpec in encrypt
     * throw.
     */
    private static byte[] generateIv() {
        byte[] result = null;
        try {
            final SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            result = new byte[KEY_LENGTH];
            random.nextBytes(result);
        } catch (final Exception e) {
        }
        return result;
    }

}
