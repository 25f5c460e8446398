package com.iflytek.download.data;

/**
 * Helpers for interpreting download bit flags.
 */
public class DownloadFlags {
	/**
	 * Returns true if the Wi-Fi bit is set: the task starts only while Wi-Fi is connected.
	 */
	public static boolean isWifiFlag(int flags) {
		return (flags & 0x20) == 0x20;
	}

	/**
	 * Returns true if the any-network bit is set: the task starts on any connected network.
	 */
	public static boolean isAnyNetworkFlag(int flags) {
		return (flags & 0x40) == 0x40;
	}

	/**
	 * Returns true if the Wi-Fi bit is set and the any-network bit is not.
	 */
	public static boolean isWifiOnly(int flags) {
		// True for 0x20 but false for 0x60, where Wi-Fi and any-network are both set.
		return (isWifiFlag(flags) && !isAnyNetworkFlag(flags));
	}

	public static boolean isTypeSmall(int flags) {
		// Each size check compares the whole masked size field, so a flag carrying extra
		// size bits matches none of them.
		return (getSizeBits(flags) == 0x40000);
	}

	public static boolean isTypeMedium(int flags) {
		return (getSizeBits(flags) == 0x100000);
	}

	public static boolean isTypeLarge(int flags) {
		return (getSizeBits(flags) == 0x240000);
	}

	public static int getSizeBits(int flags) {
		// Keeps only the size bits; for example 0x240021 gives 0x240000, which counts as large.
		return (flags & 0xF40000);
	}
}
