/*
 * Unchecked exception that carries only a detail message, with no cause.
 */
package com.iflytek.exception;

public class QueryException extends RuntimeException {
    public QueryException(String detailMessage) {
        super(detailMessage);
    }
}
