/*
 * Holds the metadata for one property of a domain class: its name, type, association kind, fetch
 * mode and column constraints. The constructor derives the natural name and reads the fetch mode
 * from the owning class. The association flags, referenced domain class and other side are filled
 * in later through the setters. The accessors then derive the referenced type, circularity and a
 * readable summary from that stored state.
 */
package com.gd.magic.groovy;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public class DomainClassProperty {
	/**
	 * Keys that name static properties or mapping options of a domain class; within this class
	 * only FETCH_MODE is read, as the name of the static map that establishFetchMode consults.
	 */
	static String ID_STRATEGY="idStrategy";
	static String ID_LENGTH="idLength";
	static String ID_INITVALUE="idInitValue";
	static String ID_PROPERTY="idProperty";
	static String VERSION_PROPERTY="versionProperty";
	static String IDENTITY = "id";
	static String VERSION = "version";

	static String META_CLASS = "metaClass";
	static String CLASS = "class";

	static String MAPPING_STRATEGY = "mapWith";
	static String MAPPED_BY = "mappedBy";
	static String BELONGS_TO = "belongsTo";
	static String HAS_MANY = "hasMany";
	static String FETCH_MODE = "fetchMode";

	// 分级需要的一些信息
	static String DISCRIMINATOR_LENGTH = "discriminator_length";
	static String DISCRIMINATOR_VALUE = "discriminator_value";

	// Fetch strategy policies
	static int FETCH_EAGER = 1;
	static int FETCH_LAZY = 0;

	private DomainClass domainClass;

	private boolean identity;
	private boolean oneToMany;
	private String name;
	private Class type;
	private boolean manyToMany;
	private boolean manyToOne;
	private boolean oneToOne;
	private boolean bidirectional;
	private Class referencedPropertyType;
	private DomainClass referencedDomainClass;
	private DomainClassProperty otherSide;
	private String naturalName;
	/**
	 * Lazy stays in place unless the owning class's fetchMode map sets this property to "eager".
	 */
	private int fetchMode = FETCH_LAZY;
	private boolean owningSide;
	private String referencePropertyName;
	private int size;
	private int maxSize;
	String columnName;
	String dict;

	private boolean unique;
	private boolean index;
	private boolean notNull;
	/**
	 * foreignIndex and update start true, while unique, index and notNull start false until a
	 * setter changes them.
	 */
	private boolean foreignIndex = true;
	private boolean update = true;

	public boolean isNotNull() {
		return notNull;
	}

	public void setNotNull(boolean notnull) {
		this.notNull = notnull;
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	/**
	 * domainClass must not be null, because establishFetchMode dereferences it during
	 * construction.
	 */
	public DomainClassProperty(DomainClass domainClass, String name, Class type) {
		this.domainClass = domainClass;
		this.name = name;
		this.naturalName = DomainClassUtils.getNaturalName(name);
		this.type = type;

		establishFetchMode();
	}

	/**
	 * Reads the owning class's static "fetchMode" value as a Map keyed by property name; for
	 * example, fetchMode = [orders: "eager"] makes the "orders" property eager. Any other value, a
	 * missing key or a null map leaves the property lazy, and a non-Map static value fails with
	 * ClassCastException.
	 */
	private void establishFetchMode() {
		Map fetchMap = (Map) this.domainClass.getStaticPropertyValue(FETCH_MODE);

		if (fetchMap != null && fetchMap.containsKey(this.name)) {
			Object mode = fetchMap.get(this.name);
			if ("eager".equals(mode)) {
				this.fetchMode = FETCH_EAGER;
			}
		}
	}

	public DomainClass getDomainClass() {
		return domainClass;
	}

	public int getFetchMode() {
		return fetchMode;
	}

	/**
	 * Upper-cases the property name with the default locale, so "userName" becomes "USERNAME".
	 */
	public String getFieldName() {
		return getName().toUpperCase();
	}

	public int getMaxSize() {
		return this.maxSize;
	}

	public String getName() {
		return name;
	}

	public String getNaturalName() {
		return naturalName;
	}

	public DomainClassProperty getOtherSide() {
		return otherSide;
	}

	public DomainClass getReferencedDomainClass() {
		return referencedDomainClass;
	}

	public String getReferencedPropertyName() {
		return this.referencePropertyName;
	}

	/**
	 * For collection-typed properties it returns the element class once setReferencedDomainClass
	 * or setReferencedPropertyType has supplied it, and otherwise the declared type. For example,
	 * a Set of orders linked to an Order domain class yields Order.class, while a plain Customer
	 * field yields Customer.class.
	 */
	public Class getReferencedPropertyType() {
		Class propertyType;
		if (Collection.class.isAssignableFrom(type) && referencedPropertyType != null) {
			propertyType = referencedPropertyType;
		} else {
			propertyType = getType();
		}
		return propertyType;
	}

	public int getSize() {
		return this.size;
	}

	public Class getType() {
		return type;
	}

	/**
	 * Lower-cases the first letter of the type's short class name with the English locale, so
	 * OrderItem gives "orderItem".
	 */
	public String getTypePropertyName() {
		String name = ClassUtils.getShortClassName(type);
		return new StringBuilder(name.substring(0, 1).toLowerCase(Locale.ENGLISH)).append(name.substring(1)).toString();
	}

	public boolean isAssociation() {
		return isOneToMany() || isOneToOne() || isManyToOne() || isManyToMany();
	}

	public boolean isBidirectional() {
		return this.bidirectional;
	}

	/**
	 * True only when an other side has been set and it belongs to this same domain class, as with
	 * a self-referencing parent/child property.
	 */
	public boolean isCircular() {
		return !(otherSide == null || !otherSide.getDomainClass().equals(domainClass));
	}

	public boolean isIdentity() {
		return this.identity;
	}

	public boolean isManyToMany() {
		return this.manyToMany;
	}

	public boolean isManyToOne() {
		return this.manyToOne;
	}

	public boolean isOneToMany() {
		return this.oneToMany;
	}

	public boolean isOneToOne() {
		return this.oneToOne;
	}

	public boolean isOwningSide() {
		return this.owningSide;
	}

	protected void setBidirectional(boolean bidirectional) {
		this.bidirectional = bidirectional;
	}

	public void setIdentity(boolean identity) {
		this.identity = identity;
	}

	protected void setManyToMany(boolean manyToMany) {
		this.manyToMany = manyToMany;
	}

	protected void setManyToOne(boolean manyToOne) {
		this.manyToOne = manyToOne;
	}

	/**
	 * 设置约束：最大长度属性
	 * 
	 * @param maxLength
	 */
	public void setMaxSize(int maxLength) {
		this.maxSize = maxLength;
	}

	protected void setOneToMany(boolean oneToMany) {
		this.oneToMany = oneToMany;
	}

	protected void setOneToOne(boolean oneToOne) {
		this.oneToOne = oneToOne;
	}

	public void setOtherSide(DomainClassProperty property) {
		this.otherSide = property;
	}

	public void setOwningSide(boolean owningSide) {
		this.owningSide = owningSide;
	}

	/**
	 * A null argument is ignored, which keeps the earlier value. A non-null argument also
	 * overwrites referencedPropertyType with that class, which changes what
	 * getReferencedPropertyType returns for collection properties.
	 */
	public void setReferencedDomainClass(DomainClass referencedDomainClass) {
		if (referencedDomainClass != null) {
			this.referencedDomainClass = referencedDomainClass;
			referencedPropertyType = referencedDomainClass.getClazz();
		}
	}

	protected void setReferencedPropertyType(Class referencedPropertyType) {
		this.referencedPropertyType = referencedPropertyType;
	}

	public void setReferencePropertyName(String name) {
		this.referencePropertyName = name;
	}

	/**
	 * 设置约束：长度属性
	 * 
	 * @param length
	 */
	public void setSize(int length) {
		this.size = length;
	}

	/**
	 * When several flags are set, the association type shown is the first match in the order
	 * many-to-many, one-to-many, one-to-one, many-to-one; it is null when the property is not an
	 * association.
	 */
	public String toString() {
		String assType = null;
		if (isManyToMany()) {
			assType = "many-to-many";
		} else if (isOneToMany()) {
			assType = "one-to-many";
		} else if (isOneToOne()) {
			assType = "one-to-one";
		} else if (isManyToOne()) {
			assType = "many-to-one";
		}
		return new ToStringBuilder(this).append("name", name).append("type", type).append("association", isAssociation())
				.append("bidirectional", isBidirectional()).append("association-type", assType).toString();
	}

	public boolean isIndex() {
		return index;
	}

	public void setIndex(boolean index) {
		this.index = index;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getDict() {
		return dict;
	}

	public void setDict(String dict) {
		this.dict = dict;
	}

	/**
	 * 关联类的字段是否有索引
	 * 
	 * @return
	 */
	public boolean isForeignIndex() {
		return foreignIndex;
	}

	public void setForeignIndex(boolean foreignIndex) {
		this.foreignIndex = foreignIndex;
	}
}
