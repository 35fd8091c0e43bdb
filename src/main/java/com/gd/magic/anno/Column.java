/*
 * Kept at run time on fields so that reflection can read each field's column options: length,
 * unique or indexed, foreign-key index, not-null, updatable, explicit column name, dictionary
 * reference, and whether to leave the field unmapped.
 */
package com.gd.magic.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段的列设置；长度优先取size，为0时取maxSize，都为0时用缺省长度
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	int size() default 0;

	int maxSize() default 0;

	/** unique与index不能同时为true */
	boolean unique() default false;

	boolean index() default false;

	/** 关联字段是否建索引 */
	boolean foriegnIndex() default true;

	boolean notNull() default false;

	boolean update() default true;

	/** 空串表示按属性名命名 */
	String columnName() default "";

	/** 字典表名，列引用dict_开头的字典表的id */
	String dict() default "";

	/** 不映射到数据库 */
	boolean isTransient() default false;
}
