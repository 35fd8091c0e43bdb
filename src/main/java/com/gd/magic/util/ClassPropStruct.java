/*
 * Introspects a class once and caches its property getters and setters by name, so values can
 * later be read or written by property name through reflection. The constructor fills getterMap,
 * setterMap and propNames. getValue and setValue then look up the cached Method and invoke it.
 * Reflection failures are unwrapped through ExceptionUtil and rethrown as MagicException.
 */
package com.gd.magic.util;

import com.gd.magic.Entity;
import com.gd.magic.MagicException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 类的属性的结构.
 * <br>这个类提供了快速读取、设置类的某个属性的方法
 */
public class ClassPropStruct {
	
	static Logger logger = Logger.getLogger(ClassPropStruct.class);
	
	/**
	 * 相应的class.
	 */
	Class theClass;
	
	/**
	 * 从属性名到读取属性的方法的映射
	 */
	Map getterMap = new HashMap();
	
	/**
	 * 从属性名到写属性的方法的映射
	 */
	Map setterMap = new HashMap();
	
	/**
	 * 所有属性的名字
	 */
	String[] propNames;	
	
	@SuppressWarnings("unchecked")
	public ClassPropStruct(Class theClass) {
		BeanInfo beanInfo = null;
		
		try {
			// A class the Introspector cannot analyse fails construction with a MagicException.
			beanInfo = Introspector.getBeanInfo(theClass);
		} catch (IntrospectionException e) {
			throw new MagicException(e);
		}
		
		PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
		ArrayList propNameList = new ArrayList(pds.length - 1);
		
		Method getter = null;
		Method setter = null;
		for (int i = 0; i < pds.length; i++) {
			PropertyDescriptor pd = pds[i];
			
			//略过getClass、metaClass方法(后者是groovy生成类中会存在)
			if (pd.getName().equals("class") || pd.getName().equals("metaClass")) {
				continue;
			}
			
			
			// For an Entity subtype whose id property is typed Serializable, the accessors are
			// resolved directly by name. setId is searched with the exact return type of getId, so
			// a setId whose parameter type differs ends in a MagicException.
			if (pd.getName().equals("id") && Entity.class.isAssignableFrom(theClass) 
					&& pd.getPropertyType() == Serializable.class) {
				
				//如果是Entity.class或其子类的id属性,且类型为java.io.Serializable,则进行特殊处理
				try {
					getter = theClass.getMethod("getId", null);
					setter = theClass.getMethod("setId", new Class[]{getter.getReturnType()});
				} catch (NoSuchMethodException e) {
					throw new MagicException(e);
				}
			}
			else {
				// Either method can be null here, for example on a read-only or write-only
				// property.
				getter = pd.getReadMethod();
				setter = pd.getWriteMethod();
			}

			
			// Only readable properties are listed in propNames; a write-only property lands only
			// in setterMap.
			if (getter != null) {
				propNameList.add(pd.getName());
				getterMap.put(pd.getName(), getter);
			}
			if (setter != null) {
				setterMap.put(pd.getName(), setter);
			}
			
		}
		
		this.theClass = theClass;
		this.propNames = (String[])propNameList.toArray(new String[propNameList.size()]);
		
	}

	/**
	 * 获取读取属性方法的映射
	 */
	public Map getGetterMap() {
		// The live map is returned, so changes the caller makes affect later getValue and
		// getPropType lookups.
		return getterMap;
	}

	/**
	 * 获取所有属性的名字数组
	 */
	public String[] getPropNames() {
		return propNames;
	}

	/**
	 * 获取属性的类型,没有该属性的getter方法时返回null
	 */
	public Class getPropType(String propName) {
		Method getter = (Method)getterMap.get(propName);
		// The type comes from the getter's return type, so a property with only a setter reports
		// null.
		return getter != null ? getter.getReturnType() : null;
	}

	/**
	 * 获取写属性方法的映射
	 */
	public Map getSetterMap() {
		return setterMap;
	}

	/**
	 * 获取相应类的Class对象
	 */
	public Class getTheClass() {
		return theClass;
	}

	/**
	 * 获得某个对象某个属性的值
	 * @param object
	 * @param propName
	 * @return 属性的值
	 */
	public Object getValue(Object object, String propName) {
		Method getter = (Method)getterMap.get(propName);
		if (getter == null) {
			throw new MagicException("没有定义属性" + propName + "的getter方法");
		}
		try {
			// A null argument array means the getter is called with no arguments.
			return getter.invoke(object, null);
		} catch (Exception e) {
			// Unwrapping InvocationTargetException lets the MagicException carry the getter's own
			// exception rather than the reflective wrapper.
			throw new MagicException(ExceptionUtil.trimInvocationException(e));
		}
	}

	/**
	 * 设置读取属性方法的映射
	 */
	public void setGetterMap(Map getterMap) {
		// Replacing this map does not rebuild propNames, so the names and the getters can drift
		// apart.
		this.getterMap = getterMap;
	}

	/**
	 * 设置所有属性的名字数组
	 */
	public void setPropNames(String[] propNames) {
		this.propNames = propNames;
	}

	/**
	 * 设置写属性方法的映射
	 */
	public void setSetterMap(Map setterMap) {
		this.setterMap = setterMap;
	}

	/**
	 * 设置相应类的Class对象
	 */
	public void setTheClass(Class theClass) {
		this.theClass = theClass;
	}
	
	/**
	 * 设置某个对象的某个属性的值
	 * @param object
	 * @param propName
	 * @param value
	 */
	public void setValue(Object object, String propName, Object value) {
		Method setter = (Method)setterMap.get(propName);
		if (setter == null) {
			throw new MagicException("没有定义属性" + propName + "的setter方法");
		}		
		
		try {
			// The value is passed as the single argument; a value of the wrong type makes invoke
			// throw, and that is wrapped as well.
			setter.invoke(object, value);
		} catch (Exception e) {			
			throw new MagicException(ExceptionUtil.trimInvocationException(e));
		}
	}
}
