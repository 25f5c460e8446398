/*
 * Integer result codes shared as constants; zero means success and the other values name failure
 * kinds.
 */
package com.iflytek.cloud.storage.error;

public interface ErrorCode {

    public static final int SUCCESS = 0;
    public static final int UNKNOWN_ERROR = 1001;
    public static final int SERVICE_ERROR = 1002;
    public static final int ERROR_INVALID_PARAM = 2;
    public static final int ERROR_ENGINE_INIT_FAIL = 1;
}
