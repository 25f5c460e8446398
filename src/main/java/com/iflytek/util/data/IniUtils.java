package com.iflytek.util.data;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.util.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * INI文件解析
 */
public final class IniUtils {

	public static final int DEFAULT_BUFFER_SIZE = 8192;

	private IniUtils() {

	}

	/**
	 * UTF-8
	 */
	public static final String FORMAT_UTF8 = "utf-8";

	/**
	 * bom formatter
	 */
	public static final String BOM = "\ufeff";

	/**
	 * start tag char
	 */
	public static final String PROPERTY_START_TAG = "[";
	/**
	 * end tag char
	 */
	public static final String PROPERTY_END_TAG = "]";

	/**
	 * separate char {key}={value}
	 */
	public static final String SEPARATE_TAG = "=";

	/**
	 * parse ini file at the given path
	 */
	public static HashMap<String, HashMap<String, String>> parseIni(
			String filePath) {
		if (TextUtils.isEmpty(filePath))
			return null;
		// This path is not checked for existence; parseIni(File) returns null when it is missing.
		File cFile = new File(filePath);
		return parseIni(cFile);
	}

	/**
	 * parse ini file
	 */
	public static HashMap<String, HashMap<String, String>> parseIni(File file) {
		if (null != file && file.exists() && file.isFile()) {
			try {
				// The stream is closed by parseIni(InputStream), so it is not closed here.
				return parseIni(new FileInputStream(file));
			} catch (FileNotFoundException e) {
			}
		}
		return null;
	}

	/**
	 * parse ini asserts file fileName format utf-8
	 * @param context
	 *            Context
	 * @param fileName
	 *            file name in asserts
	 * @return
	 */
	public static HashMap<String, HashMap<String, String>> parseAssertsIni(
			Context context, String fileName) {
		InputStream is;
		try {
			is = context.getAssets().open(fileName);
			// On success the asset stream is closed inside parseIni(InputStream). If open throws,
			// there is nothing to close.
			return parseIni(is);
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * parse ini stream format utf-8
	 * @param stream
	 *            file stream
	 * @return
	 */
	public static HashMap<String, HashMap<String, String>> parseIni(
			InputStream stream) {
		if (stream == null)
			return null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			isr = new InputStreamReader(stream, FORMAT_UTF8);
			br = new BufferedReader(isr, DEFAULT_BUFFER_SIZE);
			// The reader is closed again in parseIni(BufferedReader). Closing it twice is harmless
			// because close calls are idempotent.
			return parseIni(br);
		} catch (IOException e) {
		} finally {
			if (null != br) {
				try {
					// All three layers are closed individually so the stream is released even if
					// the reader was never created.
					br.close();
				} catch (IOException e) {

				}
			}
			if (null != isr) {
				try {
					isr.close();
				} catch (IOException e) {

				}
			}
			try {
				stream.close();
			} catch (IOException e) {

			}
		}
		return null;
	}

	/**
	 * parser ini reader
	 * @param br
	 * @return
	 */
	public static HashMap<String, HashMap<String, String>> parseIni(
			BufferedReader br) {
		if (br == null)
			return null;
		HashMap<String, HashMap<String, String>> resMap = new HashMap<String, HashMap<String, String>>();
		try {
			boolean isBomRet = true;
			String line = null;
			HashMap<String, String> propertyMap = null;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				// Only the first line is checked for a BOM. A BOM on any later line stays part of
				// that line's text.
				if (isBomRet) {
					if (line.startsWith(BOM)) {
						// The line was trimmed before the BOM is stripped, so any whitespace after
						// the BOM remains.
						line = line.substring(1);
					}
					isBomRet = false;
				}

				// skip comment line
				if (line.startsWith("#")) {
					continue;
				}
				// "[]" is ignored and keeps the previous section, so later keys go to that
				// section. A repeated section name replaces the earlier map.
				if (line.startsWith(PROPERTY_START_TAG)
						&& line.endsWith(PROPERTY_END_TAG)) {
					String property = line.substring(1, line.length() - 1);
					if (property.length() > 0) {
						propertyMap = new HashMap<String, String>();
						resMap.put(property, propertyMap);
					}
				} else {
					if (line.contains(SEPARATE_TAG)) {
						//new key=value 
						int separateIndex = line.indexOf(SEPARATE_TAG);
						String key = line.substring(0, separateIndex).trim();
						String value = line.substring(separateIndex + 1)
								.trim();
						// Keys that appear before any section header are dropped.
						if (key.length() > 0 && propertyMap != null) {
							propertyMap.put(key, value);
						}
					}
				}
			}
		} catch (IOException e) {
			// Any read error discards the whole result rather than returning a partial map.
			resMap = null;
		} finally {
			if (null != br) {
				try {
					br.close();
				} catch (IOException e) {

				}
			}
		}
		return resMap;
	}

