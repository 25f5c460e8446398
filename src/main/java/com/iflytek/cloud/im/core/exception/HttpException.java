/*
 * Checked exception for HTTP request failures that can carry a status code. Constructors that take
 * no code leave it at -1.
 */
package com.iflytek.cloud.im.core.exception;

/**
 * HTTP请求异常类
 */
public class HttpException extends Exception {
    private static final long serialVersionUID = -4299014901891923496L;
    /**
     * Stays -1 unless a constructor with a statusCode parameter sets it, so -1 means no code was
     * given.
     */
    private int statusCode = -1;

    public HttpException(Exception e) {
        super(e);
    }

    public HttpException(String msg) {
        super(msg);
    }

    public HttpException(String msg, int statusCode) {
        super(msg);
        this.statusCode = statusCode;
    }

    public HttpException(String msg, Exception cause) {
        super(msg, cause);
    }

    public HttpException(String msg, Exception cause, int statusCode) {
        super(msg, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
