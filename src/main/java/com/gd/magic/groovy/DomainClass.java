/*
 * Builds the mapping metadata for one entity class from three sources: JavaBeans introspection,
 * static declarations read through getStaticPropertyValue and DomainClassUtils.getStaticProp, and
 * the Entity and Column annotations. The constructor first reads class-level settings, the hasMany
 * map, mappedBy and belongsTo. It then walks the superclass chain and fills the property map.
 * Last, it classifies every mapped property as one-to-one, many-to-one, one-to-many or
 * many-to-many, and as bidirectional or not. This order is required: populating properties reads
 * relationshipMap, and relationship classification iterates propertyMap. The stub object is the
 * only state created lazily after construction.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.anno.Column;
import com.gd.magic.anno.Entity;
import com.gd.magic.sequence.SequenceStyleGenerator;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * 实体类
 */
public class DomainClass extends AbstractDomainClass {
	/**
	 * Default value of idStrategy; it is replaced when the ID_STRATEGY static is a non-null
	 * string.
	 */
	public static final String NATIVE_STRATEGY = SequenceStyleGenerator.class.getName();
	/**
	 * Max size given to the identifier property when no ID_LENGTH static is declared.
	 */
	public static final int MAX_ID_LENGTH = 32;

	/**
	 * Set during population; the identity property is never put into propertyMap, so it is missing
	 * from properties and getPropertyByName.
	 */
	private DomainClassProperty identifier;
	/**
	 * Snapshot of propertyMap values taken at the end of population; its order follows HashMap
	 * iteration, not declaration order.
	 */
	private DomainClassProperty[] properties;	// 属性
	/**
	 * Keyed by property name. It leaves out the id, the version, metaClass/class, inherited
	 * properties, transient columns and collections whose hasMany element is not a domain class.
	 */
	private Map propertyMap;					// 属性
	/**
	 * Property name to element class from the hasMany static; an immutable empty map when the
	 * static is absent.
	 */
	private Map relationshipMap;				// 设置关系
	/**
	 * Maps a property name to the property on the other side that it pairs with; an immutable
	 * empty map when the static is absent.
	 */
	private Map mappedBy;						
	/**
	 * Classes named by belongsTo; isOwningClass tests membership with List.contains.
	 */
	private List owners = new ArrayList();		
	/**
	 * getSubClasses returns this set itself rather than a copy, so changes made through the getter
	 * show up here.
	 */
	private Set subClasses = new HashSet();
	private String tableName = null;			// 表名称
	/**
	 * Ends as the farthest non-abstract ancestor below Object; null means this class is a root
	 * (see isRoot).
	 */
	private Class rootClass;					
	/**
	 * Nearest non-abstract ancestor, set once during the superclass walk.
	 */
	private Class superClass;
	private Object singleObject;
	/**
	 * Package-private; it is set when a property name equals the VERSION_PROPERTY static, and it
	 * is also kept out of propertyMap.
	 */
	DomainClassProperty version;				// 版本
	private String idStrategy = NATIVE_STRATEGY;// id主键生成策略
	/**
	 * Stays -1 unless the ID_INITVALUE static or setIdInitValue supplies a value.
	 */
	private long idInitValue = -1; 				
	//----------------第二及缓存策略--------------------------
	String cacheUsage = null;
	/**
	 * Zero unless the DISCRIMINATOR_LENGTH static gives a numeric string.
	 */
	int discriminatorLength = 0;
	String discriminatorValue = null;
	boolean mutable = true;

