package com.welrevik.ciphercore.config;

/**
 * What happens to a plaintext value that is read from an encrypted field.
 */
public enum MigrationPolicy {
    /** The value is written back encrypted at the next flush. */
    MigrateOnWrite,
    /** The value stays plaintext until the application changes it. */
    None
}
