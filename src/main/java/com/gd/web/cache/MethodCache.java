package com.gd.web.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个可通过web调用的方法，其结果写入web目录下的cache/，url即文件名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodCache {
	/**
	 * 缓存文件存活的秒数，到期后由DiskCacheService.checkWebCache删除;0表示不过期
	 */
	long secondsToLive() default 0;

	/**
	 * 这些实体变动时删除缓存文件
	 */
	CacheUpdate[] autoUpdates() default {};
}
