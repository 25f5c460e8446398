/*
 * Wraps a pluggable Codec behind the AudioCoder API. The constructor parses a parameter string,
 * loads the named native library and reflectively builds the Codec registered for the lib key.
 * Encoding and decoding each keep their own InstanceInfo, 32 KB input buffer, result object and
 * init flag, so the two streams can run interleaved. Each stream is initialised on its first call,
 * fed chunk by chunk through process, and finalised when a call passes last=true, after which the
 * next call runs init again. Object creation, encode, decode and destroy all hold the class-wide
 * lock shared with getInstance, so these calls are serialised across every coder.
 */
package com.iflytek.speex;

import android.text.TextUtils;

import com.iflytek.param.ParamMap;
import com.iflytek.util.log.Logging;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class AudioCoderImpl extends AudioCoder {

	// 编解码库定义
	/**
	 * 语音识别自带编解码库
	 */
	public static class Library {

		/**
		 * Key in CODECS, and the value of the lib parameter that selects the Speex codec.
		 */
		public static final String NAME_SPEEX = "speex";

	}

	// 缺省编解码库
	public static final String DEF_LIBRARY = Library.NAME_SPEEX;

	// 编解码器映射表
	private static final Map<String, Class<?>> CODECS = new HashMap<String, Class<?>>();
	static {
		// 装入Speex库对应类。
		CODECS.put(Library.NAME_SPEEX, SpeexCodec.class);
	}

	// 编解码库实例
	private Codec codec = null;

	// 配置项
	private ParamMap config = new ParamMap();

	// ///////////////////////////////////////////
	// 编码参数
	// ///////////////////////////////////////////

	// 编码压缩因子
	private short level = Codec.DEF_LEVEL;

	// 编码初始化标志
	private boolean encodeInited = false;

	// 编解码库实例参数
	private Codec.InstanceInfo encodeInfo = new Codec.InstanceInfo();

	// 编解码数据暂存区
	private byte[] encodeBuf = new byte[MAX_BUF_LEN];

	// 编解码返回值
	private AudioCoder.CoderResult encodeResult = new AudioCoder.CoderResult();

	// ////////////////////////////////////////////
	// 解码参数
	// ////////////////////////////////////////////

	// 解码初始化标志
	private boolean decodeInited = false;

	// 编解码库实例参数
	private Codec.InstanceInfo decodeInfo = new Codec.InstanceInfo();

	// 编解码数据暂存区
	private byte[] decodeBuf = new byte[MAX_BUF_LEN];

	// 编解码返回值
	private AudioCoder.CoderResult decodeResult = new AudioCoder.CoderResult();

	// ////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////

	/**
	 * 构造函数
	 * 
	 * @param params
	 *            配置字符串。
	 */
	public AudioCoderImpl(String params) {
		// The base constructor does nothing with params; all parsing happens below.
		super(params);

		this.config.parse(params);
		// A missing lib_name skips native loading and counts as success. If the lib value has no
		// entry in CODECS, or the library fails to load, codec stays null and create() discards
		// this instance.
		this.codec = loadCodec(this.config.getString(LIBRARY, DEF_LIBRARY),
				this.config.get("lib_name"));

		// 获取编码压缩因子
		this.level = (short) this.config.getInt(LEVEL, this.level);
	}

	/**
	 * 建编、解码器实例
	 * 
	 * @return 编、解码器实例
	 */
	public static AudioCoder createDefault() {
		// Defaults are the Speex library, mode 1 and level 7; the result is null if the native
		// library cannot be loaded.
		return create(defaultParams());
	}

	private static String defaultParams() {

		ParamMap config = new ParamMap();

		// 编码库
		config.put(LIBRARY, DEF_LIBRARY);

		// 编码格式
		config.put(MODE, "1");

		// 编码压缩因子
		config.put(LEVEL, "7");

		config.put("lib_name", "speex");
		// Turned back into a string so create() parses it the same way as caller-supplied
		// parameters.
		return config.toString();
	}

	/**
	 * 建编、解码器实例
	 * 
	 * @param params
	 *            配置字符串。
	 * 
	 * @return 编、解码器实例，编解码库不可用时为null
	 */
	public static AudioCoder create(String params) {

		Logging.d("AudioCoder", "Create coder enter,  param: " + params);

		AudioCoderImpl coder = null;

		// Construction runs under the shared lock, so library loading and codec creation cannot
		// overlap another coder's work.
		synchronized (lock) {

			coder = new AudioCoderImpl(params);

			// A coder without a codec cannot encode or decode, so the caller receives null
			// instead.
			if (null == coder.codec) {

				coder = null;
			}
		}

		Logging.d("AudioCoder", "Create coder leave.");

		return coder;
	}

	/**
	 * 编码。
	 * 
	 * @param buffer
	 *            待编码的音频数据
	 * @param offset
	 *            待编码的音频数据区间起点。
	 * @param length
	 *            待编码的数据块长度
	 * @param last
	 *            是否声音的尾部数据。
	 * 
	 * @return 编码的数据区
	 */
	@Override
	public CoderResult encode(byte[] buffer, int offset, int length,
			boolean last) {

		Logging.d("AudioCoder", "Encode enter, buffer: " + buffer
				+ ", offset: " + offset + ", length: " + length
				+ ", iaLast: " + last);

		// The lock is static, so an encode blocks decode and every other coder until it returns.
		synchronized (lock) {

			try {

				// 初始化.
				if (!this.encodeInited && null != this.codec) {

					// 编码格式
					short mode = (short) config.getInt(MODE, Codec.DEF_MODE);

					// error takes the init return value, but the init flag follows
					// encodeInfo.errorCode as filled by the native call. If init fails, process is
					// skipped and the returned result carries that error.
					this.encodeResult.error = this.codec.encodeInit(
							this.encodeInfo, mode);
					Logging.d("AudioCoder", "encode init ret:"
							+ this.encodeInfo.errorCode);

					// 记录编码初始化状态。
					this.encodeInited = (this.encodeInfo.errorCode == 0)
							? true : false;
				}

				// 编码
				if (this.encodeInited) {

					// process overwrites encodeResult, and the same object is returned on every
					// call, so a caller must read it before the next encode.
					process(buffer, offset, length, last, true);
				}

				// 结束编码
				if (last && null != this.codec && encodeInited) {

					// Clearing the flag after the final chunk makes the next encode call
					// encodeInit again for a new stream.
					this.codec.encodeFini(this.encodeInfo);
					Logging.d("AudioCoder",
							"encode fini ret:" + this.encodeInfo.errorCode);
					this.encodeInited = false;
				}
			} catch (Exception e) {

				// Any exception from init, processing or fini is only logged; the caller gets
				// whatever the result held when it was thrown.
				Logging.e("AudioCoder", "speex code failed");
			}
		}
		Logging.d("AudioCoder",
				"Encode leave encode buffer is: " + this.encodeResult.buffer);
		return this.encodeResult;
	}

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
	 * @return 解码数据
	 */
	@Override
	public CoderResult decode(byte[] buffer, int offset, int length,
			boolean last) {

		Logging.d("AudioCoder", "Decode enter, buffer: " + buffer
				+ ", offset: " + offset + ", length: " + length
				+ ", iaLast: " + last);

		// Same lifecycle as encode, but with no try/catch here, so exceptions from decodeInit or
		// decodeFini reach the caller.
		synchronized (lock) {

			// 初始化
			if (!this.decodeInited && null != this.codec) {

				// 编码格式
				short mode = (short) this.config.getInt(MODE, Codec.DEF_MODE);

				// 初始化
				this.decodeResult.error = this.codec.decodeInit(
						this.decodeInfo, mode);
				Logging.d("AudioCoder", "decode init ret:"
						+ this.decodeInfo.errorCode);

				// 记录初始化状态。
				this.decodeInited = (this.decodeInfo.errorCode == 0)
						? true : false;
			}

			// 解码
			if (this.decodeInited) {

				process(buffer, offset, length, last, false);
			}

			// 结束解码
			if (last && null != this.codec && this.decodeInited) {

				this.codec.decodeFini(this.decodeInfo);
				Logging.d("AudioCoder",
						"decode fini ret:" + this.decodeInfo.errorCode);

				// 设置解码初始化标志
				this.decodeInited = false;
			}
		}

		Logging.d("AudioCoder", "Decode leave");

		return this.decodeResult;
	}

	/**
	 * 销毁编码器
	 * 
	 * @return 编码接口对象是否成功被销毁。
	 */
	@Override
	public boolean destroy() {

		Logging.d("AudioCoder", "Destroy coder enter");

		synchronized (lock) {

			if (null != this.codec) {

				if (this.encodeInited) {

					this.codec.encodeFini(this.encodeInfo);
				}

				if (this.decodeInited) {

					this.codec.decodeFini(this.decodeInfo);
				}

				this.codec = null;
			}

			// Clears the singleton even when this coder is not it, so the next getInstance()
			// builds a new default coder.
			instance = null;
		}

		Logging.d("AudioCoder", "Destroy coder leave");

		// Reports true whether or not a codec was present.
		return true;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////

	private static Codec loadCodec(String lib, String libName) {

		final boolean loaded = loadLibrary(libName);

		Codec codec = null;

		if (loaded) {

			// An unknown lib name gives a null class, which newCodec logs and turns into a null
			// codec.
			Class<?> c = CODECS.get(lib);

			codec = newCodec(c);
		}

		return codec;
	}

	private static Codec newCodec(Class<?> cls) {

		Codec codec = null;

		try {

			if (null != cls) {

				// Requires a public no-argument constructor; if there is none, the exception is
				// logged and null is returned.
				Constructor<?> ctor = cls.getConstructor();
				Object obj = ctor.newInstance();

				// Objects that are not a Codec are dropped, so the result is either a Codec or
				// null.
				if (null != obj && obj instanceof Codec) {

					codec = (Codec) obj;
				}
			}

			else {

				Logging.e("AudioCoder", "create Codec cls is null !");
			}

		} catch (Exception e) {

			Logging.e("AudioCoder", e.getLocalizedMessage());
		}

		return codec;
	}

	// 加载编码库
	private static boolean loadLibrary(String libName) {

		boolean success = true;

		if (!TextUtils.isEmpty(libName)) {

			try {

				Logging.d("AudioCoder", "loadLibrary :" + libName);
				// Failure to find the library throws UnsatisfiedLinkError, an Error.
				System.loadLibrary(libName);

			} catch (Throwable e) {

				success = false;
				Logging.e("AudioCoder", "Load library failed.");

				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * Clears the reused result before each chunk, so a rejected chunk never hands back the
	 * previous chunk's data.
	 */
	private static final void reset(CoderResult result) {

		result.buffer = null;
		result.error = 0;
		result.length = 0;
		result.offset = 0;
	}

	// 编解码接口
	private void process(byte[] buffer, int offset, int length, boolean last,
			boolean encode) {

		// 其中data.dataBuf的数据大小为4096*1024.
		Codec.AudioData data = new Codec.AudioData(4096 * 1024);

		byte[] bufRef = null;
		Codec.InstanceInfo infoRef = null;
		CoderResult result = null;

		// Each direction has its own buffer, handle info and result, so encode and decode state
		// never mix.
		if (encode) {
			result = this.encodeResult;
			bufRef = this.encodeBuf;
			infoRef = this.encodeInfo;
		}

		else {

			result = this.decodeResult;
			bufRef = this.decodeBuf;
			infoRef = this.decodeInfo;
		}

		// Makes bufLen report the full capacity of the new output area, 4096 * 1024 = 4194304
		// bytes, before the codec call.
		data.syncLength();

		reset(result);
		Logging.d("AudioCoder", "code ,buffer is: " + buffer + " ,length is: "
				+ length + " ,offset is: " + offset + " ,buffer.length : "
				+ (null == buffer ? 0 : buffer.length));
		if (null == this.codec) {

			Logging.e("AudioCoder", "code error: codec is null!");

			// Error 2 marks a missing codec, distinct from 1 for bad input.
			result.error = 2;
		}

		else if (null != buffer && length > 0 && MAX_BUF_LEN >= length
				&& offset >= 0 && (buffer.length - offset) >= length) {

			try {

				// Reached only when the range fits. For a 640-byte buffer, offset 320 and length
				// 320 pass, while length 321, or any length above MAX_BUF_LEN (32768), falls to
				// the else branch. Copying into the fixed buffer gives the codec data that starts
				// at index 0.
				System.arraycopy(buffer, offset, bufRef, 0, length);
				Logging.d(
						"AudioCoder",
						"audioData buffer=" + data.dataBuf + ", len="
								+ data.dataBuf.length + ", mLevel="
								+ this.level);
				if (encode) {

					result.error = this.codec.encode(infoRef, bufRef, length,
							data, this.level);
				}

				else {

					result.error = this.codec.decode(infoRef, bufRef, length,
							data);
				}

				// Output is exposed only on success; result.offset stays 0 from reset.
				if (0 == result.error) {

					// bufLen has been set by the native call to the output size; only those bytes
					// are handed out.
					result.buffer = java.util.Arrays.copyOf(data.dataBuf, data.bufLen);
					result.length = data.bufLen;
				}
			} catch (Exception e) {

				// Any exception here is thrown either by the codec call or after it returned 0, so
				// the caller sees error 0 with a null buffer.
				Logging.e("AudioCoder",
						"speex code error:" + result.error + " ," + e);
			}
		}

		else {

			// Bad or empty input on the final chunk counts as success with no data, so a stream
			// can end with an empty last call; otherwise it is error 1.
			if (last) {

				result.error = 0;
			}

			else {

				result.error = 1;
			}
		}
	}

}
