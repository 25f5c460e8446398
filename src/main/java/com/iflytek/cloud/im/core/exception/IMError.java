/*
 * Pairs a fixed error condition, each carrying a numeric code, with an optional message; toString
 * gives for example "remote_server_timeout(504) detail", and drops the message part when it is
 * null.
 */
package com.iflytek.cloud.im.core.exception;

/**
 * IM消息通道错误，由错误条件和说明组成
 */
public class IMError {
    /**
     * 错误条件及其错误码
     */
    public enum Condition {
        remote_server_error(502),
        remote_server_timeout(504);

        private final int code;

        Condition(int code) {
            this.code = code;
        }
    }

    private final Condition condition;
    private final String message;

    public IMError(Condition condition, String message) {
        this.condition = condition;
        this.message = message;
    }

    public int getCode() {
        return condition.code;
    }

    @Override
    public String toString() {
        return condition.name() + "(" + condition.code + ")"
                + (message != null ? " " + message : "");
    }
}
