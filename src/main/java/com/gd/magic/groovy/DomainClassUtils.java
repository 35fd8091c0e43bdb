/*
 * Reflection helpers for the domain layer: classifying entity and service classes, reading static
 * fields up the class chain or from interface constants, querying bean properties through
 * Introspector, and turning class or property names into display names. Introspection failures
 * surface as MagicException.
 */
package com.gd.magic.groovy;

import com.gd.magic.Entity;
import com.gd.magic.MagicException;
import com.gd.magic.Service;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 实体类和服务类的反射工具
 */
public class DomainClassUtils {

	/**
	 * 实体类：Entity的非抽象子类；null不是实体类
	 */
	public static boolean isDomainClass(Class c) {
		return c != null && Entity.class.isAssignableFrom(c) && !c.isInterface()
				&& !Modifier.isAbstract(c.getModifiers());
	}

	/**
	 * 服务类：实现Service的类或继承Service的接口（Service本身除外）
	 */
	public static boolean isServiceClass(Class c) {
		return c != null && c != Service.class && Service.class.isAssignableFrom(c);
	}

	/**
	 * 静态属性值：类及其父类中声明的静态字段（任意可见性），或接口常量；不存在时返回null
	 */
	public static Object getStaticProp(Class clazz, String name) {
		Field f = getField(clazz, name);
		// An absent or non-static declared field falls back to the public lookup, which also
		// reaches interface constants; a non-static match there still gives null.
		if (f == null || !Modifier.isStatic(f.getModifiers())) {
			try {
				f = clazz.getField(name);	// 接口常量
			} catch (NoSuchFieldException e) {
				return null;
			}
			if (!Modifier.isStatic(f.getModifiers())) return null;
		}
		try {
			// This lets private static fields be read, and get(null) works because the field is
			// static.
			f.setAccessible(true);
			return f.get(null);
		} catch (IllegalAccessException e) {
			throw new MagicException(e);
		}
	}

	/**
	 * 类及其父类中声明的字段，不存在时返回null
	 */
	public static Field getField(Class clazz, String name) {
		for (Class c = clazz; c != null; c = c.getSuperclass()) {
			try {
				// This finds declared fields of any visibility, one class at a time, so the most
				// derived match wins.
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
			}
		}
		return null;
	}

	private static PropertyDescriptor[] getPropertyDescriptors(Class clazz) {
		try {
			return Introspector.getBeanInfo(clazz).getPropertyDescriptors();
		} catch (IntrospectionException e) {
			throw new MagicException(e);
		}
	}

	/**
	 * 类型正好为type的属性名称
	 */
	public static String[] getPropertiesOfType(Class clazz, Class type) {
		List<String> names = new ArrayList<String>();
		for (PropertyDescriptor pd : getPropertyDescriptors(clazz)) {
			// The match is exact: an int property does not count for Integer.class, nor a subclass
			// for its parent.
			if (pd.getPropertyType() == type) names.add(pd.getName());
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * 属性类型，不存在时返回null
	 */
	public static Class getPropertyType(Class clazz, String propertyName) {
		for (PropertyDescriptor pd : getPropertyDescriptors(clazz)) {
			if (pd.getName().equals(propertyName)) return pd.getPropertyType();
		}
		return null;
	}

	/**
	 * 类名作为属性名："a.b.FooBar"得到"fooBar"
	 */
	public static String getPropertyName(Class clazz) {
		String s = clazz.getName();
		// A nested class keeps its '$': 'a.B$Inner' gives 'b$Inner'.
		s = s.substring(s.lastIndexOf('.') + 1);
		return s.substring(0, 1).toLowerCase(Locale.ENGLISH) + s.substring(1);
	}

	/**
	 * 属性的自然名称："userName"得到"User Name"
	 */
	public static String getNaturalName(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (i == 0) c = Character.toUpperCase(c);
			else if (Character.isUpperCase(c) && !Character.isUpperCase(name.charAt(i - 1))) sb.append(' ');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * 属性是否已在最近的非抽象父类中定义（该父类映射它）
	 */
	public static boolean isPropertyInherited(DomainClass domainClass, String propertyName) {
		Class superClass = domainClass.getSuperClass();
		// A null superclass means nothing is inherited.
		return superClass != null && getPropertyType(superClass, propertyName) != null;
	}
}
