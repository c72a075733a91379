package com.welrevik.ciphercore.errorhandling;

/**
 * Thrown when a value cannot be encrypted or decrypted.
 */
public class CipherCoreException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CipherCoreException(String message) {
        super(message);
    }

    public CipherCoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
