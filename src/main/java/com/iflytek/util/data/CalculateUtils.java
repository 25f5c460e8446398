/*
 * Converts Android sizes between dip, sp and raw pixels using the display metrics that a Context
 * supplies. It also has small int-array helpers (parsing, lookup, min and max position, sum,
 * minimum) and a formatter for download progress. Each method works only on its arguments, and
 * there is no shared state.
 */
package com.iflytek.util.data;

import android.content.Context;

public final class CalculateUtils {

	private CalculateUtils() {

	}

	/**
	 * dip --> px, rounded away from zero
	 */
	public static int convertDipOrPx(Context context, int dip) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// The 0.5 takes the sign of dip, so the truncating cast rounds half away from zero. For
		// example, dip -3 at density 1.5 gives -4.5 - 0.5 = -5.0, which becomes -5, and dip 3
		// gives 5.
		return (int) (dip * scale + 0.5f * (dip >= 0 ? 1 : -1));
	}

	/**
	 * px --> dip, rounded away from zero
	 */
	public static int convertPxOrDip(Context context, int px) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding as convertDipOrPx. For example, px 3 at density 2 gives 1.5 + 0.5 = 2.0,
		// which becomes 2.
		return (int) (px / scale + 0.5f * (px >= 0 ? 1 : -1));
	}

	public static int px2sp(float pxValue, float scale) {
		// The 0.5 is always added, so negative results truncate toward zero. For example, -31 / 2
		// gives -15.5 + 0.5, which becomes -15.
		return (int) (pxValue / scale + 0.5f);
	}

	public static int px2sp(Context context, float pxValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}

	/**
	 * px --> sp without rounding
	 */
	public static int px2spCeil(Context context, float pxValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		// Plain truncation: 31 px at scaledDensity 2 gives 15, not 16.
		return (int) (pxValue / fontScale);
	}

	public static int sp2px(float spValue, float scale) {
		return (int) (spValue * scale + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * Converts until the first invalid number; the remaining entries stay 0.
	 */
	public static int[] strArrayToIntArray(String[] stringArray) {
		// A null array returns null, and an empty array returns an empty array.
		int[] intArray = null;
		if (stringArray != null) {
			final int nLens = stringArray.length;
			intArray = new int[nLens];
			try {
				for (int i=0; i < nLens; i += 1) {
					// Integer.decode also accepts hex ("0x1F", "#1F") and leading-zero octal, so
					// "010" becomes 8.
					intArray[i] = Integer.decode(stringArray[i]);
				}
			} catch (NumberFormatException e) {
			}
		}
		return intArray;
	}

	/**
	 * @param value
	 * @param intArray
	 * @return >=0 pos of value in intArray; other -1
	 */
	public static int getIntArrayPos(int value, int[] intArray) {
		// Null and empty arrays both give -1, and with duplicates the first matching index is
		// returned.
		if (intArray != null && intArray.length != 0) {
			for (int i=0, nLens=intArray.length; i < nLens; ++i) {
				if (intArray[i] == value) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}
	
	public int getMaxValuePos(int[] intArray) {
		// Null or empty input also returns 0. The strict comparison means ties keep the earliest
		// index.
		int maxPos = 0;
		if (intArray != null && intArray.length != 0) {
			for (int i=1, nLens=intArray.length; i < nLens; ++i) {
				if (intArray[i] > intArray[maxPos]) {
					maxPos = i;
				}
			}
		}
		return maxPos;
	}
	
	public int getMinValuePos(int[] intArray) {
		int minPos = 0;
		if (intArray != null && intArray.length != 0) {
			for (int i=1, nLens=intArray.length; i < nLens; ++i) {
				if (intArray[i] < intArray[minPos]) {
					minPos = i;
				}
			}
		}
		return minPos;
	}
	
	public boolean isFloatEqual(float float1, float float2) {
		// The 1e-6 tolerance is absolute, so it is much coarser relative to very small magnitudes.
		return Math.abs(float1 - float2) < 1.0E-6;
	}
	
	public long sum(int[] intArray) {
		// The long accumulator keeps large sums exact: two Integer.MAX_VALUE entries sum to
		// 4294967294.
		long sum = 0;
		if (intArray != null && intArray.length != 0) {
			for (final int i: intArray) {
				sum += i;
			}
		}
		return sum;
	}
	
	public static int minimum(int ... intValues) {
		// At least one argument is required, since an empty varargs array throws
		// ArrayIndexOutOfBoundsException here.
		int min = intValues[0];
		for (final int intValue: intValues) {
			if (intValue < min) {
				min = intValue;
			}
		}
		return min;
	}
	
	/**
	 * @param downSize
	 * @param totalSize
	 * @return "down/total" with a unit chosen by totalSize
	 */
	public static String byteCountToDisplaySize(int downSize, int totalSize) {
		char postfix;
        double divisor;
        // totalSize alone picks the unit for both numbers: under 10 gives B, under 1 MiB gives K,
        // and anything else gives M. For example, down 512 and total 2048 format as "0.50K/2.00K"
        // in the default locale.
        if (totalSize < 10L) {
            postfix = 'B';
            divisor = 1L;
        } else if (totalSize < 0x100000) {
            postfix = 'K';
            divisor = 1024;
        } else {
            postfix = 'M';
            divisor = 0x100000;
        }
        return String.format("%.2f" + postfix + "/%.2f" + postfix, downSize / divisor, totalSize / divisor);
	}
}
