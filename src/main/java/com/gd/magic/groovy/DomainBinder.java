/*
 * Builds Hibernate mapping objects for one DomainClass inheritance tree. bindClass creates the
 * root class and its table, id, optional version and discriminator, then binds properties,
 * registers the class and recurses into subclasses that share the root table. Simple properties
 * get columns, to-one properties get foreign-key columns, and collections are registered at once
 * but completed in a second pass after every class is mapped. namingStrategy must be set before
 * bindClass because every table and column name goes through it. The tables set gathers each table
 * touched so that foreign keys can be built afterwards.
 */
package com.gd.magic.groovy;

import com.gd.magic.sequence.SequenceStyleGenerator;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.hibernate.FetchMode;
import org.hibernate.MappingException;
import org.hibernate.cfg.CollectionSecondPass;
import org.hibernate.cfg.Mappings;
import org.hibernate.cfg.NamingStrategy;
import org.hibernate.mapping.Bag;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.DependantValue;
import org.hibernate.mapping.ManyToOne;
import org.hibernate.mapping.OneToMany;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.SingleTableSubclass;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.Value;

/**
 * 把DomainClass绑定到Hibernate的映射：一个继承树一张表（子类用辨别者列"class"区分），主键、版本、属性列、
 * 多对一（列名"属性名_id"）、一对多（双向时由多的一方维护）和多对多（连接表"拥有方表_对方表"）
 */
public class DomainBinder {
	private static final String ASSIGNED = "assigned";
	private static final String DISCRIMINATOR_COLUMN = "class";

	DynaConfiguration configuration;
	/**
	 * Not set by the constructor; it must be assigned before bindClass, or the first name lookup
	 * throws NullPointerException.
	 */
	NamingStrategy namingStrategy;

