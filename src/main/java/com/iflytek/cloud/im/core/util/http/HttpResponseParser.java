/*
 * Reads one reply from a raw stream. A leading 'A' byte marks an acknowledgement. Otherwise an
 * HTTP-style status line, then headers up to a blank line, then a body sized by Content-Length are
 * read in that order. Each step reads only its own bytes, so the next parse call starts where this
 * one stopped.
 */
package com.iflytek.cloud.im.core.util.http;

import com.iflytek.cloud.im.core.util.LogDebug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

public class HttpResponseParser {

	/**
	 * 换行符
	 */
	private static final byte[] CRLF = { '\r', '\n' };

	/**
	 * 解析返回数据
	 */
	public static HttpResponse parse(InputStream reader) throws IOException, SocketException {
		HttpResponse response;
		LogDebug.d("HttpResponseParser", "readResponse");
		// 将第一个字节还是再后面组成完整的包时当做第一个字节读入
		int b = reader.read();

		LogDebug.d("HttpResponseParser", "readResponse | " + (int) (byte) b);

		// A zero or end-of-stream first byte is treated as a dead connection rather than as an
		// empty reply.
		if (b == 0 || b == -1) {
			LogDebug.d("HttpResponseParser", "readResponse | b = 0 or -1, it's exception");
			throw new IOException("the reader return -1");
		} else if ((char) b == 'A') {
			// 这不是一个http包, 是一个确认包
			LogDebug.d("HttpResponseParser", "readResponse | packet: A");
			response = new HttpResponse();
			response.setAck(true);
		} else {
			// 这是一个比较正常的http响应包
			String statusLine = readStatusLine(reader, b);
			LogDebug.d("HttpResponseParser", "readResponse | statusLine = "
					+ statusLine);

			Map<String, String> headers = readHeaders(reader);

			// The header name must match Content-Length exactly, because the map lookup is
			// case-sensitive.
			String contentLength = headers.get("Content-Length");
			int len = Integer.valueOf(contentLength);
			LogDebug.d("HttpResponseParser", "readResponse | contentLength = "
					+ len);
			byte[] body = readBody(reader, len);
			LogDebug.d("HttpResponseParser", "readResponse | body = "
					+ new String(body, "utf-8"));

			response = new HttpResponse(statusLine, headers, body);
		}

		return response;
	}

	/**
	 * 读取响应数据
	 */
	private static byte[] readBody(InputStream reader, int responseLen)
			throws IOException {
		if (responseLen < 0) {
			LogDebug.d("HttpResponseParser", "readResponseBody | invalid content length = " + responseLen);
			throw new IOException("invalid content length: " + responseLen);
		}
		// The buffer is capped at 4096 bytes, so a Content-Length of 10000 is read as 4096, 4096
		// and 1808 bytes. A length of 0 skips the loop and yields an empty array.
		int chunkSize = Math.min(responseLen, 4096);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
				chunkSize);
		byte[] tmpByte = new byte[chunkSize];
		int total = 0;
		while (total < responseLen) {
			int len = reader.read(tmpByte, 0,
					Math.min(tmpByte.length, responseLen - total));
			if (len == 0 || len == -1) {
				// A stream that ends after some data returns the shorter body, while one that ends
				// before any byte arrives is an error.
				if (total > 0) {
					break;
				}
				LogDebug.d("HttpResponseParser", "readResponseBody | len = 0 or -1, it's exception");
				outputStream.close();
				throw new IOException("the reader return -1");
			}
			// 写入到ByteArrayOutputStream中
			outputStream.write(tmpByte, 0, len);
			total += len;
		}

		byte[] data = outputStream.toByteArray();
		outputStream.close();
		return data;
	}


	/**
	 * 读取响应头信息
	 */
	private static Map<String, String> readHeaders(InputStream reader)
			throws IOException {
		Map<String, String> headers = new HashMap<String, String>();

		while (true) {
			String headerLine = readLine(reader);
			if ("".equals(headerLine)) {
				break;
			} else {
				// Each line is split on colon-space into name and value, and a repeated name keeps
				// its last value.
				String[] header = headerLine.split(": ");
				headers.put(header[0], header[1]);
			}
		}
		return headers;
	}

	/**
	 * 读取状态行
	 */
	private static String readStatusLine(InputStream reader, int firstByte)
			throws IOException {

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Starts with the byte that parse already read.
		outputStream.write(firstByte);
		int b = 0;
		while ((b = reader.read()) != '\r') {
			if (b == -1) {
				throw new IOException("the reader return -1");
			}
			outputStream.write(b);
		}
		// Discards the byte after the carriage return, which is expected to be the line feed.
		reader.read();

		// The bytes are decoded with the platform default charset.
		String line = outputStream.toString();
		outputStream.close();
		return line;
	}

	/**
	 * 读取一行数据
	 */
	private static String readLine(InputStream reader) throws IOException {

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		int b = 0;
		while ((b = reader.read()) != '\r') {
			if (b == -1) {
				throw new IOException("the reader return -1");
			}
			outputStream.write(b);
		}
		reader.read();

		String line = outputStream.toString();
		LogDebug.id("HttpResponseParser", "readLine | " + line);
		outputStream.close();
		return line;
	}
}