	/**
	 * parse one level ini file.
	 * @param br file reader
	 * @return {key value}
	 */
	public static HashMap<String, String> parseKeyValueIni(BufferedReader br) {
		if (br == null)
			return null;
		HashMap<String, String> mapKeyValue = new HashMap<String, String>();
		try {
			boolean isBomRet = true;
			while (true) {
				final String line = br.readLine();
				if (null == line) {
					//over
					break;
				}
				String key;
				String value;
				String trimLine = line.trim();
				if (isBomRet) {
					//first line may start with bom
					if (trimLine.startsWith(BOM)) {
						// The BOM is stripped after trimming, as in parseIni.
						trimLine = trimLine.substring(1);
					}
					isBomRet = false;
				}

				// comment line continue
				if (trimLine.startsWith("#")) {
					continue;
				} else {
					if (trimLine.contains(SEPARATE_TAG)) {
						//new key=value 
						final int separateIndex;
						separateIndex = trimLine.indexOf(SEPARATE_TAG);
						key = trimLine.substring(0, separateIndex).trim();
						value = trimLine.substring(separateIndex + 1)
								.trim();
						// An empty key such as "=x" is skipped. Duplicate keys keep the last
						// value.
						if (key.length() > 0 && mapKeyValue != null) {
							mapKeyValue.put(key, value);
						}
					}
				}
			}
		} catch (IOException e) {
			mapKeyValue = null;	// failed to parse
		} finally {
			if (null != br) {
				try {
					br.close(); // release resources
				} catch (IOException e) {
				}
			}
		}
		return mapKeyValue;
	}

