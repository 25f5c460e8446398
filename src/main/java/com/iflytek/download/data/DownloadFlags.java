package com.iflytek.download.data;

/**
 * Helpers for interpreting download bit flags.
 */
public class DownloadFlags {
	/**
	 * Returns true if the paused bit is set.
	 */
	public static boolean isPausedFlag(int flags) {
		return (flags & 0x20) == 0x20;
	}

	/**
	 * Returns true if the error bit is set.
	 */
	public static boolean isErrorFlag(int flags) {
		return (flags & 0x40) == 0x40;
	}

	/**
	 * Returns true if the paused bit is set and the error bit is not.
	 */
	public static boolean isPausedOnly(int flags) {
		// True for 0x20 but false for 0x60, where paused and error are both set.
		return (isPausedFlag(flags) && !isErrorFlag(flags));
	}

	public static boolean isTypeSmall(int flags) {
		// Each size check compares the whole masked storage field, so a flag carrying extra
		// storage bits matches none of them.
		return (getStorageBits(flags) == 0x40000);
	}

	public static boolean isTypeMedium(int flags) {
		return (getStorageBits(flags) == 0x100000);
	}

	public static boolean isTypeLarge(int flags) {
		return (getStorageBits(flags) == 0x240000);
	}

	public static int getStorageBits(int flags) {
		// Keeps only the storage bits; for example 0x240021 gives 0x240000, which counts as large.
		return (flags & 0xF40000);
	}
}
