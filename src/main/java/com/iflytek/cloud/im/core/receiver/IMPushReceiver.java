/*
 * Empty class with no fields or methods.
 */
package com.iflytek.cloud.im.core.receiver;

public class IMPushReceiver {
}
