package com.gd.magic.util;

import com.gd.magic.AssignedIdEntity;
import com.gd.magic.Entity;
import com.gd.magic.MagicException;
import com.gd.magic.ViewObject;
import com.gd.magic.ejb3.EjbFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/*
 * json字符串转化为java对象
 */
public class JSONParser {
	static byte NULL_BYTE = 0;
	static short NULL_SHORT = 0;
	static int NULL_INT = 0;
	static long NULL_LONG = 0L;
	static float NULL_FLOAT = 0.0F;
	static double NULL_DOUBLE = 0.0D;
	static boolean NULL_BOOLEAN = false;
	static char NULL_CHAR = '\u0000';
	static Map NULL_MAP = new HashMap();
	
	static {
		NULL_MAP.put(Byte.TYPE,NULL_BYTE);
		NULL_MAP.put(Short.TYPE,NULL_SHORT);
		NULL_MAP.put(Integer.TYPE,NULL_INT);
		NULL_MAP.put(Long.TYPE,NULL_LONG);
		NULL_MAP.put(Float.TYPE,NULL_FLOAT);
		NULL_MAP.put(Double.TYPE,NULL_DOUBLE);
		NULL_MAP.put(Boolean.TYPE,NULL_BOOLEAN);
		NULL_MAP.put(Character.TYPE,NULL_CHAR);
	}
	public static Object[] strToParams(String s, Class[] types) {
        Object[] params = new Object[types.length];
        int i = 0;
        if(s!=null){
	        JSONTokener tokener = new JSONTokener(s);
	        if(tokener.nextClean() != '[')
	            throw new JSONFormatException("A Collections text must start with '['");
	        if(tokener.nextClean() != ']')
	        {
	            tokener.back();
	            for(boolean end = false; i < types.length && !end;)
	            {
	                if(tokener.nextClean() == ',')
	                {
	                    tokener.back();
	                    if(types[i].isPrimitive())
	                        params[i] = NULL_MAP.get(types[i]);
	                    i++;
	                } else
	                {
	                    tokener.back();
	                    params[i] = strToObject(tokener.nextValue(), types[i]);
	                    i++;
	                }
	                switch(tokener.nextClean())
	                {
	                case ';':
	                case ',':
	                    if(tokener.nextClean() == ']')
	                    {
	                        end = true;
	                        continue;
	                    }
	                    tokener.back();
	                    continue;
	
	                case ']':
	                    end = true;
	                    continue;
	                }
	                throw new JSONFormatException("Expected a ',' or ']'");
	            }
	
	        }
        }
        for(int j = i; j < types.length; j++)
            if(types[j].isPrimitive())
                params[j] = NULL_MAP.get(types[j]);

        return params;
    }
	/**
	 * 从json字符串转化为type类型的数组,
	 * 空值以null保留(基本类型数组中为默认值).
	 * @param s
	 * @param type
	 * @return
	 */
	public static Object strToArray(String s,Class type){
		if(!type.isArray())
			throw new MagicException("not a array type : "+type);
		Class componentType = type.getComponentType();
		
		List col= (List) strToCollection(s, List.class, componentType,true);
		
		Object array = Array.newInstance(componentType, col.size());
		for(int i=0;i<col.size();i++)
			if(col.get(i)!=null)
				Array.set(array, i, col.get(i));
		return array;
	}
	
	/**
	 * 从json字符串转化为type类型的集合,
	 * 空值不加入集合.
	 * 值之间用;或,分隔.
	 * @param s
	 * @return
	 */
	public static Collection strToCollection(String s,Class type,Class componentType){
		return strToCollection(s,type,componentType,false);
	}
	
