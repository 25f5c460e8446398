package com.iflytek.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表名及缓存容量
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Table {
	/**
	 * 表名
	 */
	String name();

	/**
	 * 内存表的缓存长度
	 */
	int memorySize() default 500;

	/**
	 * 数据库表的缓存长度
	 */
	int dbSize() default 100;

}
