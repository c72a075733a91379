/*
 * Tests ObjectEncryptor without Hibernate, using a small class hierarchy. The tests check round
 * trips on annotated fields, including inherited and null ones, that plaintext found in an
 * annotated field is kept and flagged, and that a wrong secret or a closed encryptor throws.
 */
package com.welrevik.ciphercore.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.welrevik.ciphercore.errorhandling.CipherCoreException;

import java.util.Collections;

import org.junit.Test;

public class ObjectEncryptorTest {

    /**
     * The superclass's annotated field checks that encryptedFields walks the class hierarchy.
     */
    static class Base {
        @Encrypted
        String inherited;
    }

    static class Secret extends Base {
        @Encrypted
        String secret;
        @Encrypted
        String empty;
        /**
         * This unannotated field must come through every operation unchanged.
         */
        String plain;
    }

    private static ObjectEncryptor encryptor(String appSecret) {
        return new ObjectEncryptor(Collections.singletonMap("welrevik.appSecret", appSecret), "CipherDB");
    }

    private static Secret secret(String value) {
        Secret object = new Secret();
        object.inherited = value;
        object.secret = value;
        object.plain = value;
        return object;
    }

    @Test
    public void roundTripEncryptsMarkedFieldsOnly() {
        ObjectEncryptor encryptor = encryptor("app secret");
        Secret object = secret("text");
        encryptor.encryptObject(object);
        assertTrue(object.secret.startsWith("CipherDB:"));
        assertTrue(object.inherited.startsWith("CipherDB:"));
        // The same plaintext gives different stored values because each encryption uses its own
        // random IV.
        assertNotEquals(object.secret, object.inherited);
        // The empty field starts null and must stay null, because null values are skipped.
        assertNull(object.empty);
        assertEquals("text", object.plain);

        assertFalse(encryptor.decryptObject(object).isReadMigrated());
        assertEquals("text", object.secret);
        assertEquals("text", object.inherited);
    }

    @Test
    public void plaintextStaysAndIsReadMigrated() {
        ObjectEncryptor encryptor = encryptor("app secret");
        Secret object = secret("text");
        encryptor.encryptObject(object);
        // Replacing one ciphertext with a value that lacks the prefix simulates a value stored
        // before encryption was switched on.
        object.inherited = "old";
        assertTrue(encryptor.decryptObject(object).isReadMigrated());
        assertEquals("old", object.inherited);
        assertEquals("text", object.secret);
    }

    @Test
    public void wrongSecretAndClosedEncryptorThrow() {
        Secret object = secret("text");
        encryptor("app secret").encryptObject(object);
        // A different secret derives a different key, so the GCM tag check fails while decrypting.
        assertThrows(CipherCoreException.class, () -> encryptor("other secret").decryptObject(object));

        ObjectEncryptor closed = encryptor("app secret");
        closed.close();
        // Once closed, the encryptor rejects both directions, because each one needs the key in
        // cipher.
        assertThrows(CipherCoreException.class, () -> closed.decryptObject(object));
        assertThrows(CipherCoreException.class, () -> closed.encryptObject(secret("text")));
    }
}
