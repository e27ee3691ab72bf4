// Stand-in for the maker's plugin library (de.melvinia.plugin), which can't be had: see README.md.
package de.melvinia.plugin.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a key made from the hash (SHA-256); the random IV is kept in front of the cipher
 * text, and both are given as Base64 text.
 */
public class Encryption {

    private static final int IV_LENGTH = 12;

    public static String encrypt(String value, String hash) throws Exception {

        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);

        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, hash, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));

        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());

    }

    /**
     * Throws where the hash is another one or the value is no such encryption.
     */
    public static String decrypt(String value, String hash) throws Exception {

        byte[] data = Base64.getDecoder().decode(value);

        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, hash, data).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);

        return new String(decrypted, StandardCharsets.UTF_8);

    }

    private static Cipher cipher(int mode, String hash, byte[] iv) throws Exception {

        byte[] key = MessageDigest.getInstance("SHA-256").digest(hash.getBytes(StandardCharsets.UTF_8));

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv, 0, IV_LENGTH));

        return cipher;

    }
}
