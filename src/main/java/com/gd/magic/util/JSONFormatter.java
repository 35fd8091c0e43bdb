/*
 * Serializes Java values into JavaScript-style JSON text by recursive dispatch on runtime type, in
 * two dialects. The default dialect quotes strings with single quotes and leaves map keys bare,
 * while the 4Mpay family uses double quotes for both. Each public entry creates one StringBuffer
 * that the private overloads and the array, iterator, map and view-object helpers all append into
 * as they recurse. support decides which nested values get written: unsupported or null entries
 * are dropped from maps, iterators and view objects, while arrays keep an empty slot. Dates become
 * new Date(millis) expressions and very large numbers become quoted strings.
 */
package com.gd.magic.util;

import com.gd.magic.Entity;
import com.gd.magic.MagicException;
import com.gd.magic.ViewObject;
import com.gd.web.util.JavascriptUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/*
 * 格式化JSON
 */
public class JSONFormatter {
	/**
	 * 获得数组o的json表示,不支持的元素只保留分隔符
	 * @param o
	 */
	private static void arrayToStr(StringBuffer sb,Object o,boolean escape){
		// Every index gets a slot: null elements print null, while elements that support rejects
		// print nothing, leaving an empty slot between commas so later positions still line up.
		sb.append("[");
		for(int i=0;i<Array.getLength(o);i++){
			Object value = Array.get(o,i);
			if(i>0)
				sb.append(',');
			
				// The break goes after the comma, before indices 9, 19, 29 and so on, counted over
				// all indices including empty slots.
				if(i%10==9)
					sb.append('\n');
			if(value==null||support(value.getClass()))
				objectToStr(sb,value,escape);
		}
		sb.append("]");
	}
	/**
	 * 获得迭代器iter的json表示
	 * @param iter
	 * @return
	 */
	private static void iteratorToStr(StringBuffer sb,Iterator iter,boolean escape){
		sb.append("[");
		boolean first = true;
		int count=0;
		for(;iter.hasNext();){
			Object value = iter.next();
			//不支持的类型跳过
			if(value==null||!support(value.getClass()))
				continue;
			// first records whether anything has been written yet, so skipped leading values never
			// leave a stray comma.
			if(first)
				first = false;
			else
				sb.append(',');
			// count only advances for written values, so the break comes before the 10th, 20th and
			// later value actually emitted.
			if(count%10==9)
				sb.append('\n');
			objectToStr(sb,value,escape);
			count++;
		}
		sb.append("]");
	}
	
	/**
	 * 获得map的json表示,空值和不支持的value跳过:
	 * {key:json(value),
	 * key2:json(value2)
	 * }
	 * 
	 * @param map
	 */
	private static void mapToStr(StringBuffer sb,Map map,boolean escape){
		sb.append("{");
		boolean first=true;
		int count=0;
		// Each value is fetched with a second lookup per key, and output order is whatever the
		// map's key set iteration gives.
		for(Iterator iter=map.keySet().iterator();iter.hasNext();){
			Object key = iter.next();
			Object value = map.get(key);
			//不支持的类型跳过
			if(value==null||!support(value.getClass()))
				continue;
			if(first)
				first = false;
			else
				sb.append(',');
			if(count%10==9){
				sb.append('\n');
			}
				// The key goes out as its toString text with no quotes or escaping.
				sb.append(key);
				sb.append(':');
				objectToStr(sb,value,escape);
				count++;
		}
		sb.append("}");
	}
	
	/**
	 * Same as objectToStr(o, false), so strings get only backslash and single-quote escaping.
	 */
	public static String objectToStr(Object o){
		return objectToStr(o,false);
	}
	
	/**
	 * 获得对象o的json表示
	 * @param o
	 * @param escape 是否用javascript方式转义字符串
	 * @return
	 */
	public static String objectToStr(Object o,boolean escape) {
		StringBuffer sb = new StringBuffer();
		objectToStr(sb,o,escape);
		return sb.toString();
	}
	
