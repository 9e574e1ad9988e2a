/*
 * Encrypts secrets for a server that supplies an RSA public key as a hex modulus and a hex
 * exponent. assymetricEncrypt RSA-encrypts a string directly. symmetricEncrypt instead makes a
 * fresh one-time AES-256 or DESede key, encrypts the secret with it, and then passes that key,
 * tagged with its algorithm name, through assymetricEncrypt, so both parts come back as hex in one
 * result. Checked crypto failures are rethrown as TableauRuntimeException, and the class holds no
 * state.
 */
package com.elverel.tabcmd;

import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.StringUtils;

public final class EncryptionUtils {
    private EncryptionUtils() {}

    /**
     * Key length in bits for the AES generator; 256 bits gives a 32-byte key, which is 64 hex
     * characters in the key string.
     */
    private static final int AES_KEY_SIZE = 256;
    /**
     * Nonce length in bytes for GCM; the nonce is prepended to the output, so a reader must split
     * off the first 12 bytes (24 hex characters).
     */
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH = 16;

    /**
     * Pairs the hex ciphertext of the secret with the hex RSA ciphertext of the one-time key it
     * was encrypted under; symmetricEncrypt fills both fields.
     */
    public static class PublicKeyEncryptionResult {
        public String encryptedPassword;
        public String encryptedSecretKey;
    }

    /**
     * Returns null for a null password; otherwise the UTF-8 bytes are encrypted in a single
     * doFinal call under the provider's default RSA transformation, so the input has to fit in one
     * RSA block.
     */
    public static String assymetricEncrypt(String password, String modulusString, String exponentString) {
        if (password == null) {
            return null;
        }

        // Both strings are parsed as base 16 before the try block, so a null or non-hex value
        // throws from BigInteger as it is, not as TableauRuntimeException.
        BigInteger modulus = new BigInteger(modulusString, 16);
        BigInteger exponent = new BigInteger(exponentString, 16);

        try {
            KeyFactory fact = KeyFactory.getInstance("RSA");
            PublicKey pubKey = fact.generatePublic(new RSAPublicKeySpec(modulus, exponent));
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);

            return Hex.encodeHexString(cipher.doFinal(StringUtils.getBytesUtf8(password)));
        } catch (NoSuchAlgorithmException
                | InvalidKeySpecException
                | NoSuchPaddingException
                | InvalidKeyException
                | IllegalBlockSizeException
                | BadPaddingException exc) {
            throw new TableauRuntimeException("Could not encrypt password",
                                              new ServerStatusInfo(new TableauErrorCode(0x45D4CC00),
                                              TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), exc);
        }
    }

    /**
     * Returns null for a null keychain. AES-GCM is chosen only when the set contains exactly
     * AES256GCM, and DESede is used otherwise; a null set throws inside the try and so surfaces
     * wrapped.
     */
    public static PublicKeyEncryptionResult symmetricEncrypt(String keychain, String modulusString,
            String exponentString, Set<String> algorithms) {
        if (keychain == null) {
            return null;
        }

        PublicKeyEncryptionResult result = new PublicKeyEncryptionResult();

        try {
            String keyString;

            if (algorithms.contains("AES256GCM")) {
                KeyGenerator kgen = KeyGenerator.getInstance("AES");
                kgen.init(AES_KEY_SIZE);
                SecretKey key = kgen.generateKey();

                // Example: an AES key gives AES256GCM, a colon and 64 hex digits, 74 characters in
                // all, and that whole string is what the RSA step encrypts.
                keyString = String.format("%s:%s", "AES256GCM",
                        Hex.encodeHexString(key.getEncoded()));
                result.encryptedPassword = encryptAES256GCM(keychain, key);
            } else {
                SecretKey key = KeyGenerator.getInstance("DESede").generateKey();

                // This branch tags its key as DES rather than DESede, followed by the hex of the
                // encoded key bytes.
                keyString = String.format("%s:%s", "DES",
                        Hex.encodeHexString(key.getEncoded()));
                result.encryptedPassword = encrypt3DES(keychain, key);
            }

            // The key string is RSA-encrypted last, so a failure here discards the result even
            // though encryptedPassword was already set.
            result.encryptedSecretKey = assymetricEncrypt(keyString, modulusString, exponentString);
        } catch (Exception exc) {
            // Catching Exception wraps checked crypto errors and runtime ones alike, including a
            // TableauRuntimeException from assymetricEncrypt, which becomes the cause of the new
            // one.
            throw new TableauRuntimeException(new ServerStatusInfo(new TableauErrorCode(0xD39F4964), 
					TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), exc);
        }

        return result;
    }

    /**
     * Uses a new random 12-byte nonce and a 128-bit tag that the cipher appends to the ciphertext;
     * a 10-byte plaintext gives 12 + 10 + 16 = 38 bytes, or 76 hex characters.
     */
    private static String encryptAES256GCM(String plaintext, SecretKey key) throws Exception {
        byte[] nonce = generateIV(GCM_IV_LENGTH);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key is rebuilt from its encoded bytes as an AES SecretKeySpec, and the GCM spec
        // takes the tag length in bits.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"), new GCMParameterSpec(128, nonce));
        byte[] encryptedBytes = cipher.doFinal(StringUtils.getBytesUtf8(plaintext));
        // output is the nonce followed by the ciphertext
        ByteArrayOutputStream result = new ByteArrayOutputStream(encryptedBytes.length + GCM_IV_LENGTH);
        result.write(nonce);
        result.write(encryptedBytes);
        return Hex.encodeHexString(result.toByteArray());
    }

    /**
     * CBC with PKCS5 padding rounds up to 8-byte blocks, so 10 plaintext bytes become 16 cipher
     * bytes (32 hex characters); the output carries no IV, so decryption needs the same eight-byte
     * IV given here.
     */
    private static String encrypt3DES(String plaintext, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "DESede"), new IvParameterSpec(new byte[8]));
        return Hex.encodeHexString(cipher.doFinal(StringUtils.getBytesUtf8(plaintext)));
    }

    /**
     * Returns length bytes from a new SecureRandom, an empty array for zero, and null for a
     * negative length.
     */
    private static byte[] generateIV(int length) {
        if( length < 0)
            return null;

        byte[] randomByteArray = new byte[length];
        SecureRandom   randomByteGenerator = new SecureRandom();
        randomByteGenerator.nextBytes(randomByteArray);
        return randomByteArray;
    }
}
