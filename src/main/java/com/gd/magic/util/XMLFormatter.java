/*
 * Renders an object graph as an indented XML string wrapped in a <data> element. objectToStr
 * dispatches on the runtime type of each value. Scalars and dates are written inline, while maps
 * and ViewObjects become nested elements whose children are keys or bean properties. Arrays,
 * collections and iterators emit their elements one after another with no wrapper element. support
 * decides which values are written at all. Each nested block starts on a new line, so the caller
 * can see it ended in a newline and indent its own closing tag to match.
 */
package com.gd.magic.util;

import com.gd.magic.Entity;
import com.gd.magic.MagicException;
import com.gd.magic.ViewObject;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/** <p>Title: 转换为XML字符串的方法集</p> */
public class XMLFormatter {
	/**
	 * Shared by all calls, so each use is synchronized on it.
	 */
	static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	private static void arrayToStr(StringBuffer sb, Object array, int indent) {
		for (int i = 0; i < Array.getLength(array); i++) {
			Object value = Array.get(array, i);
			// The buffer is never empty at this point because the public objectToStr writes the
			// XML header first; each element starts on a new line.
			if (sb.charAt(sb.length() - 1) != '\n') {
				sb.append('\n');
			}
			// A null element still adds a newline but writes nothing, since objectToStr returns on
			// null.
			if (value == null || support(value.getClass())) {
				objectToStr(sb, value, indent);
			}
		}
	}

	private static String indentStr(int indent) {
		// Pads an empty string with ' ' to width indent through StringUtil.lengthFix.
		return StringUtil.lengthFix("", indent, ' ', true);
	}

	private static void iteratorToStr(StringBuffer sb, Iterator iter, int indent) {
		int count = 0;
		Object value;
		while (iter.hasNext()) {
			value = iter.next();
			// Unlike arrayToStr, null and unsupported elements are skipped before any newline is
			// written. Elements get no tags of their own, so a list "a","b" under <items> comes
			// out as "<items>\na\nb</items>".
			if(value == null) continue;
			if (!support(value.getClass())) {
				continue;
			}
			if (sb.charAt(sb.length() - 1) != '\n') {
				sb.append('\n');
			}
			objectToStr(sb, value, indent);
			count++;
		}

	}