	/**
	 * Constructor to create a new DomainClass instance.
	 * 
	 * @param clazz
	 *            The java.lang.Class instance
	 */
	public DomainClass(Class clazz) {
		// Introspection runs before the domain-class check, so an IntrospectionException surfaces
		// as MagicException even for classes that would be rejected.
		super(clazz, "");
		
		// BeanInfo，是JavaBeans中的一个类，它维护了关于一个beans中属性，事件和方法的信息。
		// 它的getPropertyDescriptors方法可以获得所有用户自定义属性的描述器，
		BeanInfo beanInfo = null;
		try {
			// Introspector采用缺省的自省分析类，实现自省分析并获取JavaBean的属性，事件，方法等信息。
			beanInfo = Introspector.getBeanInfo(clazz);
		} catch (IntrospectionException e) {
			throw new MagicException(e);
		}
		// A non-domain class is rejected here, before any static or annotation is read.
		if (!DomainClassUtils.isDomainClass(clazz)) {
			throw new MagicException(clazz + " is not a domain class");
		}

		// 确定superClass
		Class pClass = clazz.getSuperclass();
		// Example: for C extends B extends A, with both concrete, B sets superClass=rootClass=B,
		// then A sets rootClass=A. If A is abstract it is skipped, and both end as B.
		while (pClass != Object.class) {
			if (!Modifier.isAbstract(pClass.getModifiers())) {
				rootClass = pClass;
				if (superClass == null) {
					superClass = rootClass;
				}
			}
			pClass = pClass.getSuperclass();
		}
		// 获取实体类注解
		Entity entity = (Entity) clazz.getAnnotation(Entity.class);
		
		propertyMap = new HashMap();
		// getAssociationMap also assigns relationshipMap itself; it must run before
		// populateDomainClassProperties, which calls getRelatedClassType.
		relationshipMap = getAssociationMap();

		// 表名称
		if(entity!=null) tableName = entity.tableName().length() > 0 ? entity.tableName() : null;
		
		// 辨别者长度
		String s = (String) getStaticPropertyValue(DomainClassProperty.DISCRIMINATOR_LENGTH);
		if (s != null) {
			// A non-numeric value throws NumberFormatException out of the constructor.
			discriminatorLength = Integer.parseInt(s);
		}
		// 辨别者值
		discriminatorValue = (String) getStaticPropertyValue(DomainClassProperty.DISCRIMINATOR_VALUE);
		// 是否可变
		mutable = (entity==null || entity.mutable()) ? true : false;
		
		// 缓存策略
		if(entity!=null) cacheUsage = entity.cacheUsage().length() > 0 ? entity.cacheUsage() : null;
		
		// The static must be a Map; another type fails this cast.
		mappedBy = (Map) getStaticPropertyValue(DomainClassProperty.MAPPED_BY);
		if (mappedBy == null) {
			mappedBy = Collections.EMPTY_MAP; // 空的Map
		}
		establishRelationshipOwners();// 设置关系

		// Properties are populated only after owners and relationshipMap are ready, and
		// relationships are classified only after propertyMap is filled.
		PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
		populateDomainClassProperties(propertyDescriptors);
		establishRelationships();
		evaluateConstraints();
	}

	/** 
	 * 确定实体类型属性的一对一或多对一关系（单向或双向）
	 */
	private void establishDomainClassRelationship(DomainClassProperty property) {
		// Another Class
		Class propType = property.getType();
		// The referenced class's hasMany map; if it is empty, only the fallback scan further down
		// can find an inverse side.
		Map relatedClassRelationships = ConfigurationUtil.getHasManyMap(propType);
		Class relatedClassPropertyType = null;

		//If class that this property refers to has relationships
		if (!relatedClassRelationships.isEmpty()) {
			// Find out if there is a default mapping for the type in question
			Map mappedBy = ConfigurationUtil.getMappedByMap(propType);

			// Try to find the name of the property in the class referenced that
			// has a relationship to this class
			String relatedClassPropertyName = findOneToManyThatMatchesType(property, relatedClassRelationships);

			// The name found is the first hasMany key of the referenced class whose element class
			// is this class.
			if (relatedClassPropertyName != null) {
				// Get all the properties of the type
				String[] descriptors = DomainClassUtils.getPropertiesOfType(getClazz(), property.getType());
				// If exactly one property of this class has the referenced type, it pairs
				// unambiguously with that hasMany collection.
				if (descriptors.length == 1) {
					property.setReferencePropertyName(relatedClassPropertyName);
					relatedClassPropertyType = DomainClassUtils.getPropertyType(propType, relatedClassPropertyName);
				} else if (descriptors.length > 1) {
					// This conforms to case 2, since there is more than one
					// property of the same type.
					Iterator i = mappedBy.keySet().iterator();
					while (i.hasNext()) {
						String key = (String) i.next();
						if (property.getName().equals(mappedBy.get(key))) {
							property.setReferencePropertyName(key);
							relatedClassPropertyType = DomainClassUtils.getPropertyType(propType, key);
							break;
						}
					}

					if (relatedClassPropertyType == null) {
						String classNameAsProperty = DomainClassUtils.getPropertyName(propType);
						/* if default wasn't set and relatedClassRelationships
						  contains a property with same name, that is ok too. 
						  But if classNameAsProperty is in the list of the hasMany 
						  properties of relatedClass, their relationship is ambiguous */
						if (property.getName().equals(classNameAsProperty) 
								&& !mappedBy.containsKey(relatedClassPropertyName)) {
							relatedClassPropertyType = DomainClassUtils.getPropertyType(propType, relatedClassPropertyName);
						}
					}
				}
			}
		}

		// Fallback: if the referenced class has exactly one property typed as this class, that
		// property is the reference, and the relation becomes a bidirectional one-to-one.
		if (relatedClassPropertyType == null) {
			String[] descriptors = DomainClassUtils.getPropertiesOfType(propType, getClazz());
			if(descriptors.length == 1) {
				property.setReferencePropertyName(descriptors[0]);
				relatedClassPropertyType = getClazz();
			}
		}

		establishDomainClassRelationshipToType(property, relatedClassPropertyType);
	}

