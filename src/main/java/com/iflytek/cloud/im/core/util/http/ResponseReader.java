/*
 * Turns an Apache HttpClient response entity into a UTF-8 decoded string by reading it to the end,
 * and rethrows read failures as ResponseException.
 */
package com.iflytek.cloud.im.core.util.http;

import com.iflytek.cloud.im.core.exception.ResponseException;
import com.iflytek.cloud.im.core.util.LogDebug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.CharArrayBuffer;

/**
 * 服务器响应数据读取类
 */
public class ResponseReader {

	/**
	 * 需要读取的响应数据
	 */
	private final HttpResponse response;

	/**
	 * TAG标识，便于查看log输出
	 */
	private String tag = "Response";

	/**
	 * 数字编码格式
	 */
	private static Pattern numericEntityPattern = Pattern
			.compile("&#([0-9]{3,5});");

	/**
	 * 构造方法，传入响应客户请求
	 */
	public ResponseReader(HttpResponse response) {
		this.response = response;
	}

	/**
	 * 读取服务器返回的数据
	 * 
	 * @throws ResponseException
	 */
	public String getContent() throws ResponseException {
		// A missing response yields null rather than an error.
		if (response == null) {
			return null;
		}
		try {
			return readEntity(response.getEntity());
		} catch (IOException e) {
			throw new ResponseException(e.getMessage(), e);
		}
	}

	/**
	 * 读取响应数据体
	 */
	private String readEntity(final HttpEntity entity) throws IOException, ResponseException {

		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		// An entity with no content stream gives an empty string.
		InputStream inputStream = entity.getContent();
		if (inputStream == null) {
			return "";
		}

		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(
					"HTTP entity too large to be buffered in memory");
		}

		// The declared length only sizes the initial buffer. An unknown length of -1 falls back to
		// 4096, and the buffer still grows as text arrives.
		int i = (int) entity.getContentLength();
		if (i < 0) {
			i = 4096;
		}

		LogDebug.d(tag, i + " content length");

		Reader reader = new BufferedReader(new InputStreamReader(inputStream,
				"UTF-8"));
		CharArrayBuffer buffer = new CharArrayBuffer(i);
		try {
			char[] tmp = new char[1024];
			int len;
			// Reads 1024 characters at a time until end of stream. The finally block closes the
			// reader, and with it the entity stream, even if a read fails.
			while ((len = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, len);
			}
		} finally {
			reader.close();
		}
		return buffer.toString();
	}

}