	/**
	 * The type checks run in a fixed order, and ViewObject is checked before Map and Collection,
	 * so a view object that is also a map is written from its properties.
	 */
	private static void objectToStr(StringBuffer sb,Object o,boolean escape) {
		if(o==null)
			sb.append("null");
		else if(o instanceof String){
			sb.append('\'');
			String s = o.toString();
			if(escape)
				//转义html和javascript
				s = JavascriptUtil.escapeJavaScript(s);
			else{
				//只转义反斜杠和单引号
				s = s.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'");
			}
			sb.append(s);
			sb.append('\'');
		}else if(o instanceof Character){
			sb.append('\'');
			// Only the quote and the backslash need a backslash inside a single-quoted literal;
			// for example, the char ' is written as '\''.
			if(((Character)o).charValue()=='\''||((Character)o).charValue()=='\\')
				sb.append('\\').append(o);
			else
				sb.append(o.toString());
			sb.append('\'');
		}else if(o instanceof Boolean)
			sb.append(o);
		else if(o instanceof Number){
			// Values above 9000000000000000, near the 2^53 point where JavaScript numbers lose
			// integer precision, are written as strings, so 9007199254740993 becomes
			// '9007199254740993'. longValue drops fractions and saturates for huge doubles, so
			// 1e20 is quoted too, while negative numbers are never quoted.
			if(((Number)o).longValue()>9000000000000000l){
				//超过16位,转化为string
				sb.append('\'');
				sb.append(o);
				sb.append('\'');
			}else
				sb.append(o);
		}else if(o instanceof Date)
			sb.append("new Date(").append(((Date)o).getTime()).append(')');
		else if(o instanceof ViewObject)
			viewObjectToStr(sb, ((ViewObject)o),escape,false);
		else if(o instanceof Map)
			mapToStr(sb, (Map)o,escape);
		else if(o instanceof Collection)
			iteratorToStr(sb, ((Collection)o).iterator(),escape);
		else if(o instanceof Iterator)
			iteratorToStr(sb, (Iterator)o,escape);
		else if(o.getClass().isArray())
			arrayToStr(sb, o,escape);
		else
			sb.append("null");//不支持的对象类型
	}
	
	/**
	 * MPAY客户端接口专用表示方法,字符串和map的key使用双引号
	 */
	
	//////////////////写接口专用/////////////////////
	private static void arrayToStr4Mpay(StringBuffer sb,Object o, boolean escape){
		// Same layout and slot rules as arrayToStr, but elements are written in the double-quoted
		// dialect.
		sb.append("[");
		for(int i=0;i<Array.getLength(o);i++){
			Object value = Array.get(o,i);
			if(i>0)
				sb.append(',');
			
				if(i%10==9)
					sb.append('\n');
			if(value==null||support(value.getClass()))
				objectToStr4Mpay(sb, value,escape);
		}
		sb.append("]");
	}
	/**
	 * 获得迭代器iter的json表示
	 * @param iter
	 * @return
	 */
	private static void iteratorToStr4Mpay(StringBuffer sb,Iterator iter, boolean escape){
		sb.append("[");
		boolean first = true;
		int count=0;
		for(;iter.hasNext();){
			Object value = iter.next();
			//不支持的类型跳过
			if(value==null||!support(value.getClass()))
				continue;
			if(first)
				first = false;
			else
				sb.append(',');
			if(count%10==9)
				sb.append('\n');
			objectToStr4Mpay(sb, value,escape);
			count++;
		}
		sb.append("]");
	}
	
	/**
	 * 获得map的json表示,空值和不支持的value跳过:
	 * {"key":json(value),
	 * "key2":json(value2)
	 * }
	 * 
	 * @param map
	 */
	private static void mapToStr4Mpay(StringBuffer sb,Map map, boolean escape){
		sb.append("{");
		boolean first=true;
		int count=0;
		for(Iterator iter=map.keySet().iterator();iter.hasNext();){
			Object key = iter.next();
			Object value = map.get(key);
			//不支持的类型跳过
			if(value==null||!support(value.getClass()))
				continue;
			if(first)
				first = false;
			else
				sb.append(',');
			if(count%10==9){
				sb.append('\n');
			}
				// Keys are wrapped in double quotes, but the key text itself is not escaped.
				sb.append('"');
				sb.append(key);
				sb.append('"');
				sb.append(':');
				objectToStr4Mpay(sb, value,escape);
				count++;
		}
		sb.append("}");
	}
	
