/*
 * Null-safe string checks and comparison, MD5 hex hashing, and quote escaping for SQL string
 * literals.
 */
package com.iflytek.cloud.im.core.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 两个都为null时相等
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return 32位小写十六进制MD5
     */
    public static String MD5(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // content must not be null; it is hashed as its UTF-8 bytes.
            byte[] bytes = digest.digest(content.getBytes(StandardCharsets.UTF_8));
            // BigInteger drops leading zero bytes, so %032x pads back to 32 digits; signum 1 keeps
            // a digest whose first bit is set positive.
            return String.format("%032x", new BigInteger(1, bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 转义单引号，用于拼接在'...'中的SQL值
     */
    public static String escapeStringForSql(String str) {
        // Doubling quotes turns it's into it''s; null passes through unchanged.
        return str == null ? null : str.replace("'", "''");
    }
}
