package com.welrevik.ciphercore.crypto;

/**
 * The outcome of decrypting a value: what was decrypted, the details, and whether a plaintext
 * value was read that still has to be migrated to its encrypted form.
 *
 * @param <A> what was decrypted
 * @param <B> the details
 */
public class EncryptorResult<A, B> {
    private final A subject;
    private final B details;
    private final boolean readMigrated;

    public EncryptorResult(A subject, B details, boolean readMigrated) {
        this.subject = subject;
        this.details = details;
        this.readMigrated = readMigrated;
    }

    public boolean isReadMigrated() {
        return readMigrated;
    }
}
