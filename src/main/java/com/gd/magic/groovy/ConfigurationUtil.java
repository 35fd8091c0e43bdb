/*
 * Reads static map properties from a class through DomainClassUtils, giving an empty map when the
 * class declares none.
 */
package com.gd.magic.groovy;

import java.util.Collections;
import java.util.Map;

/**
 * 读取实体类的关系声明（静态属性hasMany、mappedBy）
 */
public class ConfigurationUtil {

	/**
	 * hasMany：属性名到元素类，没有声明时为空Map
	 */
	public static Map getHasManyMap(Class c) {
		return getMap(c, DomainClassProperty.HAS_MANY);
	}

	/**
	 * mappedBy：集合属性名到对方的属性名，没有声明时为空Map
	 */
	public static Map getMappedByMap(Class c) {
		return getMap(c, DomainClassProperty.MAPPED_BY);
	}

	private static Map getMap(Class c, String name) {
		Map m = (Map) DomainClassUtils.getStaticProp(c, name);
		// The shared Collections.EMPTY_MAP is immutable, so callers must not add entries to the
		// result.
		return m == null ? Collections.EMPTY_MAP : m;
	}
}