	private void establishDomainClassRelationshipToType(DomainClassProperty property, Class relatedClassPropertyType) {
		// A null type gives a unidirectional many-to-one, a Set gives a bidirectional many-to-one,
		// and this class itself gives a bidirectional one-to-one; any other type leaves the flags
		// unset.
		if (relatedClassPropertyType == null) {
			property.setManyToOne(true);
			property.setBidirectional(false); // 单向多对一
		} else if (Set.class.isAssignableFrom(relatedClassPropertyType)) {
			property.setManyToOne(true);
			property.setBidirectional(true);  // 双向多对一
		} else if (relatedClassPropertyType == getClazz()) {
			property.setOneToOne(true);
			property.setBidirectional(true);  // 双向一对一
		}
	}
	
	private void establishOwnerOfManyToMany(DomainClassProperty property, Class relatedClassType) {
		
	}

	/**
	 * 设置关系（集合）
	 * @param property
	 */
	private void establishRelationshipForSet(DomainClassProperty property) {
		// Element class taken from hasMany during population; it is never null here, because
		// population skipped collections without a domain-class element.
		Class relatedClassType = property.getReferencedPropertyType();
		Map relatedClassRelationships = ConfigurationUtil.getHasManyMap(relatedClassType);
		
		// 关联类中对应属性的类型
		Class relatedClassPropertyType = null;

		// 判断“多对多”
		if (isRelationshipManyToMany(property, relatedClassType, relatedClassRelationships)) {
			String relatedClassPropertyName = null;
			Iterator i = relatedClassRelationships.keySet().iterator();
			while (i.hasNext()) {
				String currentKey = (String) i.next();
				Class currentClass = (Class) relatedClassRelationships.get(currentKey);
				// Classes are compared by name, so the first hasMany entry of the element class
				// that holds this class gives the inverse property.
				if (currentClass.getName().equals(getClazz().getName())) {
					relatedClassPropertyName = currentKey;
					break;
				}
			}
			if (relatedClassPropertyName != null) {
				relatedClassPropertyType = DomainClassUtils.getPropertyType(relatedClassType,relatedClassPropertyName);
			}
		}

		// No collection inverse was found, so the scan looks for scalar properties of this type on
		// the element class.
		if (relatedClassPropertyType == null) {
			String[] descriptors = DomainClassUtils.getPropertiesOfType(relatedClassType, getClazz());
			// Example: Author has books of Book, and Book has one Author field named writer. The
			// reference is writer, and the relation is a bidirectional one-to-many.
			if (descriptors.length == 1) {
				relatedClassPropertyType = getClazz();
				property.setReferencePropertyName(descriptors[0]);
			} else if (descriptors.length > 1) {
				// 使用mappedBy中指定的映射属性，不存在则抛出异常
				String mappingProperty = (String) mappedBy.get(property.getName());

				// isBlank treats null, empty and whitespace-only values alike, so any of them
				// falls to the default name below.
				if (!StringUtils.isBlank(mappingProperty)) {
					// The mappedBy target must be one of the element class's properties typed as
					// this class; otherwise construction fails.
					if (!findProperty(descriptors, mappingProperty)) {
						throw new RuntimeException("Non-existent mapping property ["
									+ mappingProperty+ "] specified for property [" + property.getName()
									+ "] in class [" + getClazz() + "]");
					}

					relatedClassPropertyType = getClazz();
					property.setReferencePropertyName(mappingProperty);
				} else {
					// default case. Where one-to-many with two properties on
					// inverse side
					String classPropertyName = getPropertyName();
					// Without mappedBy, one of the candidate properties must carry the name from
					// getPropertyName(); otherwise the pairing is ambiguous and construction
					// fails.
					if (!findProperty(descriptors, classPropertyName)) {
						throw new RuntimeException(
								"Property ["
										+ property.getName()
										+ "] in class ["
										+ getClazz()
										+ "] is a bidirectional one-to-many with two possible properties on the inverse side. "
										+ "Either name one of the properties on other side of the relationship ["
										+ classPropertyName
										+ "] or use the 'mappedBy' static to define the property "
										+ "that the relationship is mapped with. Example: static mappedBy = ["
										+ property.getName() + ":'myprop']");
					}
					relatedClassPropertyType = getClazz();
					property.setReferencePropertyName(classPropertyName);
				}
			}
		}

		// 设置属性关系
		establishRelationshipForSetToType(property, relatedClassPropertyType);

		if (property.isManyToMany()) {
			establishOwnerOfManyToMany(property, relatedClassType);
		}
	}

