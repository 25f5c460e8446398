/*
 * Unchecked exception built from a detail message alone, so callers need not declare it.
 */
package com.iflytek.exception;

public class StorageException extends RuntimeException {
    public StorageException(String detailMessage) {
        super(detailMessage);
    }
}
