package com.iflytek.http.core;

/**
 * One HTTP exchange, as handed to {@link com.iflytek.http.listener.HttpEventListener}.
 */
public class HttpMessage {
}
