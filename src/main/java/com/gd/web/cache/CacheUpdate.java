/*
 * Kept at runtime so it can be read by reflection. It has no Target, and MethodCache.autoUpdates
 * holds it.
 */
package com.gd.web.cache;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 缓存依赖的实体:entity变动时删除缓存。给出field和value时只在实体的field值等于
 * value表达式(以p为方法参数求值)的值时删除
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheUpdate {
	Class entity();

	String field() default "";

	String value() default "";
}
