/*
 * Encrypts the annotated String fields of an object in place, with AES-GCM under a 256-bit key.
 * The constructor derives that key once with PBKDF2-HMAC-SHA256 from the app secret, using the
 * product name as salt. encryptObject replaces each value with the prefix and Base64 of IV plus
 * ciphertext. decryptObject reverses this for values that carry the prefix, and flags any other
 * non-null value as plaintext. close nulls and zeroes the key, and from then on every cipher call
 * throws.
 */
package com.welrevik.ciphercore.crypto;

import com.welrevik.ciphercore.config.WelrevikConfiguration;
import com.welrevik.ciphercore.errorhandling.CipherCoreException;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the {@link Encrypted} String fields of an object in place, with AES-GCM
 * under a key derived from the app secret. A stored value is the product name, ':', then Base64
 * of IV and ciphertext.
 */
public class ObjectEncryptor {
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * Each encryption draws a fresh random 12-byte IV, so the same plaintext gives a different
     * stored value every time.
     */
    private static final int IV_LENGTH = 12;
    /**
     * GCM appends a 16-byte tag to the ciphertext; a wrong key or altered data makes doFinal fail,
     * which decrypt reports as a CipherCoreException.
     */
    private static final int TAG_BITS = 128;
    private static final int KEY_ITERATIONS = 65536;

    private final SecureRandom random = new SecureRandom();
    private final String prefix;
    /**
     * A null key means the encryptor is closed; volatile makes close on one thread visible to
     * cipher on another.
     */
    private volatile byte[] key;

    public ObjectEncryptor(Map<?, ?> properties, String productName) {
        // A missing or blank secret throws here, so an instance always holds a derived key until
        // it is closed.
        char[] secret = WelrevikConfiguration.getAppSecret(properties)
                .orElseThrow(() -> new CipherCoreException("App secret is missing")).toCharArray();
        prefix = productName + ":";
        try {
            // The salt is the product name, so the same secret and product name always give the
            // same key, which lets a new instance read rows written by an earlier one.
            key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                    new PBEKeySpec(secret, productName.getBytes(StandardCharsets.UTF_8), KEY_ITERATIONS, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new CipherCoreException("Key derivation failed", e);
        }
    }

    /** Replaces each non-null marked value with its stored form. */
    public void encryptObject(Object object) {
        // A null field is skipped, so a null value stays null when stored.
        for (Field field : encryptedFields(object)) {
            String value = (String) read(field, object);
            if (value != null) {
                // Worked example: "text" is 4 UTF-8 bytes, giving 12 IV bytes, 4 ciphertext bytes
                // and 16 tag bytes, 32 bytes in all; Base64 turns these into 44 characters after
                // the "CipherDB:" prefix.
                write(field, object, prefix + Base64.getEncoder().encodeToString(encrypt(value)));
            }
        }
    }

    /**
     * Replaces each value in stored form with its plaintext. A non-null value in another form is
     * plaintext written before encryption was switched on: it stays, and is read-migrated.
     */
    public EncryptorResult<Object, Collection<EncryptorResult<Object, Object>>> decryptObject(Object object) {
        List<EncryptorResult<Object, Object>> fieldResults = new ArrayList<>();
        boolean readMigrated = false;
        for (Field field : encryptedFields(object)) {
            String value = (String) read(field, object);
            // The prefix alone decides the case: a value that starts with it is decrypted, and any
            // Base64 or tag error throws rather than being treated as plaintext.
            boolean plaintext = value != null && !value.startsWith(prefix);
            if (value != null && !plaintext) {
                value = decrypt(value.substring(prefix.length()));
                write(field, object, value);
            }
            // A null field is recorded as not plaintext, so it never causes read migration.
            fieldResults.add(new EncryptorResult<>(field.getName(), value, plaintext));
            // The object is flagged as soon as any one of its fields holds plaintext.
            readMigrated |= plaintext;
        }
        return new EncryptorResult<>(object, fieldResults, readMigrated);
    }

    /** Wipes the key; the encryptor cannot be used after this. */
    public void close() {
        // Nulling the field first makes later cipher calls throw; a second close finds null and
        // does nothing more.
        byte[] wiped = key;
        key = null;
        if (wiped != null) {
            Arrays.fill(wiped, (byte) 0);
        }
    }

    private byte[] encrypt(String value) {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV followed by ciphertext and tag, which is the layout decrypt
            // splits at IV_LENGTH.
            return ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
        } catch (GeneralSecurityException e) {
            throw new CipherCoreException("Encryption failed", e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] data = Base64.getDecoder().decode(stored);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH))
                    .doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CipherCoreException("Decryption failed", e);
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        // Copying the key into a local means the null check and the key that is used refer to the
        // same array.
        byte[] currentKey = key;
        if (currentKey == null) {
            throw new CipherCoreException("Encryptor is closed");
        }
        // A new Cipher is created for each value, so no cipher state carries over between values
        // or threads.
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, new SecretKeySpec(currentKey, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }

    private static List<Field> encryptedFields(Object object) {
        List<Field> fields = new ArrayList<>();
        // The loop walks up through the superclasses so that inherited annotated fields are
        // included; an annotated field that is not a String is ignored.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == String.class && field.isAnnotationPresent(Encrypted.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new CipherCoreException("Cannot read " + field, e);
        }
    }

    private static void write(Field field, Object object, String value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new CipherCoreException("Cannot write " + field, e);
        }
    }
}