	/*
	 * reserveNull为true时空值以null加入集合
	 */
	public static Collection strToCollection(String s,Class type,Class componentType,boolean reserveNull){
		Collection col = null;
		if(type.isInterface()||Modifier.isAbstract(type.getModifiers())){
			if(SortedSet.class.isAssignableFrom(type))
				col = new TreeSet();
			else if(Set.class.isAssignableFrom(type))
				col = new HashSet();
			else if(List.class.isAssignableFrom(type))
				col = new ArrayList();
			else if(Collection.class.isAssignableFrom(type))
				col = new ArrayList();
			else 
				throw new MagicException("not supported Collection type :"+type);
		}else
			try {
				col = (Collection) type.newInstance();
			} catch (Exception e) {
				throw new MagicException(e);
			} 
		JSONTokener x = new JSONTokener(s);
		if(x.nextClean() != '[')
			throw new JSONFormatException("A Collections text must start with '['");
		if(x.nextClean() == ']')
			return col;
		else{
			x.back();
			for(;;){
				char c = x.nextClean();
				if(c==','){
					x.back();
					if(reserveNull)
						col.add(null);
				}
				else{
					x.back();
					 col.add(strToObject(x.nextValue(), componentType));
				}
				//判断分隔符或结束符
				c = x.nextClean();	
				switch (c) {
					case ';'://javascript,java
					case ','://json,javascript
						//如果是结束符号,则结束循环
						if (x.nextClean() == ']') 
							return col;
						x.back();
						break;
					case ']':
						return col;
					default://javascript,json,java
						throw new JSONFormatException("Expected a ',' or ']'");
				}
			}
		}
	}

	/**
	 * 以map形式将相关json字符串转化,
	 * 只是将该json分解为相应的值而不是json list所对应得list.
	 * 键可以多次重复,并从重复中vlaue以最后出现的值为准,
	 * 键和value以=>或:号分隔,值按componentType转化.
	 * 键值之间为用;或,分隔.
	 * 一般以}结束.
	 * {a:1;b:{c:{d:e}}
	 * ;f:g,h}
	 * @param s
	 * @return
	 */
	public static Map strToMap(String s,Class componentType) {
		JSONTokener x = new JSONTokener(s);
		Map m = new HashMap();
		if (x.nextClean() != '{')
			throw new JSONFormatException("A Map text must begin with '{'");
		for (;;) {
			char c = x.nextClean();
			switch (c) {
				case 0:
					throw new JSONFormatException("A JSONObject text must end with '}'");
				case '}':
					return m;
				default:
					x.back();
					//默认key的类型为String,可以用'或者"或者没用引号包住.
					String key = x.nextValue().toString();
					c = x.nextClean();
					if (c == '=') {
						if (x.next() != '>')
							x.back();	
					} else if (c != ':')
						throw new JSONFormatException("Expected a ':' after a key");
					m.put(key, strToObject(x.nextValue(),componentType));
					//判断分隔符或结束符
					switch (x.nextClean()) {
						case ';'://javascript,java
						case ','://json,javascript
							//如果是结束符号,则结束循环
							if (x.nextClean() == '}') 
								return m;
							x.back();
							break;
						case '}':
							return m;
						default://javascript,json,java
							throw new JSONFormatException("Expected a ',' or '}'");
					}
			}
		}
	}
	
	/**
	 * 处理数字,以空字符串为0
	 * @param s
	 * @param type
	 * @return
	 */
	public static Number strToNumber(String s,Class type){
		if(s.length()==0)
			//javascript中空字符串转型为数字转型为0
			s="0";
		if(type==Byte.TYPE||type==Byte.class)
			return new Byte(s);
		else if(type==Short.TYPE||type==Short.class) {
			return new Short(s);
		}else if(type==Integer.TYPE||type==Integer.class) {
			return new Integer(s);
		}else if(type==Long.TYPE||type==Long.class) {
			return new Long(s);
		}else if(type==Float.TYPE||type==Float.class) {
			return new Float(s);
		}else if(type==Double.TYPE||type==Double.class) {
			return new Double(s);
		}
		else{
			throw new MagicException("Not supported Number type :"+type);
		}
	}
	
	public static <T> T strToObject(String s,Class<T> type){return strToObject(s,type,null);}
	
