/*
 * Gives name-based access to bean properties through a ClassPropStruct per class. Each struct is
 * built on first use and kept in a static map that never drops entries. getPropValue also follows
 * dotted paths, resolving each segment against the runtime class of the previous value.
 */
package com.gd.magic.util;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>标题: 反射方法集</p>
 * <p>描述: 这个类提供了以属性名的形式去访问bean类的属性的方法集 </p>
 */
public class ReflectUtil {
	private static Map classPropMap = new ConcurrentHashMap();

	public static ClassPropStruct getClassPropStruct(Class theClass) {
		ClassPropStruct propStruct = (ClassPropStruct) classPropMap.get(theClass);
		// Lookup and insert are separate steps, so threads racing on a new class may each build a
		// struct; the later put replaces the earlier one.
		if (propStruct == null) {
			propStruct = new ClassPropStruct(theClass);
			classPropMap.put(theClass, propStruct);
		}
		return propStruct;
	}

	public static String getMethodSimpleName(Method method) {
		StringBuilder sb = new StringBuilder();
		String s = method.getDeclaringClass().getName();
		// Drops the package, so bar(String,int) on com.x.Foo becomes "Foo.bar(String,int)";
		// generic parameters fall back to Type.toString, which gives fully qualified names.
		s = s.substring(s.lastIndexOf(".") + 1);
		sb.append(s + ".");
		sb.append(method.getName() + "(");
		Type[] params = method.getGenericParameterTypes();
		for (int j = 0; j < params.length; j++) {
			sb.append(params[j] instanceof Class ? ((Class) params[j]).getSimpleName() : params[j].toString());
			if (j < params.length - 1)
				sb.append(",");
		}
		sb.append(")");
		return sb.toString();
	}

	public static String[] getPropertyNames(Class theClass) {
		ClassPropStruct propStruct = getClassPropStruct(theClass);
		return propStruct.getPropNames();
	}

	public static Class getPropType(Class theClass, String propName) {
		ClassPropStruct propStruct = getClassPropStruct(theClass);
		return propStruct.getPropType(propName);
	}

	public static Object getPropValue(Object object, String propertyName) {
		// A name without a dot goes straight to the struct of the object's class.
		if (propertyName.indexOf(".") < 0) {
			ClassPropStruct propStruct = getClassPropStruct(object.getClass());
			return propStruct.getValue(object, propertyName);
		}
		Object current = object;
		ClassPropStruct struct = null;
		for (String prop : propertyName.split("\\.")) {
			// On this dotted branch, a null anywhere along "a.b.c", including the starting object,
			// ends the walk with null instead of an exception.
			if (current == null)
				return null;
			struct = getClassPropStruct(current.getClass());
			current = struct.getValue(current, prop);
		}

		return current;
	}

	public static boolean isPublic(Class clazz, Member member) {
		// True only when both the member and the given class are public.
		if (Modifier.isPublic(member.getModifiers()) && Modifier.isPublic(clazz.getModifiers())) {
			return true;
		}
		return false;
	}

	public static void setPropValue(Object object, String propertyName, Object propertyValue) {
		ClassPropStruct propStruct = getClassPropStruct(object.getClass());
		propStruct.setValue(object, propertyName, propertyValue);
	}

}
