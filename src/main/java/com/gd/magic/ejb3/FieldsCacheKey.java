/*
 * Key with several fields. The arrays are compared element by element, so the order of fields
 * matters, and distinct arrays with equal contents match.
 */
package com.gd.magic.ejb3;

import java.io.Serializable;
import java.util.Arrays;

/**
 * fieldCache的键：实体类名、多个字段名和对应的值，对应的缓存值为实体id
 */
public class FieldsCacheKey implements Serializable {

	private static final long serialVersionUID = 1L;

	String className;
	String[] fields;
	Object[] values;

	public FieldsCacheKey(String className, String[] fields, Object[] values) {
		this.className = className;
		this.fields = fields;
		// The arrays are kept by reference; changing one after the key is stored changes its hash,
		// and the entry can no longer be found.
		this.values = values;
	}

	public boolean equals(Object o) {
		if (!(o instanceof FieldsCacheKey)) {
			return false;
		}
		FieldsCacheKey k = (FieldsCacheKey) o;
		return className.equals(k.className) && Arrays.equals(fields, k.fields) && Arrays.equals(values, k.values);
	}

	public int hashCode() {
		return (className.hashCode() * 31 + Arrays.hashCode(fields)) * 31 + Arrays.hashCode(values);
	}
}
