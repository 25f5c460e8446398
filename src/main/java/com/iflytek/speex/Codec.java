package com.iflytek.speex;

/**
 * Contract for a codec: each direction has an init, repeated encode or decode calls, then a fini,
 * all sharing one InstanceInfo.
 */
public abstract class Codec
{

	// 缺省的编码格式
	public static final int DEF_MODE = 0;

	// 缺省编码压缩因子
	public static final int DEF_LEVEL = 0;

	/**
	 * 音频数据结构
	 */
	public static class AudioData
	{

		// 音频数据区
		public byte[] dataBuf = null;

		// 音频数据长度
		public int bufLen = 0;

		/**
		 * 音频数据构造
		 * 
		 * @param len 音频数据缓存长度 
		 */
		public AudioData(int len)
		{

			// bufLen starts as capacity; after coding it holds the number of bytes written.
			this.bufLen = len;
			this.dataBuf = new byte[len];
		}

		/**
		 * 使bufLen等于dataBuf的长度。
		 */
		public void syncLength()
		{

			// Resets bufLen to capacity before a call that reads it as the space available.
			this.bufLen = this.dataBuf.length;
		}
	}

	/**
	 * 编、解码实例参数
	 */
	public static class InstanceInfo
	{

		/** 编码器句柄 */
		public long encodeHandle = 0;

		/** 解码器句柄 */
		public long decodeHandle = 0;

		/** 错误码，0为成功 */
		public int errorCode = 0;

	}

	/**
	 * 编码处理初始化
	 * 
	 * @param info
	 *            编解码句柄信息
	 * @param mode
	 *            编码格式
	 * @return 错误码，0为成功
	 */
	public abstract int encodeInit(InstanceInfo info, short mode);

	/**
	 * 编码处理结束
	 * 
	 * @param info
	 *            编解码句柄信息
	 * @return 错误码，0为成功。
	 */
	public abstract int encodeFini(InstanceInfo info);

	/**
	 * 编码处理
	 * 
	 * @param info
	 *            编解码句柄信息
	 * @param buffer
	 *            待编码的音频数据
	 * @param length
	 *            待编码的数据块长度
	 * @param audioEncode
	 *            编码后的音频数据
	 * @param level
	 *            编码压缩因子。
	 * 
	 * @return 错误码,0为成功
	 */
	public abstract int encode(InstanceInfo info, byte[] buffer, int length,
                               AudioData audioEncode, short level);

	/**
	 * 解码初始化
	 * 
	 * @param info
	 *            编解码句柄信息。
	 * @param mode
	 *            编码格式
	 * @return 错误码，0为成功。
	 */
	public abstract int decodeInit(InstanceInfo info, short mode);

	/**
	 * 解码结束
	 * 
	 * @param info
	 *            编解码句柄信息
	 * @return 错误码，0为成功。
	 */
	public abstract int decodeFini(InstanceInfo info);

	/**
	 * 数据解码
	 * 
	 * @param info
	 *            编解码句柄信息
	 * @param buffer
	 *            待解码的音频数据。
	 * @param length
	 *            待解码的数据块长度
	 * @param audio
	 *            解码后的音频数据
	 * @return 错误码,0为成功。
	 */
	public abstract int decode(InstanceInfo info, byte[] buffer, int length,
                               AudioData audio);

}