	/**
	 * parse one level ini stream. {key value}
	 * @param stream file input stream
	 * @return
	 */
	public static HashMap<String, String> parseKeyValueIni(InputStream stream) {
		if (stream == null)
			return null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		HashMap<String, String> resMap = null;
		try {
			isr = new InputStreamReader(stream, FORMAT_UTF8);
			br = new BufferedReader(isr, DEFAULT_BUFFER_SIZE);
			resMap = parseKeyValueIni(br);
		} catch (IOException e) {
		} finally {
			if (null != br) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
			if (null != isr) {
				try {
					isr.close();
				} catch (IOException e) {
				}
			}
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		return resMap;
	}

	/**
	 * parse one level ini file.
	 * @param filePath ini file path
	 * @return  {key value}
	 */
	public static HashMap<String, String> parseKeyValueIni(String filePath) {
		if (filePath != null && !TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			return parseKeyValueIni(file);
		}
		return null;
	}

	/**
	 * parse one level ini file.
	 * @param file  ini file
	 * @return  {key value}
	 */
	public static HashMap<String, String> parseKeyValueIni(File file) {
		if (null != file && file.exists() && file.isFile()) {
			try {
				// FileInputStream is closed inside parseKeyValueIni(InputStream).
				HashMap<String, String> map = parseKeyValueIni(new FileInputStream(
						file));
				return map;
			} catch (FileNotFoundException e) {
			}
		}
		return null;
	}

	/**
	 * save map info to ini file
	 * NO Multi
	 * @param mapAllIni hash map of param to save
	 * @param filePath saved file filePath
	 * @param isAppend if append
	 * @return true or false
	 */
	public static boolean saveKeyValueIni(final Map<String, String> mapAllIni,
			String filePath, boolean isAppend) {
		if (null == mapAllIni || mapAllIni.size() == 0
				|| TextUtils.isEmpty(filePath)) {
			return false;
		}
		File cFile = new File(filePath);
		return saveKeyValueIni(mapAllIni, cFile, isAppend);
	}

	/**
	 * save map info to ini file
	 * @param mapAllIni hash map of param to save
	 * @param file saved file
	 * @param isAppend if append
	 * @return
	 */
	public static boolean saveKeyValueIni(final Map<String, String> mapAllIni, File file,
			boolean isAppend) {
		if (null == mapAllIni || mapAllIni.size() == 0 || null == file) {
			return false;
		}

		// A null writer means the file could not be opened, and the method reports failure.
		PrintWriter out = FileUtils.openPrintWriter(file, isAppend);
		if (null == out) {
			return false;
		}
		final StringBuilder cFormatInfo = new StringBuilder();
		for (Map.Entry<String, String> value : mapAllIni.entrySet()) {
			// property item
			final String key = value.getKey();
			final String mapValue = value.getValue();
			cFormatInfo.delete(0, cFormatInfo.length());
			// Neither keys nor values are escaped. A key containing '=' or a line break will not
			// read back the same way.
			cFormatInfo.append(key).append(SEPARATE_TAG).append(mapValue);
			out.println(cFormatInfo.toString());
		}
		out.flush();
		// PrintWriter never throws, so a failed write or close is read back from checkError.
		out.close();
		return !out.checkError();
	}

	/**
	 * save hashmap info to ini file
	 * @param mapAllIni hash map of param to save
	 * @param filePath saved file path
	 * @param isAppend if append
	 * @return true if saved success.
	 */
	public static boolean saveHashMapIni(
			HashMap<String, HashMap<String, String>> mapAllIni,
			String filePath, boolean isAppend) {
		if (TextUtils.isEmpty(filePath)) {
			return false;
		}
		File cFile = new File(filePath);
		return saveHashMapIni(mapAllIni, cFile, isAppend);
	}

	/**
	 * @param mapAllIni
	 * @param cFile
	 * @param isAppend
	 * @return
	 */
	public static boolean saveHashMapIni(
			HashMap<String, HashMap<String, String>> mapAllIni, File cFile,
			boolean isAppend) {
		if (null == mapAllIni || mapAllIni.size() == 0 || null == cFile) {
			return false;
		}

		PrintWriter out = FileUtils.openPrintWriter(cFile, isAppend);
		if (null == out) {
			return false;
		}
		final StringBuilder cFormatInfo = new StringBuilder();
		for (Map.Entry<String, HashMap<String, String>> entry : mapAllIni
				.entrySet()) {
			final String mapKey = entry.getKey();
			// A null section map throws NullPointerException in the loop below.
			final HashMap<String, String> cInfoRecord = entry.getValue();
			cFormatInfo.delete(0, cFormatInfo.length());
			// section item
			cFormatInfo.append(PROPERTY_START_TAG).append(mapKey)
					.append(PROPERTY_END_TAG);
			out.println(cFormatInfo.toString());
			// key value
			for (Map.Entry<String, String> value : cInfoRecord.entrySet()) {
				final String key = value.getKey();
				final String mapValue = value.getValue();
				cFormatInfo.delete(0, cFormatInfo.length());
				cFormatInfo.append(key).append(SEPARATE_TAG)
						.append(mapValue);
				// 记录属性录
				out.println(cFormatInfo.toString());
			}
		}
		out.flush();
		out.close();
		return !out.checkError();
	}
}
