package com.iflytek.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 每个属性对应到表中的一列。
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Column {
	/**
	 * 列名
	 */
	String name();

	/**
	 * 为 true 时该列不作为数据库表的列
	 */
	boolean isMemoryOnly() default false;

	/**
	 * 为 true 时该列作为内存键
	 */
	boolean isMemoryKey() default false;
}
