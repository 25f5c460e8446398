/*
 * Exception for the IM channel that can carry an IMError, a StreamError and a wrapped Throwable.
 * The wrapped Throwable is held in its own field rather than passed to Exception, so getCause()
 * returns null. The printStackTrace overrides print it after this trace. getMessage and toString
 * prefer the wrapped Throwable's message, and otherwise fall back to this exception's own message
 * and error objects.
 */
package com.iflytek.cloud.im.core.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * IM消息通道异常类
 */
public class IMException extends Exception {
    private static final long serialVersionUID = 5006163526133591818L;
    /**
     * Only the IMException(StreamError) constructor sets this; all the others leave it null.
     */
    private StreamError streamError;
    private IMError error;
    /**
     * Kept apart from Exception's cause, which every constructor here leaves unset.
     */
    private Throwable wrappedThrowable;

    public IMException() {
        streamError = null;
        error = null;
        wrappedThrowable = null;
    }

    public IMException(IMError error) {
        streamError = null;
        this.error = null;
        wrappedThrowable = null;

        this.error = error;
    }

    public IMException(StreamError error) {
        streamError = null;
        this.error = null;
        wrappedThrowable = null;

        streamError = error;
    }

    public IMException(String message) {
        super(message);
        streamError = null;
        error = null;
        wrappedThrowable = null;
    }

    public IMException(String message, IMError error) {
        super(message);
        streamError = null;
        this.error = null;
        wrappedThrowable = null;
        this.error = error;
    }

    public IMException(String message, IMError error, Throwable cause) {
        super(message);
        streamError = null;
        this.error = null;
        wrappedThrowable = null;

        this.error = error;
        wrappedThrowable = cause;
    }

    public IMException(String message, Throwable cause) {
        super(message);
        streamError = null;
        error = null;
        wrappedThrowable = null;
        wrappedThrowable = cause;
    }

    public IMException(Throwable cause) {
        streamError = null;
        error = null;
        wrappedThrowable = null;
        wrappedThrowable = cause;
    }

    public IMError getError() {
        return error;
    }

    public StreamError getStreamError() {
        return streamError;
    }

    public Throwable getWrappedThrowable() {
        return wrappedThrowable;
    }

    @Override
    public void printStackTrace() {
        // Sends the output to standard error, including the nested trace from the PrintStream
        // overload.
        printStackTrace(System.err);
    }

    @Override
    public void printStackTrace(PrintStream out) {
        // The own trace comes first, then a "Nested Exception: " marker and the wrapped trace.
        super.printStackTrace(out);
        if (wrappedThrowable != null) {
            out.println("Nested Exception: ");
            wrappedThrowable.printStackTrace(out);
        }
    }

    @Override
    public void printStackTrace(PrintWriter out) {
        // Same layout as the PrintStream overload, for writers.
        super.printStackTrace(out);
        if (wrappedThrowable != null) {
            out.println("Nested Exception: ");
            wrappedThrowable.printStackTrace(out);
        }
    }

    @Override
    public String getMessage() {
        String msg;
        // A wrapped Throwable wins even when a message was given, so new IMException("m", cause)
        // reports cause.getMessage(), which may be null.
        if (wrappedThrowable != null)
            msg = wrappedThrowable.getMessage();
        else {
            msg = super.getMessage();
            // With no wrapped Throwable and no message, the IMError's text is used, and then the
            // StreamError's. If neither is set the result is null.
            if (msg == null) {
                if (error != null)
                    return error.toString();
                if (streamError != null)
                    return streamError.toString();
            }
        }
        return msg;
    }

    @Override
    public String toString() {
        String msg;
        // With a wrapped Throwable, only its message is returned, without the class name that
        // Throwable.toString would add.
        if (wrappedThrowable != null)
            msg = wrappedThrowable.getMessage();
        else {
            // Example: new IMException("m", err) gives "m: " followed by err's toString. With no
            // message, the result is just err's text, or an empty string when nothing is set.
            StringBuilder buf = new StringBuilder();
            String superMessage = super.getMessage();
            if (superMessage != null)
                buf.append(superMessage).append(": ");
            if (error != null)
                buf.append(error);
            if (streamError != null)
                buf.append(streamError);
            if (wrappedThrowable != null)
                buf.append("\n  -- caused by: ").append(wrappedThrowable);
            msg = buf.toString();
        }
        return msg;
    }

    /**
     * 取错误码
     *
     * @return error的错误码
     */
    public int getCode() {
        // 0 stands for "no IMError"; otherwise the error's own code is returned.
        return error == null ? 0 : error.getCode();
    }
}
