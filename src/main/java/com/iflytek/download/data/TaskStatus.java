/*
 * Returns true for the status values 4, 7 and 8 and false for every other value.
 */
package com.iflytek.download.data;

public class TaskStatus {

	public static boolean isFinalStatus(int status) {
		return status == 4
				|| status == 7
				|| status == 8;
	}
}
