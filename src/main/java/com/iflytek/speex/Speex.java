/*
 * Declares the JNI entry points that SpeexCodec forwards to, each taking the InstanceInfo as a
 * plain Object. The implementing native library must be loaded before the first call.
 */
package com.iflytek.speex;

public class Speex
{

	public static native int SpeexEncodeInit(Object instance, short mode);

	public static native int SpeexEncodeFini(Object instance);

	public static native int SpeexDecodeInit(Object instance, short mode);

	public static native int SpeexDecodeFini(Object instance);

	public static native int SpeexEncode(Object instance, byte[] buffer,
                                         int length, Object encodeData, short level);

	public static native int SpeexDecode(Object instance, byte[] buffer,
                                         int length, Object decodeData);
}