	// 设置属性关系
	private void establishRelationshipForSetToType(DomainClassProperty property, Class relatedClassPropertyType) {
		// 若没有定义注解属性，如果关联类属性为集合则为双向多对多否则为单项一对多
		if (relatedClassPropertyType == null) {
			// With no inverse, the collection is a unidirectional one-to-many. A collection
			// inverse makes it many-to-many, a domain-class inverse makes it a bidirectional
			// one-to-many, and any other type sets nothing.
			property.setOneToMany(true);
			property.setBidirectional(false); // 单向一对多
			
		} else if (Collection.class.isAssignableFrom(relatedClassPropertyType)) {
			property.setManyToMany(true);
			property.setBidirectional(true);
			
		} else if (DomainClassUtils.isDomainClass(relatedClassPropertyType)) {
			property.setOneToMany(true);		// 双向一对多
			property.setBidirectional(true);
		}
	}

	// 为实体类设置拥有者
	private void establishRelationshipOwners() {
		// belongsTo 可以是单个类，也可以是类的列表
		Object belongsToValue = getStaticPropertyValue(DomainClassProperty.BELONGS_TO);
		// belongsTo may be a single Class or a List of classes; a single Class is wrapped in a new
		// one-element list.
		Class belongsTo = belongsToValue instanceof Class ? (Class) belongsToValue : null;
		if (belongsTo == null) {
			// Any value that is neither a Class nor null must be a List, or this cast fails.
			List ownersProp = (List) getStaticPropertyValue(DomainClassProperty.BELONGS_TO);
			if (ownersProp != null)	owners = ownersProp;
		} else {
			owners = new ArrayList();
			owners.add(belongsTo);
		}
	}

	// 设置关系
	private void establishRelationships() {
		// Only propertyMap is walked, so the identifier and version never get relationship flags.
		Iterator i = propertyMap.values().iterator();
		while (i.hasNext()) {
			DomainClassProperty currentProp = (DomainClassProperty) i.next();
			Class currentPropType = currentProp.getType();

			// 设置一对多或多对多关系
			if (Collection.class.isAssignableFrom(currentPropType)) 	
				establishRelationshipForSet(currentProp);
			else if (DomainClassUtils.isDomainClass(currentPropType)) 	// 一对一或多对一
				establishDomainClassRelationship(currentProp);
		}
	}

	private void evaluateConstraints() {
	}

	private String findOneToManyThatMatchesType(DomainClassProperty property, Map relatedClassRelationships) {
		String relatedClassPropertyName = null;
		Iterator i = relatedClassRelationships.keySet().iterator();
		while (i.hasNext()) {
			String currentKey = (String) i.next();
			Class currentClass = (Class) relatedClassRelationships.get(currentKey);

			// Matching is by class name rather than Class identity; the first match in map
			// iteration order wins, and null means no match.
			if (property.getDomainClass().getClazz().getName().equals(currentClass.getName())) {
				relatedClassPropertyName = currentKey;
				break;
			}
		}
		return relatedClassPropertyName;
	}

	private boolean findProperty(String[] descriptors, String propertyName) {
		// Linear exact-match search; it returns false for an empty array.
		for (int i = 0; i < descriptors.length; i++) {
			String descriptor = descriptors[i];
			if (descriptor.equals(propertyName)) { 
				return true;
			}
		}
		return false;
	}

	public Map getAssociationMap() {
		// Every call re-reads the hasMany static and overwrites the field.
		relationshipMap = (Map) getStaticPropertyValue(DomainClassProperty.HAS_MANY);
		if (relationshipMap == null)
			relationshipMap = Collections.EMPTY_MAP;
		return relationshipMap;
	}