	public static <T> T strToObject(String s,Class<T> type, Class compType) {
		if(s==null||s.equals("null"))
			return (type!=null&&type.isPrimitive())?(T) NULL_MAP.get(type):null;
		if(type!=String.class)
			s = s.trim();
		if(s.length()==0)
			return (type!=null&&type.isPrimitive())?(T) NULL_MAP.get(type):null;
		if(type==null||type==Object.class){
			try {
				//首尾为map
				if(s.charAt(0)=='{'&&s.charAt(s.length()-1)=='}')
					return (T) strToMap(s,null);
				//首尾为数组
				else if(s.charAt(0)=='['&&s.charAt(s.length()-1)==']')
					return (T)strToCollection(s, List.class,null);
				else 
					//作为字符串处理
					return (T) s;
			} catch (JSONFormatException e) {
				//作为字符串处理
				return (T) s;
			} 
		}else if(type==String.class)
			return (T) s;
		else if(type==Character.TYPE||type==Character.class){
			if(s.length()==1)
				return (T)new Character(s.charAt(0));
			else
				throw new MagicException("转换Character失败,长度超过1:"+s);
		}else if(type==Boolean.TYPE||type==Boolean.class)
			return (T) Boolean.valueOf(s);
		else if(type.isPrimitive()||Number.class.isAssignableFrom(type))
			return (T) strToNumber(s, type);
		else if(Date.class.isAssignableFrom(type)){
			//优先用javascript形式解析日期
			if(s.startsWith("new Date(")){
				return (T) new Date(Long.parseLong(s.substring(s.indexOf("(")+1, s.length()-1)));
			}
			try{
				//如果不是标准的javascript格式,则直接解析
				return (T) new Date(Long.parseLong(s));
			}catch(Exception e){
				//对于简单的json格式,将解析为Date
				return (T) FormatUtil.parseDate(s);	
			}
		} else if(ViewObject.class.isAssignableFrom(type))
			return (T) strToViewObject(s, type);
		else if(Map.class.isAssignableFrom(type))
			return (T) strToMap(s,compType);
		else if(Collection.class.isAssignableFrom(type))
			return (T) strToCollection(s,type, compType);
		else if(Iterator.class.isAssignableFrom(type))
			return (T) strToCollection(s,Collection.class, compType).iterator();
		else if(type.isArray())
			return  (T) strToArray(s,type);
		else
			throw new MagicException(type+" is not supported for JSON");
	}
	
	/**
	 * 将s作为viewObject类型对应的json解析
	 * @param s
	 * @param type
	 * @return
	 */
	public static Object strToViewObject(String s,Class type){
		Map<String,String> refMap = strToMap(s, String.class);
		Object bean=null;
		try{
			if(Entity.class.isAssignableFrom(type)&&refMap.containsKey("id")){
				String idValue = refMap.get("id");
				if(idValue!=null){
					
					if(AssignedIdEntity.class.isAssignableFrom(type))
						bean = EjbFactory.load(type,Integer.parseInt(idValue));
					else
						bean = EjbFactory.load(type,Long.parseLong(idValue));
					if(bean==null)
						throw new MagicException("No Entity "+type+"(id="+idValue+")");
				}
				refMap.remove("id");
			}
			if(bean==null)
				bean = type.newInstance();
			
			ClassPropStruct cps = ReflectUtil.getClassPropStruct(type);
			for(Iterator<String> iter=refMap.keySet().iterator();iter.hasNext();){
				String key = iter.next();
				String val = refMap.get(key);
				Method setter = (Method) cps.getSetterMap().get(key);
				if(setter==null)
					continue;
				Class propType = cps.getPropType(key);
				if(Entity.class.isAssignableFrom(propType)){
				Object output=null;
				if(val!=null){
					if(AssignedIdEntity.class.isAssignableFrom(propType))
							output = EjbFactory.getReference(propType,Integer.parseInt(val));
						else{
							output = EjbFactory.getReference(propType,Long.parseLong(val));
						}
				}
				setter.invoke(bean,output);
				}else
					setter.invoke(bean, strToObject(val, propType));
			}
		}catch(RuntimeException re){
			throw re;
		}catch(Exception e){
			throw new MagicException(e);
		}
		return bean;
	}
	
	public static final String NULL = "null";
}
