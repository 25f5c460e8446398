/*
 * HTTP exception for failures in the response, with the same five constructor shapes as
 * HttpException so callers can catch it on its own. The status code stays -1 unless one is passed.
 */
package com.iflytek.cloud.im.core.exception;

public class ResponseException extends HttpException {
    private static final long serialVersionUID = 7991122932593722943L;

    public ResponseException(Exception e) {
        super(e);
    }

    public ResponseException(String msg, Exception cause, int statusCode) {
        super(msg, cause, statusCode);
    }

    public ResponseException(String msg, Exception cause) {
        super(msg, cause);
    }

    public ResponseException(String msg, int statusCode) {
        super(msg, statusCode);
    }

    public ResponseException(String msg) {
        super(msg);
    }
}