	public String getCacheUsage() {
		return cacheUsage;
	}

	public int getDiscriminatorLength() {
		return this.discriminatorLength;
	}

	public String getDiscriminatorValue() {
		return this.discriminatorValue;
	}

	public String getFieldName(String propertyName) {
		// Unknown names, including the identifier and version, throw MagicException through
		// getPropertyByName.
		return getPropertyByName(propertyName).getFieldName();
	}

	/**
	 * @return 得到实体类标识属性
	 */
	public DomainClassProperty getIdentifier() {
		return identifier;
	}

	public String getIdStrategy() {
		return idStrategy;
	}

	@Override
	public String getName() {
		// Strips the package, so com.x.Book becomes Book.
		return ClassUtils.getShortClassName(super.getName());
	}

	//得到实体类属性
	public DomainClassProperty[] getProperties() {
		return properties;
	}

	public DomainClassProperty getPropertyByName(String name) {
		// A name missing from the map throws MagicException instead of returning null.
		if (propertyMap.containsKey(name))
			return (DomainClassProperty) propertyMap.get(name);
		
		throw new MagicException("No property found for name [" + name + "]");
	}

	public Class getRelatedClassType(String propertyName) {
		// Returns null for names with no hasMany entry.
		return (Class) relationshipMap.get(propertyName);
	}

	public Class getRootClass() {
		return rootClass;
	}

	public Object getSingleObject() {
		// The stub comes from GroovyService on first request and is reused afterwards.
		if(singleObject==null){
			singleObject = MagicFactory.getService(GroovyService.class).createStubForEntity(getClazz());
		}
		return singleObject;
	}

	public Set getSubClasses() {
		return subClasses;
	}

	public Class getSuperClass() {
		return superClass;
	}

	/** @return null : not defined by user */
	public String getTableName() {
		return tableName;
	}

	//得到实体类版本属性
	public DomainClassProperty getVersion() {
		return version;
	}

	public boolean isBidirectional(String propertyName) {
		return getPropertyByName(propertyName).isBidirectional();
	}

	public boolean isManyToOne(String propertyName) {
		return getPropertyByName(propertyName).isManyToOne();
	}

	public boolean isMutable() {
		return mutable;
	}

	public boolean isOneToMany(String propertyName) {
		return getPropertyByName(propertyName).isOneToMany();
	}

	public boolean isOwningClass(Class domainClass) {
		return owners.contains(domainClass);
	}


	private boolean isRelationshipManyToMany(DomainClassProperty property, Class relatedClassType, Map relatedClassRelationships) {
		// A null or empty map, or a related class equal to the property's own class, yields false.
		if ((relatedClassRelationships != null) && (!relatedClassRelationships.isEmpty())&& (!relatedClassType.equals(property.getDomainClass().getClazz()))) {
			return true;
		}
		return false;
	}

	public boolean isRoot() {
		// True only when the superclass walk found no non-abstract ancestor.
		if (rootClass == null) {
			return true;
		}
		return false;
	}

