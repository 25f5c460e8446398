package com.iflytek.speex;

/**
 * 音频{@link AudioCoder}编码、解码器。<br>
 * 缺省已经实现了Speex的编码、解码模块。用户通过实现{@link Codec}定义音频的编解码方式。
 * <p>
 * <b>编解码格式参数</b>
 * {@link AudioCoder}编码、解码器设计了如下设置参数：<br>
 * <b>lib</b>:引用编码、解码库（字符串）；<br>
 * <b>level</b>:编码压缩因子(整数)；<br>
 * <b>mode</b>:编码格式(整数)，<br>
 * <b>lib_name</b>:引用库名称(字符串)；<br>
 * 
 */
public abstract class AudioCoder {

	/**
	 * {@link AudioCoder}支持的最大编码长度<br>
	 * 编码数据缓存大小在这里规定，可以减少反复申请、释放内存的消耗。
	 */
	public static final int MAX_BUF_LEN = 1024 * 32;

	// 创建参数名称
	/**
	 * 音频库名称
	 */
	public static final String LIBRARY = "lib";

	/**
	 * 编码压缩因子
	 */
	public static final String LEVEL = "level";

	/**
	 * 编码格式
	 */
	public static final String MODE = "mode";

	// 单实例对象
	protected static AudioCoder instance = null;

	/**
	 * Guards both the lazy creation of the shared instance and every encode, decode and destroy
	 * call, so all coders are serialized on this one object.
	 */
	protected static Object lock = new Object();

	/**
	 * 音频编码、解码结果
	 */
	public static class CoderResult {

		/**
		 * 音频数据
		 */
		public byte[] buffer = null;

		/**
		 * 音频数据开始位置
		 */
		public int offset = 0;

		/**
		 * 音频数据长度
		 */
		public int length = 0;

		/**
		 * 错误码，0为成功。
		 */
		public int error = 0;

	}

	/**
	 * 获取单例对象。
	 * 
	 * @return 音频格式编码、解码单例对象。
	 */
	public static AudioCoder getInstance() {

		synchronized (lock) {

			// Creation is not retried on success only; if the default coder cannot be built this
			// stays null and the next call tries again.
			if (null == instance) {

				instance = AudioCoderImpl.createDefault();
			}
		}

		// May return null when the native library or codec class could not be loaded.
		return instance;
	}

	/**
	 * 编码、解码器构造。
	 * 
	 * @param params
	 *            配置字符串。
	 */
	protected AudioCoder(String params) {

	}

	/**
	 * 编码。
	 * 
	 * @param buffer
	 *            待编码的音频数据。
	 * @param offset
	 *            待编码的音频数据区间起点。
	 * @param length
	 *            待编码的音频数据区间长度。
	 * @param last
	 *            是否声音的尾部数据。
	 * @return {@link AudioCoder.CoderResult}，用于返回编码的数据信息。
	 */
	public abstract CoderResult encode(byte[] buffer, int offset, int length,
			boolean last);

	/**
	 * 解码
	 * 
	 * @param buffer
	 *            待解码的音频数据
	 * @param offset
	 *            待解码的音频数据区间起点。
	 * @param length
	 *            待解码的数据块长度
	 * @param last
	 *            是否声音的尾部数据。
	 * 
	 * @return {@link AudioCoder.CoderResult}，用于返回解码的数据信息。
	 */
	public abstract CoderResult decode(byte[] buffer, int offset, int length,
			boolean last);

	/**
	 * 销毁编码器
	 * 
	 * @return 编码接口对象是否成功被销毁。
	 */
	public abstract boolean destroy();

}