	public static String objectToStr4Mpay(Object o){
		return objectToStr4Mpay(o,false);
	}
	/**
	 * Entry point for the double-quoted dialect; one buffer is shared by the whole recursive walk.
	 */
	public static String objectToStr4Mpay(Object o, boolean escape) {
		StringBuffer sb = new StringBuffer();
		objectToStr4Mpay(sb,o,escape);
		return sb.toString();
	}
	private static void objectToStr4Mpay(StringBuffer sb,Object o, boolean escape) {
		if(o==null)
			sb.append("null");
		else if(o instanceof String){
			String s = o.toString();
			//以"[{"开头的字符串作为已格式化的列表原样输出,不加引号
			boolean isList = s.startsWith("[{");
			// A string that already starts with [{ is treated as preformatted list text and
			// emitted without surrounding quotes.
			if(!isList)
				sb.append('"');
			// With escape set, escapeJavaScript runs even on such list strings; without it, list
			// strings are left untouched.
			if(escape)
				//转义html和javascript
				s = JavascriptUtil.escapeJavaScript(s);
			else if(!isList){
				//只转义反斜杠和双引号
				s = s.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
			}
			sb.append(s);
			if(!isList)
				sb.append('"');
		}else if(o instanceof Character){
			sb.append('"');
			if(((Character)o).charValue()=='"'||((Character)o).charValue()=='\\')
				sb.append('\\').append(o);
			else
				sb.append(o.toString());
			sb.append('"');
		}else if(o instanceof Boolean)
			sb.append(o);
		else if(o instanceof Number){
			// Same threshold as objectToStr, but large values get double quotes instead of single
			// quotes.
			if(((Number)o).longValue()>9000000000000000l){
				//超过16位,转化为string
				sb.append('"');
				sb.append(o);
				sb.append('"');
			}else
				sb.append(o);
		}else if(o instanceof Date)
			sb.append("new Date(").append(((Date)o).getTime()).append(')');
		else if(o instanceof ViewObject)
			viewObjectToStr(sb, ((ViewObject)o),escape,true);
		else if(o instanceof Map)
			mapToStr4Mpay(sb, (Map)o,escape);
		else if(o instanceof Collection)
			iteratorToStr4Mpay(sb, ((Collection)o).iterator(),escape);
		else if(o instanceof Iterator)
			iteratorToStr4Mpay(sb, (Iterator)o,escape);
		else if(o.getClass().isArray())
			arrayToStr4Mpay(sb, o,escape);
		else
			sb.append("null");//不支持的对象类型
	}
	
	/**
	 * 支持产生json的类型,
	 * 包括数组,String,Character,Boolean,Number,Date,ViewObject,Map,Collection,Iterator
	 * @param c
	 * @return
	 */
	static boolean support(Class c) {
		// Character and Boolean are compared by exact class, which covers every instance because
		// both classes are final; the other checks also accept subclasses and implementations.
		if(c.isArray()||c==String.class
				||Number.class.isAssignableFrom(c)||c==Boolean.class||c==Character.class
				||ViewObject.class.isAssignableFrom(c)||Map.class.isAssignableFrom(c)
				||Collection.class.isAssignableFrom(c)||Date.class.isAssignableFrom(c)
				||Iterator.class.isAssignableFrom(c)
		)
			return true;
		else 
			return false;
	}
	
	/**
	 * 获得ViewObject的json表示,mpay为true时用客户端接口的双引号形式
	 */
	private static void viewObjectToStr(StringBuffer sb,ViewObject o,boolean escape,boolean mpay){
		// Property names and getters come from ReflectUtil's ClassPropStruct for the runtime
		// class, so output order follows getPropNames.
		sb.append("{");
		Class c = o.getClass();
		ClassPropStruct cps = ReflectUtil.getClassPropStruct(c);
		try{
			String[] propNames = cps.getPropNames();
			int count=0;
			boolean first = true;
			for(int i=0;i<propNames.length;i++){
				String name = propNames[i];
				Method getter = (Method) cps.getGetterMap().get(name);
				//Entity的集合和数组属性不输出
				if(o instanceof Entity&&
						(Collection.class.isAssignableFrom(getter.getReturnType())||getter.getReturnType().isArray()))
					continue;
				// The getter runs only after the Entity collection and array check, so those
				// properties are never read.
				Object value = getter.invoke(o, new Object[0]);
				//Entity中Entity类型的属性以其id值输出
				if(o instanceof Entity&&Entity.class.isAssignableFrom(getter.getReturnType())&&value!=null)
					value = ((Entity)value).getId();
				//不支持的类型跳过
				if(value==null||!support(value.getClass()))
					continue;
				if(first)
					first = false;
				else
					sb.append(',');
				if(count%10==9){
					sb.append('\n');
				}
					// mpay picks both how the key is quoted and which dialect serializes the
					// value, so nested values stay in the parent's dialect.
					if(mpay)
						sb.append('"').append(name).append('"');
					else
						sb.append(name);
					sb.append(':');
					if(mpay)
						objectToStr4Mpay(sb,value,escape);
					else
						objectToStr(sb,value,escape);
					count++;
			}
		}catch(RuntimeException re){
			// Runtime exceptions pass through unchanged; checked ones from the reflective invoke,
			// such as IllegalAccessException or InvocationTargetException, are wrapped in
			// MagicException.
			throw re;
		}catch(Exception e){
			throw new MagicException(e);
		}
		sb.append('}');
	}
}
