/*
 * Value-equality key made of a class name, a field name and a nullable value, so lookups built
 * from equal parts hit the same entry.
 */
package com.gd.magic.ejb3;

import java.io.Serializable;

/**
 * fieldCache的键：实体类名、字段名和字段值，对应的缓存值为实体id
 */
public class FieldCacheKey implements Serializable {

	private static final long serialVersionUID = 1L;

	String className;
	String field;
	Object value;

	public FieldCacheKey(String className, String field, Object value) {
		this.className = className;
		this.field = field;
		this.value = value;
	}

	public boolean equals(Object o) {
		if (!(o instanceof FieldCacheKey)) {
			return false;
		}
		FieldCacheKey k = (FieldCacheKey) o;
		// className and field must be non-null or equals and hashCode throw NullPointerException.
		// A null value matches only another null value.
		return className.equals(k.className) && field.equals(k.field)
				&& (value == null ? k.value == null : value.equals(k.value));
	}

	public int hashCode() {
		return (className.hashCode() * 31 + field.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
	}
}
