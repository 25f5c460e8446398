/*
 * Converts between numbers, strings and byte arrays. It formats byte counts for display, packs and
 * unpacks short, int and long values as bytes, and parses strings leniently. The parsers return 0
 * or null instead of throwing, so those values also signal bad input. The byte helpers write
 * big-endian, while bytes2Int reads least-significant byte first.
 */
package com.iflytek.util.data;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * 数据转换
 */
public final class ConvertUtils {

	private ConvertUtils() {
	}

	public static String getSize(long byteSize) {
		// Zero returns "0" with no unit, unlike every other branch.
		if (byteSize == 0) {
			return "0";
		}
		// The default-locale format sets the separators. 1536 gives "1.5K", and 3,000,000 gives
		// "2.86M".
		DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
		format.setMaximumFractionDigits(2);

		if (byteSize < 1024) {
			return byteSize + "Bytes";
		} else if (byteSize < (1024 * 1024)) {
			return format.format(byteSize / 1024d) + "K";
		} else {
			return format.format(byteSize / (1024 * 1024d)) + "M";
		}
	}

	/**
	 * short --> byte[]
	 */
	public static byte[] shortToBytes(short v) {
		byte[] result = new byte[2];
		// Big-endian: 0x1234 becomes {0x12, 0x34}.
		result[0] = (byte) (v >> 8 & 0xFF);
		result[1] = (byte) (v & 0xFF);
		return result;
	}

	/**
	 * Integer --> byte[]
	 */
	public static byte[] intToBytes(int v) {
		byte[] result = new byte[4];
		for (int i = 0; i < 4; i++) {
			// The subtraction binds tighter than the shift, and the shift tighter than the mask,
			// so i=0 takes bits 24–31. For example, 0x01020304 becomes {1, 2, 3, 4}.
			result[i] = (byte) (v >> 24 - i * 8 & 0xFF);
		}
		return result;
	}

	/**
	 * byte[] --> Long
	 */
	public static long bytes2Long(byte[] bytes) {
		long result = 0;
		// Exactly the first 8 bytes are read big-endian. Shorter arrays throw
		// ArrayIndexOutOfBoundsException, and extra bytes are ignored.
		for (int i = 0, nLens = 8; i < nLens; ++i) {
			result <<= 8;
			// Masking with 0xFF stops a negative byte from sign-extending. Without it, byte -1
			// would OR in 64 one bits.
			result |= (bytes[i] & 0xFF);
		}
		return result;
	}

	/**
	 * Long --> byte[]
	 */
	public byte[] long2Bytes(long value) {
		byte[] byteValue = new byte[8]; // byte数组
		writeLongBytes(byteValue, value);
		return byteValue;
	}

	/**
	 * @param inputBytes
	 * @param value
	 */
	private static void writeLongBytes(byte[] inputBytes, long value) {
		for (int ix = 0, nLens = 8; ix < nLens; ++ix) {
			// Offset runs 56, 48, …, 0, so the most significant byte goes first, matching
			// bytes2Long.
			int offset = (nLens - (ix + 1)) * 8;
			inputBytes[ix] = (byte) ((value >> offset) & 0xff);
		}
	}

	/**
	 * 字符串数组转整型数组
	 */
	public int[] stringArrayToIntArray(String[] stringArray) {
		// The result is all or nothing: null or empty input, or any unparsable element, returns
		// null.
		if (null != stringArray && 0 != stringArray.length) {
			final int length = stringArray.length;
			final int[] resultArray = new int[length];
			try {
				for (int i = 0; i < length; i++) {
					// Integer.valueOf accepts decimal with an optional sign only, so "0x10" fails.
					resultArray[i] = Integer.valueOf(stringArray[i]);
				}
				return resultArray;
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}

	/**
	 * 整型数组转字符串数组
	 */
	public String[] intArrayToStringArray(int[] intArray) {
		String[] stringArray = null;
		// Null or empty input yields null, not an empty array.
		if (null != intArray && 0 != intArray.length) {
			final int length = intArray.length;
			stringArray = new String[length];
			for (int i = 0; i < length; i++) {
				stringArray[i] = String.valueOf(intArray[i]);
			}
		}
		return stringArray;
	}

	public static boolean getBool(String pBool) {
		// Only "1" or "true" in any case count as true, so "yes" is false.
		if ((pBool != null)
				&& (pBool.equals("1") || pBool.equalsIgnoreCase("true"))) {
			return true;
		}
		return false;
	}

	public static int get16BandInt(String pNum) {
		if (pNum != null) {
			try {
				// Parses radix 16 without a prefix, so "ff" gives 255 and "0xff" fails, giving 0.
				return Integer.valueOf(pNum, 16);
			} catch (NumberFormatException e) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	public static int getInt(String pNum) {
		if (pNum != null) {
			try {
				return Integer.decode(pNum);
			} catch (NumberFormatException e) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	public static byte getByte(String pNum) {
		if (pNum != null) {
			try {
				// Byte.decode rejects values outside -128 to 127, so "200" returns 0.
				return Byte.decode(pNum);
			} catch (NumberFormatException e) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	public static float getFloat(String pNum) {
		if (pNum != null) {
			try {
				return Float.parseFloat(pNum);
			} catch (NumberFormatException e) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	public static long getLong(String pNum) {
		if (pNum != null) {

			try {
				return Long.parseLong(pNum);
			} catch (NumberFormatException e) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * byte[] 转换为 int, 低位在前
	 * 
	 * @param bytes
	 * @return
	 */
	public static int bytes2Int(byte[] bytes) {
		int sum = 0;
		for (int i = 0; i < 4; i++) {
			// Least-significant byte first: {0x04, 0x03, 0x02, 0x01} gives 0x01020304, the reverse
			// of intToBytes's order.
			sum |= (bytes[i] & 0xff) << i * 8;
		}
		return sum;
	}
}
