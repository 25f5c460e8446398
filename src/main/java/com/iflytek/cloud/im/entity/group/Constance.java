/*
 * Holds the two group type codes as static ints: discussion group 0 and general group 1.
 */
package com.iflytek.cloud.im.entity.group;

public class Constance {
	//讨论组
	public static int GROUP_TYPE_DISCUSSION = 0;
	//普通群
	public static int GROUP_TYPE_GENERAL = 1;

}
