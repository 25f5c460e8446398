package com.iflytek.notification;

/**
 * Settings for download notifications; no member is read yet.
 */
public class NotificationConfig {
}
