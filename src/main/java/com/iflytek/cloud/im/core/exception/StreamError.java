/*
 * Holds a stream error code string; toString renders code "conflict" as "stream:error (conflict)".
 */
package com.iflytek.cloud.im.core.exception;

/**
 * 流错误，code如"conflict"
 */
public class StreamError {
    private final String code;

    public StreamError(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "stream:error (" + code + ")";
    }
}
