/*
 * Plain holder of start, end and step integers, with no behavior.
 */
package com.iflytek.cloud.im.record;

public class Range {
	 public int start;
	 public int end;
	 public int step;
}
