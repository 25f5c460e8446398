package com.iflytek.speex;

/**
 * Adapts Codec to the native Speex entry points: each method forwards its arguments unchanged and
 * returns the native result code. The public no-argument constructor is what AudioCoderImpl's
 * reflective lookup needs.
 */
public class SpeexCodec extends Codec
{

	public SpeexCodec()
	{

	}

	/* 编码初始化 */
	@Override
	public int encodeInit(InstanceInfo info, short mode)
	{

		return Speex.SpeexEncodeInit(info, mode);
	}

	@Override
	public int encodeFini(InstanceInfo info)
	{

		return Speex.SpeexEncodeFini(info);
	}

	@Override
	public int encode(InstanceInfo info, byte[] buffer, int length,
			AudioData audioEncode, short level)
	{

		return Speex.SpeexEncode(info, buffer, length, audioEncode, level);
	}

	@Override
	public int decodeInit(InstanceInfo info, short mode)
	{

		return Speex.SpeexDecodeInit(info, mode);
	}

	@Override
	public int decodeFini(InstanceInfo info)
	{

		return Speex.SpeexDecodeFini(info);
	}

	@Override
	public int decode(InstanceInfo info, byte[] buffer, int length,
			AudioData audio)
	{

		return Speex.SpeexDecode(info, buffer, length, audio);
	}

}