	// 填充实体类属性
	private void populateDomainClassProperties(PropertyDescriptor[] propertyDescriptors) {
		String idProperty = (String) DomainClassUtils.getStaticProp(clazz, DomainClassProperty.ID_PROPERTY);
		if (idProperty == null) {
			// Without an ID_PROPERTY static, the identity property name defaults to IDENTITY.
			idProperty = DomainClassProperty.IDENTITY;
		}
		String versionProperty = (String) DomainClassUtils.getStaticProp(clazz, DomainClassProperty.VERSION_PROPERTY);
		String s = (String) getStaticPropertyValue(DomainClassProperty.ID_STRATEGY);
		if (s != null) {
			idStrategy = s;
		}

		Integer idL = (Integer) getStaticPropertyValue(DomainClassProperty.ID_LENGTH);
		if (idL == null) {
			// Autoboxed from MAX_ID_LENGTH, so idL is never null below.
			idL = MAX_ID_LENGTH;
		}
		// The static must be a Long; an Integer value fails this cast.
		Long idInitValueL = (Long) getStaticPropertyValue(DomainClassProperty.ID_INITVALUE);
		if(idInitValueL!=null) idInitValue = idInitValueL;

		String propertyName = null;
		for (int i = 0; i < propertyDescriptors.length; i++) {
			PropertyDescriptor descriptor = propertyDescriptors[i];
			// The id property is accepted even without a setter; all other properties need both a
			// getter and a setter.
			if (descriptor.getName().equals(idProperty)|| (descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null)) {
				propertyName = descriptor.getName();
				if (propertyName.equals(DomainClassProperty.META_CLASS) || propertyName.equals(DomainClassProperty.CLASS)) {
					continue; // ignore
				}
				// Inherited properties are skipped here and are left to the ancestor's own
				// metadata.
				if (DomainClassUtils.isPropertyInherited(this, propertyName)) {
					continue;
				}
				
				Class relatedClassType = null;
				// A collection is mapped only when hasMany gives it a domain-class element type;
				// plain collections are ignored.
				if (Collection.class.isAssignableFrom(descriptor.getPropertyType())) {
					relatedClassType = getRelatedClassType(propertyName);
					if (!DomainClassUtils.isDomainClass(relatedClassType))
						continue;
				}

				DomainClassProperty property = null;
				// An id typed as Serializable takes its real type from the public getId() return
				// type, whatever name idProperty has.
				if (descriptor.getName().equals(idProperty) && descriptor.getPropertyType() == Serializable.class) {
					Method m;
					try {
						m = clazz.getMethod("getId", null);
					} catch (NoSuchMethodException e) {
						throw new MagicException("getId not found ", e);
					}
					property = new DomainClassProperty(this, idProperty, m.getReturnType());
				} else
					property = new DomainClassProperty(this, descriptor.getName(), descriptor.getPropertyType());
				property.setReferencedPropertyType(relatedClassType);

				property.setIdentity(propertyName.equals(idProperty));
				// The version is checked first, so if the id and version names coincide the
				// property becomes the version and identifier stays null.
				if (propertyName.equals(versionProperty)) {// 版本
					property.setNotNull(true);
					version = property;
				} else {
					if (property.isIdentity()) {		//标识字段
						property.setMaxSize(idL);
						identifier = property;
					} else {
						// Every ordinary property needs a backing field, since Column annotations
						// are read from fields.
						Field f = DomainClassUtils.getField(clazz, propertyName);
						if (f == null) {
							throw new MagicException("field not found :" + propertyName+" for " + clazz);
						}
						Column column = f.getAnnotation(Column.class);

						if (column != null) {
							// Transient columns are dropped before they reach propertyMap.
							if (column.isTransient())
								continue;
							
							property.setMaxSize(column.maxSize());
							property.setSize(column.size());
							// unique and index together are rejected, so at most one of them is
							// set.
							if(column.unique() && column.index()){
								throw new MagicException(f.getDeclaringClass().getName() + "."+ f.getName() + ":Column's unique and index cant not be both true");
							}
							property.setUnique(column.unique());
							property.setForeignIndex(column.foriegnIndex());
							property.setIndex(column.index());
							// In a root class, a primitive field without a dict is forced
							// not-null; otherwise the annotation's notNull applies.
							if (column.dict().length() == 0 && rootClass == null&& f.getType().isPrimitive())
								//基本类型默认最大程度要求约束
								property.setNotNull(true);
							else
								property.setNotNull(column.notNull());

							property.setUpdate(column.update());

							if (column.columnName().length() > 0) {
								property.setColumnName(column.columnName());
							}
							
							if (column.dict().length() > 0) {
								property.setDict(column.dict());
							}
						}else if (rootClass == null && f.getType().isPrimitive())			// root class 
							property.setNotNull(true);

						propertyMap.put(propertyName, property);
					}
				}
			}
		}

		// A root class must define an identifier; subclasses can lack one because the inherited id
		// was skipped.
		if (isRoot() && identifier == null) {
			throw new RuntimeException("Identity property not found, but required in root class ["+ getFullName() + "]");
		}

		// Built once here; later changes to propertyMap are not reflected in this array.
		properties = (DomainClassProperty[]) propertyMap.values().toArray(new DomainClassProperty[propertyMap.size()]);
	}

	public void refreshConstraints() {
		evaluateConstraints();
	}

	@Override
	public String toString() {
		return "DomainClass:" + getClazz().getName();
	}

	/**
	 * 
	 * @return the initial id value
	 */
	public long getIdInitValue() {
		return idInitValue;
	}
	
	/**
	 * @param idFirstValue the initial id value
	 */
	public void setIdInitValue(long idFirstValue) {
		// Overrides any value that came from the ID_INITVALUE static during construction.
		this.idInitValue = idFirstValue;
	}
}