	private static void mapToStr(StringBuffer sb, Map map, int indent) {
		int count = 0;
		Object key;
		Object value;
		String indents = indentStr(indent);
		if (sb.charAt(sb.length() - 1) != '\n') {
			sb.append('\n');
		}
		sb.append(indents);
		sb.append("<map>");
		sb.append('\n');
		// Children sit indent+5 columns in, the width of "<map>".
		String indents2 = indentStr(indent + "<map>".length());
		for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
			key = iter.next();
			value = map.get(key);
			// Entries with null or unsupported values are left out entirely, with no empty element
			// written for them.
			if (value == null || !support(value.getClass())) {
				continue;
			}
			sb.append(indents2);
			sb.append('<');
			sb.append(key);
			sb.append('>');
			// Nested content is indented past the open tag by the key length. If the child output
			// ended in a newline it was a block, so the closing tag is indented to line up.
			// Otherwise the value stays inline as <key>value</key>.
			objectToStr(sb, value, indents2.length() + key.toString().length());
			if (sb.charAt(sb.length() - 1) == '\n') {
				sb.append(indents2);
			}
			sb.append("</");
			sb.append(key);
			sb.append('>');
			sb.append('\n');
			count++;
		}
		sb.append(indents);
		sb.append("</map>");
		sb.append('\n');
	}

	public static String objectToStr(Object object) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sb.append("<data>");
		// Top-level blocks are indented by the width of "<data>".
		int indent = "<data>".length();
		objectToStr(sb, object, indent);
		sb.append("</data>");
		return sb.toString();
	}

	private static void objectToStr(StringBuffer sb, Object object, int indent) {
		if (object == null) {
			return;
		}
		if (object instanceof String) {
			sb.append(object);
		} else if (object instanceof Number || object instanceof Character || (object instanceof Boolean)) {
			sb.append(object);
		} else if (object instanceof Date) {
			synchronized (timeFormat) {
				// Dates are written as yyyyMMddHHmmss.
				sb.append(timeFormat.format(((Date) object).getTime()));
			}
		} else if (object instanceof ViewObject) {
			viewObjectToStr(sb, (ViewObject) object, indent);
		} else if (object instanceof Map) {
			mapToStr(sb, (Map) object, indent);
		} else if (object instanceof Collection) {
			iteratorToStr(sb, ((Collection) object).iterator(), indent);
		} else if (object instanceof Iterator) {
			iteratorToStr(sb, (Iterator) object, indent);
		} else if (object.getClass().isArray()) {
			arrayToStr(sb, object, indent);
		}
	}

	static boolean support(Class clazz) {
		if (clazz.isArray() || clazz == String.class || (Number.class.isAssignableFrom(clazz))
				|| (clazz == Boolean.class) || clazz == Character.class || (ViewObject.class.isAssignableFrom(clazz))
				|| (Map.class.isAssignableFrom(clazz)) || (Collection.class.isAssignableFrom(clazz))
				|| (Date.class.isAssignableFrom(clazz)) || (Iterator.class.isAssignableFrom(clazz))) {
			return true;
		}
		return false;
	}

	private static void viewObjectToStr(StringBuffer sb, ViewObject viewObject, int indent) {
		String indents = indentStr(indent);
		if (sb.charAt(sb.length() - 1) != '\n') {
			sb.append('\n');
		}
		sb.append(indents);
		String objName = viewObject.getClass().getSimpleName();
		// The tag is the simple class name with its first letter lowercased, so OrderItem becomes
		// <orderItem>.
		objName = objName.substring(0, 1).toLowerCase() + objName.substring(1);
		sb.append("<");
		sb.append(objName);
		sb.append(">");
		sb.append('\n');
		String indents2 = indentStr(indent + objName.length());
		String name;
		Object value;
		Class c = viewObject.getClass();
		ClassPropStruct cps = ReflectUtil.getClassPropStruct(c);
		try {
			String[] propNames = cps.getPropNames();
			int count = 0;
			for (int i = 0; i < propNames.length; i++) {
				name = propNames[i];
				Method getter = (Method) cps.getGetterMap().get(name);
				// For an Entity, properties whose getter returns a Collection or an array are
				// skipped before the getter is ever called.
				if (viewObject instanceof Entity) {
					if (Collection.class.isAssignableFrom(getter.getReturnType())
							|| getter.getReturnType().isArray()) {
						// 实体的集合属性不输出
						continue;
					}
				}
				value = getter.invoke(viewObject, null);
				// An Entity-typed property of an Entity is written as its getId value, so related
				// entities are not expanded.
				if (viewObject instanceof Entity && Entity.class.isAssignableFrom(getter.getReturnType())) {
					if (value != null) {// 如果是实体,只返回ID
						value = ((Entity) value).getId();
					}
				}
				if (value == null || !support(value.getClass())) {
					continue;
				}
				sb.append(indents2);
				sb.append('<');
				sb.append(name);
				sb.append('>');
				objectToStr(sb, value, indents2.length() + name.length());
				if (sb.charAt(sb.length() - 1) == '\n') {
					sb.append(indents2);
				}
				sb.append("</");
				sb.append(name);
				sb.append('>');
				sb.append('\n');
				count++;
			}

		} catch (RuntimeException re) {
			// Runtime exceptions pass through unchanged; checked reflection errors from invoke are
			// wrapped in MagicException.
			throw re;
		} catch (Exception e) {
			throw new MagicException(e);
		}
		sb.append(indents);
		sb.append("</");
		sb.append(objName);
		sb.append(">");
		sb.append('\n');
	}
}
