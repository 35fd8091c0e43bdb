/*
 * Kept at run time on classes so that reflection can read a table name, mutability and cache
 * strategy; mutable defaults to true.
 */
package com.gd.magic.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体类的映射设置：表名、是否可变、二级缓存策略（如"nonstrict-read-write"）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Entity {
	/** 空串表示按类名命名 */
	String tableName() default "";

	boolean mutable() default true;

	/** 空串表示不缓存 */
	String cacheUsage() default "";
}
