package com.gd.magic.groovy;

import com.gd.magic.MagicException;
import com.gd.magic.util.ExceptionUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.ClassUtils;

/**
 * Base for domain classes: every name is derived from the given class once, in the constructor.
 */
public abstract class AbstractDomainClass {

	public AbstractDomainClass(Class clazz, String trailingName){
		// Runs first so a null class fails with IllegalArgumentException before clazz.getName() is
		// reached.
		this.setClazz(clazz);
		
		this.fullName = clazz.getName();
		this.packageName = ClassUtils.getPackageName(clazz);
		this.shortName = getShortClassname(clazz);
		// Natural name and name both start out equal to the short name.
		this.naturalName = this.shortName;
		this.name = this.shortName;
	}	
	
	private static String getShortClassname(Class clazz) {


		return ClassUtils.getShortClassName(clazz);
	}
	
    Class clazz = null;

	public Class getClazz() {
		return clazz;
	}
	
	
	
    /**
     * Returns the full name of the class in this domain class including the package path
     *
     * @return The full name of the class
     */
	private String fullName = null;	
	public String getFullName() {	
		return this.fullName;
	}	
    

	private String name = null;
	public String getName() {
		return name;
	}
	  
	private String naturalName;
    public String getNaturalName() {
		return naturalName;
	}
    private String packageName = null;
    public String getPackageName() {
		return packageName;
	}
	public String getPropertyName() {
    	String name = this.getShortName();
        // The first letter is lowercased with the English locale so the result does not depend on
        // the default locale; "FooBar" gives "fooBar".
        String propertyName = name.substring(0,1).toLowerCase(Locale.ENGLISH) + name.substring(1);
		
        // added to replace any whitespaces from class names as
        // whitespaces are illegal in identifiers.
        if (propertyName.indexOf(' ') > -1) {
            propertyName = propertyName.replaceAll("\\s", "");
        }
        return propertyName;
	}
	private String shortName;
    public String getShortName() {
		return shortName;
	}
    
    /**
     *
     * @param name The name of the static field
     * @return The field value or null if it doesn't exist
     */
    protected List getStaticPropertyAsList(String name) {
        Object o = DomainClassUtils.getStaticProp(clazz,name);
        if(o == null)return null;

        if(o instanceof List) {
            return (List)o;
        }
        else if(o instanceof String) {
            String s = (String)o;
            // Splits on commas without trimming: "a, b" gives "a" and " b". Arrays.asList returns
            // a fixed-size list.
            String[] ss = s.split(",");
            return Arrays.asList(ss);
        }
        else {
            // A value that is neither a List nor a String is rejected rather than converted.
            throw new MagicException(clazz + "'s property "+name+" is not a list");
        }
    }
    
    /**
    *
    * @param name The name of the static field
    * @return The field value or null if it doesn't exist
    */
   protected Object getStaticPropertyValue(String name) {
       return DomainClassUtils.getStaticProp(clazz,name);
   }

    public Object newInstance() {
        try {
        	return this.getClazz().newInstance();
        } catch (Exception e) {
        	Throwable targetException = ExceptionUtil.trimInvocationException(e);
            throw new RuntimeException(
                    "Could not create a new instance of class [" + this.getClazz().getName() + "]!", targetException);
        }
    }
    
    
    

	private void setClazz(Class clazz) {
        // A null class is rejected here rather than left to fail later with a
        // NullPointerException.
        if (clazz == null) {
            throw new IllegalArgumentException("Clazz parameter should not be null");
        }
		this.clazz = clazz;
	}


    
    
}