	public DomainBinder(DynaConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * 绑定根类及其全部子类，用到的表加入tables，以便随后编译外键
	 */
	public void bindClass(DomainClass domainClass, Mappings mappings, Set tables) {
		RootClass root = new RootClass();
		bindClassCommon(domainClass, root, mappings);
		root.setMutable(domainClass.isMutable());
		root.setCacheConcurrencyStrategy(domainClass.getCacheUsage());

		// With no explicit table name, the full class name goes through classToTableName;
		// otherwise the given name goes through tableName.
		String tableName = domainClass.getTableName() == null ? namingStrategy.classToTableName(domainClass.getFullName())
				: namingStrategy.tableName(domainClass.getTableName());
		Table table = mappings.addTable(mappings.getSchemaName(), mappings.getCatalogName(), tableName, null, false);
		// Recorded so the caller can create foreign keys on every table after binding.
		tables.add(table);
		root.setTable(table);

		bindIdentity(domainClass, root);
		if (domainClass.getVersion() != null) {
			SimpleValue value = bindSimpleValue(domainClass.getVersion(), table, false);
			// An undefined unsaved value means Hibernate does not use the version number to tell
			// new entities from saved ones.
			value.setNullValue("undefined");
			Property version = createProperty(domainClass.getVersion(), value);
			root.setVersion(version);
			// The version is both the optimistic-lock property and an ordinary property, so it is
			// read and written with the rest of the entity.
			root.addProperty(version);
		}
		// Only trees with subclasses get the discriminator column; a root without subclasses has
		// no class column.
		if (!domainClass.getSubClasses().isEmpty()) {
			SimpleValue discriminator = new SimpleValue(table);
			discriminator.setTypeName("string");
			Column column = bindColumn(discriminator, DISCRIMINATOR_COLUMN, 0, false);
			// Uses the DomainClass length when it is positive, and otherwise Hibernate's default
			// column length.
			column.setLength(domainClass.getDiscriminatorLength() > 0 ? domainClass.getDiscriminatorLength() : Column.DEFAULT_LENGTH);
			root.setDiscriminator(discriminator);
			root.setPolymorphic(true);
			root.setDiscriminatorValue(discriminatorValue(domainClass));
		}
		// Must come after bindIdentity, because the primary key is built from the identifier
		// columns already added to the table.
		root.createPrimaryKey();
		bindProperties(domainClass, root, mappings, tables);
		// The root is registered before its subclasses are bound, so each subclass is added after
		// its parent.
		mappings.addClass(root);
		bindSubClasses(domainClass, root, mappings, tables);
	}

	private void bindClassCommon(DomainClass domainClass, PersistentClass pc, Mappings mappings) {
		String className = domainClass.getFullName();
		pc.setClassName(className);
		pc.setEntityName(className);
		// no proxies: entities leave the session with every proxied call, and iterate() must give
		// loaded entities
		pc.setLazy(false);
		// HQL may name the class by its short name
		mappings.addImport(className, className);
		mappings.addImport(className, domainClass.getName());
	}

	private void bindSubClasses(DomainClass domainClass, PersistentClass parent, Mappings mappings, Set tables) {
		for (Iterator iter = domainClass.getSubClasses().iterator(); iter.hasNext();) {
			DomainClass sub = (DomainClass) iter.next();
			// SingleTableSubclass puts the subclass columns in the parent's table, so even a deep
			// tree has one table.
			SingleTableSubclass subclass = new SingleTableSubclass(parent);
			bindClassCommon(sub, subclass, mappings);
			subclass.setDiscriminatorValue(discriminatorValue(sub));
			parent.addSubclass(subclass);
			bindProperties(sub, subclass, mappings, tables);
			mappings.addClass(subclass);
			bindSubClasses(sub, subclass, mappings, tables);
		}
	}

	private String discriminatorValue(DomainClass domainClass) {
		// Falls back to getName, so a subclass with no explicit value stores that name in the
		// class column.
		return domainClass.getDiscriminatorValue() != null ? domainClass.getDiscriminatorValue() : domainClass.getName();
	}

	/**
	 * 主键用DomainClass的idStrategy生成；idInitValue不为-1时作为序列的初始值
	 */
	private void bindIdentity(DomainClass domainClass, RootClass root) {
		SimpleValue id = bindSimpleValue(domainClass.getIdentifier(), root.getTable(), false);
		id.setIdentifierGeneratorStrategy(domainClass.getIdStrategy());
		Properties params = new Properties();
		if (domainClass.getIdInitValue() != -1) {
			// -1 means no initial value, which leaves the generator's own default. For example,
			// 1000 is passed as the parameter string "1000".
			params.setProperty(SequenceStyleGenerator.INITIAL_PARAM, String.valueOf(domainClass.getIdInitValue()));
		}
		id.setIdentifierGeneratorProperties(params);
		// an assigned id says nothing about whether the entity was saved
		if (ASSIGNED.equals(domainClass.getIdStrategy())) {
			id.setNullValue("undefined");
		}
		root.setIdentifier(id);
		root.setIdentifierProperty(createProperty(domainClass.getIdentifier(), id));
		// The table also keeps a reference to the id value, which foreign keys to this table use
		// as their target.
		root.getTable().setIdentifierValue(id);
	}

	/**
	 * 子类的列都在根表中，必须可为空
	 */
	private void bindProperties(DomainClass domainClass, PersistentClass pc, Mappings mappings, Set tables) {
		DomainClassProperty[] props = domainClass.getProperties();
		for (int i = 0; i < props.length; i++) {
			DomainClassProperty prop = props[i];
			// For example, notNull on a field of subclass B still gives a nullable column, while
			// on the root it gives NOT NULL.
			boolean nullable = !prop.isNotNull() || !domainClass.isRoot();
			Value value;
			// Simple and to-one properties never cascade.
			String cascade = "none";
			if (prop.isManyToOne() || prop.isOneToOne()) {
				value = bindManyToOne(prop, pc.getTable(), nullable);
			} else if (prop.isOneToMany() || prop.isManyToMany()) {
				value = bindCollection(prop, pc, mappings, tables);
				// 属于本类的元素随本类删除
				DomainClass referenced = prop.getReferencedDomainClass();
				// Otherwise only saves and updates reach the elements; a null referenced class
				// also gives save-update.
				cascade = referenced != null && referenced.isOwningClass(domainClass.getClazz()) ? "all" : "save-update";
			} else {
				value = bindSimpleValue(prop, pc.getTable(), nullable);
			}
			Property p = createProperty(prop, value);
			p.setUpdateable(prop.isUpdate());
			// Set after createProperty, whose default is none, so the value chosen above takes
			// effect.
			p.setCascade(cascade);
			pc.addProperty(p);
			// Only to-one values get a foreign key here; collection keys are bound in the second
			// pass.
			if (value instanceof ManyToOne) {
				value.createForeignKey();
			}
		}
	}

	private Property createProperty(DomainClassProperty prop, Value value) {
		Property p = new Property();
		p.setName(prop.getName());
		p.setValue(value);
		// The "property" accessor reads and writes through getters and setters, not through
		// fields.
		p.setPropertyAccessorName("property");
		p.setCascade("none");
		return p;
	}

	/**
	 * 普通属性的列；有dict时列引用字典表（dict_开头的表）的主键
	 */
	private SimpleValue bindSimpleValue(DomainClassProperty prop, Table table, boolean nullable) {
		SimpleValue value = new SimpleValue(table);
		value.setTypeName(prop.getType().getName());
		// An explicit column name goes through columnName, and otherwise the property name goes
		// through propertyToColumnName.
		String name = prop.getColumnName() != null ? namingStrategy.columnName(prop.getColumnName())
				: namingStrategy.propertyToColumnName(prop.getName());
		Column column = bindColumn(value, name, length(prop), nullable);
		column.setUnique(prop.isUnique());
		if (prop.isIndex()) {
			addIndex(table, column);
		}
		if (prop.getDict() != null) {
			// For example, dict "sex" references table dict_sex, and "dict_sex" is used as it is.
			String dictTable = prop.getDict().startsWith("dict_") ? prop.getDict() : "dict_" + prop.getDict();
			// The key name is null, and the list holds just the one column.
			table.createForeignKey(null, Collections.singletonList(column), dictTable);
		}
		return value;
	}

	private ManyToOne bindManyToOne(DomainClassProperty prop, Table table, boolean nullable) {
		ManyToOne value = new ManyToOne(table);
		value.setReferencedEntityName(prop.getType().getName());
		// Eager loads the target at once with a join; otherwise it is loaded lazily with its own
		// select.
		boolean eager = prop.getFetchMode() == DomainClassProperty.FETCH_EAGER;
		value.setLazy(!eager);
		value.setFetchMode(eager ? FetchMode.JOIN : FetchMode.SELECT);
		Column column = bindColumn(value, foreignKeyColumn(prop), 0, nullable);
		// A one-to-one is bound as a many-to-one whose column is unique.
		column.setUnique(prop.isUnique() || prop.isOneToOne());
		if (prop.isForeignIndex()) {
			addIndex(table, column);
		}
		return value;
	}

	/**
	 * 集合的键和元素要等所有类绑定后才能确定，放在second pass中
	 */
	private Collection bindCollection(final DomainClassProperty prop, PersistentClass owner, final Mappings mappings, final Set tables) {
		// Set-typed properties map to a Hibernate set, and any other collection type maps to a
		// bag, which keeps duplicates and no order.
		final Collection collection = Set.class.isAssignableFrom(prop.getType()) ? new org.hibernate.mapping.Set(owner) : new Bag(owner);
		collection.setRole(owner.getEntityName() + "." + prop.getName());
		boolean eager = prop.getFetchMode() == DomainClassProperty.FETCH_EAGER;
		collection.setLazy(!eager);
		// Even eager collections load with a separate select, never a join.
		collection.setFetchMode(FetchMode.SELECT);
		mappings.addCollection(collection);
		// The element and key need the associated class's mapping, which may not exist until every
		// class is bound.
		mappings.addSecondPass(new CollectionSecondPass(mappings, collection) {
			public void secondPass(Map persistentClasses, Map inheritedMetas) throws MappingException {
				bindCollectionSecondPass(prop, collection, persistentClasses, mappings, tables);
			}
		});
		return collection;
	}

	/**
	 * 一对多：键列在元素表中，双向时即对方多对一的列，由对方维护（inverse）；单向时为"本类属性名_id"。
	 * 多对多：连接表中本类列"本类属性名_id"、元素列"元素类属性名_id"；本类belongsTo元素类时由对方维护
	 */
	private void bindCollectionSecondPass(DomainClassProperty prop, Collection collection, Map persistentClasses, Mappings mappings, Set tables) {
		String referencedName = prop.getReferencedPropertyType().getName();
		// persistentClasses is looked up by the full class name, which bindClassCommon also used
		// as the entity name.
		PersistentClass associated = (PersistentClass) persistentClasses.get(referencedName);
		if (associated == null) {
			throw new MappingException("Association " + collection.getRole() + " refers to an unmapped class: " + referencedName);
		}
		PersistentClass owner = collection.getOwner();
		// The key column in the element or join table is the property name of the owner's class
		// plus "_id".
		String ownerColumn = DomainClassUtils.getPropertyName(prop.getDomainClass().getClazz()) + "_id";
		if (prop.isOneToMany()) {
			OneToMany element = new OneToMany(owner);
			element.setReferencedEntityName(referencedName);
			element.setAssociatedClass(associated);
			collection.setElement(element);
			collection.setCollectionTable(associated.getTable());
			DomainClassProperty otherSide = prop.getOtherSide();
			// The collection is bidirectional only when the other side is many-to-one. That side's
			// column is then reused and written from there, so this collection is inverse.
			boolean inverse = otherSide != null && otherSide.isManyToOne();
			collection.setInverse(inverse);
			bindCollectionKey(collection, inverse ? foreignKeyColumn(otherSide) : ownerColumn);
		} else {
			// If this class belongs to the associated class, the tables swap so that the join
			// table is named after the owning side first, and this side stops writing rows.
			boolean inverse = prop.getDomainClass().isOwningClass(associated.getMappedClass());
			Table ownerTable = inverse ? associated.getTable() : owner.getTable();
			Table otherTable = inverse ? owner.getTable() : associated.getTable();
			Table joinTable = mappings.addTable(mappings.getSchemaName(), mappings.getCatalogName(),
					ownerTable.getName() + "_" + otherTable.getName(), null, false);
			tables.add(joinTable);
			collection.setCollectionTable(joinTable);
			collection.setInverse(inverse);
			ManyToOne element = new ManyToOne(joinTable);
			element.setReferencedEntityName(referencedName);
			element.setFetchMode(FetchMode.JOIN);
			bindColumn(element, DomainClassUtils.getPropertyName(associated.getMappedClass()) + "_id", 0, false);
			collection.setElement(element);
			bindCollectionKey(collection, ownerColumn);
		}
	}

	private void bindCollectionKey(Collection collection, String columnName) {
		DependantValue key = new DependantValue(collection.getCollectionTable(), collection.getOwner().getIdentifier());
		// One-to-many keys are nullable, because element rows may exist without an owner;
		// join-table keys are NOT NULL.
		key.setNullable(collection.isOneToMany());
		key.setUpdateable(true);
		bindColumn(key, columnName, 0, key.isNullable());
		collection.setKey(key);
	}

	private Column bindColumn(SimpleValue value, String name, int length, boolean nullable) {
		Column column = new Column(name);
		// A length of zero or less leaves the column at Hibernate's default.
		if (length > 0) {
			column.setLength(length);
		}
		column.setNullable(nullable);
		column.setValue(value);
		// The column is added to both the table and the value, so it appears in the DDL and in the
		// mapping.
		value.getTable().addColumn(column);
		value.addColumn(column);
		return column;
	}

	private void addIndex(Table table, Column column) {
		// For example, table user with column name gives the index idx_user_name; getOrCreateIndex
		// adds further columns to an index that already has that name.
		table.getOrCreateIndex("idx_" + table.getName() + "_" + column.getName()).addColumn(column);
	}

	/**
	 * 列长度取size，为0时取maxSize
	 */
	private int length(DomainClassProperty prop) {
		// For example, size 0 and maxSize 40 give 40; when both are 0 the result is 0, and
		// bindColumn then sets no length.
		return prop.getSize() > 0 ? prop.getSize() : prop.getMaxSize();
	}

	private String foreignKeyColumn(DomainClassProperty prop) {
		// An explicit column name is used without the _id suffix; otherwise the property's column
		// name gets "_id" appended.
		return prop.getColumnName() != null ? namingStrategy.columnName(prop.getColumnName())
				: namingStrategy.propertyToColumnName(prop.getName()) + "_id";
	}
}
