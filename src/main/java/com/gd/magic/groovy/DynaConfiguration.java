/*
 * Registers domain classes on a Hibernate configuration, compiles them into mappings and builds a
 * SessionFactory, and can later rebuild that factory with newly added classes. The first
 * buildFactory call compiles every registered class once, validates the mappings and stores the
 * settings and event listeners. After that, addDynas stages new classes together with the
 * hierarchy roots they affect in dynaClasses. The next buildFactory recompiles only that staged
 * set and creates a new SessionFactoryImpl that reuses the stored settings and listeners. Every
 * class lookup goes through domainClasses, keyed by simple name.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicException;
import com.gd.magic.ejb3.MyConfiguration;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Environment;
import org.hibernate.cfg.Mappings;
import org.hibernate.cfg.QuerySecondPass;
import org.hibernate.cfg.SecondPass;
import org.hibernate.cfg.Settings;
import org.hibernate.engine.Mapping;
import org.hibernate.event.EventListeners;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.Table;
import org.hibernate.util.PropertiesHelper;

/**
 * 可以增加DomainClass的ejb3配置
 * 实现在原有的SessionFactory中增加DomainClass的功能
 */
public class DynaConfiguration extends MyConfiguration {
	
	private static final Logger logger = Logger.getLogger(DynaConfiguration.class);
	private static final long serialVersionUID = -7115087342689305517L;
	/**
	 * Filled by buildSessionFactory and reused by every rebuildFactory call, so a rebuild needs a
	 * prior full build.
	 */
	Settings settings=null;
	/**
	 * Keyed by simple class name, so two classes with the same simple name in different packages
	 * overwrite each other.
	 */
	private Map<String,DomainClass> domainClasses = new HashMap<String ,DomainClass>();
	/**
	 * Once set, buildSessionFactory skips compiling, so the full compile of domainClasses happens
	 * only once.
	 */
	private boolean configLocked;
	private Mapping mapping=buildMapping();
	private Mappings mappings=createMappings();
	DomainBinder binder = new DomainBinder(this);
	EventListeners initializedEventListeners; 
	/**
	 * Classes waiting to be recompiled on the next buildFactory; rebuildFactory replaces it with
	 * an empty map after compiling.
	 */
	Map<String, DomainClass> dynaClasses = new HashMap<String,DomainClass>();
	SessionFactory factory=null;

	/**
	 * Roots are found before putAll so that findAffectedRoots still sees the earlier definitions
	 * of redefined names. The new classes go in after the roots, so a new class wins over a root
	 * with the same name. Redefining Dog under an existing Animal stages {Animal, Dog}.
	 */
	public synchronized void addDynas(Collection<Class> dynas) {
		Map<String, DomainClass> classes = new HashMap<String, DomainClass>(dynas.size());
		for (Class clazz : dynas) {
			classes.put(clazz.getSimpleName(), new DomainClass(clazz));
		}
		Set<DomainClass> roots = findAffectedRoots(classes);
		domainClasses.putAll(classes);

		for (DomainClass root : roots) {
			dynaClasses.put(root.getName(), root);
		}
		dynaClasses.putAll(classes);
	}

	/**
	 * Not staged in dynaClasses, so after the first build the class is compiled only if a later
	 * addDynas picks it as an affected root.
	 */
	public synchronized void addStatic(Class c) {
		this.domainClasses.put(c.getSimpleName(), new DomainClass(c));
	}
	/**
	 * Compiles each table's foreign keys, using the shared done set so that no key is processed
	 * twice. A referenced entity whose name starts with "dict_" is given a placeholder table
	 * instead of a class lookup.
	 */
	protected void secondPassCompileForeignKeys(Table table, Set done)
	throws MappingException {
		table.createForeignKeys();
		Iterator iter = table.getForeignKeyIterator();
		while ( iter.hasNext() ) {
			ForeignKey fk = (ForeignKey) iter.next();
			if ( !done.contains(fk) ) {
				done.add(fk);
				final String referencedEntityName = fk.getReferencedEntityName();
				if(referencedEntityName == null) {
					throw new MappingException(
						"An association from the table " +
						fk.getTable().getName() +
						" does not specify the referenced entity"
					);
				}

				// 如果表名字是dict_开头，特殊处理
				if(referencedEntityName.startsWith("dict_")){
					// The placeholder table carries the referenced name and a single "id"
					// primary-key column, so the key gets a target without any mapped class;
					// alignColumns is skipped for it.
					Table refTable = new Table();
					PrimaryKey pk = new PrimaryKey();
					Column column = new Column();
					column.setName("id");
					pk.addColumn(column);
					refTable.setPrimaryKey(pk);
					refTable.setName(referencedEntityName);
					fk.setReferencedTable(refTable);
					continue;
				}

				PersistentClass referencedClass = (PersistentClass) classes.get(referencedEntityName);
				if ( referencedClass == null ) {
					throw new MappingException(
						"An association from the table " +
						fk.getTable().getName() +
						" refers to an unmapped class: " +
						referencedEntityName
					);
				}
				// A joined subclass's parent table has its keys compiled first, before this key is
				// pointed at the subclass table.
				if ( referencedClass.isJoinedSubclass() ) {
					secondPassCompileForeignKeys( referencedClass.getSuperclass().getTable(), done );
				}
				fk.setReferencedTable( referencedClass.getTable() );
				fk.alignColumns();
			}
		}
	}
	
	/**
	 * The first call builds the full factory. Later calls rebuild only when classes are staged,
	 * and otherwise return the cached factory unchanged.
	 */
	public synchronized SessionFactory buildFactory() throws HibernateException {
		if (factory == null) {
			factory = buildSessionFactory();
		} else if (!dynaClasses.isEmpty()) {
			factory = rebuildFactory();
		} 
		return factory;
	}

	/**
	 * The compile is guarded by configLocked, but validation, settings and listeners are redone on
	 * each call. The properties are copied before placeholder resolution, so the configured
	 * properties stay unresolved.
	 */
	public SessionFactory buildSessionFactory() throws HibernateException {
		if(!configLocked){
			// The binder must get the naming strategy before compile binds any class.
			binder.namingStrategy=namingStrategy;
			// 编译已存在的class
			compile(domainClasses);
			configLocked=true;
		}
		// 校验
		long begin=System.currentTimeMillis();
		Iterator iter = classes.values().iterator();
		while ( iter.hasNext() ) {
			( (PersistentClass) iter.next() ).validate(mapping);
		}
		iter = collections.values().iterator();
		while ( iter.hasNext() ) {
			( (org.hibernate.mapping.Collection) iter.next() ).validate(mapping);
		}
		logger.debug("validate cost "+(System.currentTimeMillis()-begin)+"ms");
		Properties properties = getProperties();
		Environment.verifyProperties(properties);
		Properties copy = new Properties();
		copy.putAll(properties);
		PropertiesHelper.resolvePlaceHolders(copy);
		 settings = buildSettings(copy);
		 initializedEventListeners = (EventListeners) getEventListeners().shallowCopy();
	     initializedEventListeners.initializeListeners(this);
		return new SessionFactoryImpl(this, mapping, settings, initializedEventListeners);
	}
	/**
	 * The steps run in order: link relationships, drop existing root mappings, bind the roots, run
	 * the second passes, then compile the foreign keys of the tables the binder collected.
	 */
	private void compile(Map<String, DomainClass> classes) {
		Set tables = new HashSet();
		configureDomainClassRelationships(classes);
		// 先清除已存在的类，该类是图的树根
		for (DomainClass domainClass : classes.values()) {
			// Old root mappings, with their subclasses and collection roles, are removed before
			// binding so that rebinding does not collide with them.
			if (domainClass.isRoot()) {
				removeClassMapping(domainClass.getFullName());
			}
		}
		for (DomainClass domainClass : classes.values()) {
			if (domainClass.isRoot()) {
				logger.debug(" config entity ---> "+domainClass.getName());
				binder.bindClass(domainClass, mappings, tables);
			}
		}
		// Non-query second passes run first, so query second passes run only after all the others.
		// Each pass is removed after it runs, so a later compile does not repeat it.
		Iterator iter=secondPasses.iterator();
		while(iter.hasNext()){
			SecondPass sp = (SecondPass)iter.next();
			if(! (sp instanceof QuerySecondPass)){
				 sp.doSecondPass( this.classes );
				 iter.remove();
			}
		}

		iter=secondPasses.iterator();
		while(iter.hasNext()){
			SecondPass sp = (SecondPass)iter.next();
			sp.doSecondPass( this.classes );
			iter.remove();
		}
		iter=tables.iterator();
		Set done = new HashSet();
		while(iter.hasNext()) {
			secondPassCompileForeignKeys( (Table) iter.next(), done );
		}
	}

	/**
	 * Lookups use domainClasses rather than only the given map, so a superclass or a referenced
	 * class must already be registered, or MagicException is thrown. The first loop links
	 * subclasses and referenced classes, and the second resolves each association's other side.
	 */
	private void configureDomainClassRelationships(Map<String, DomainClass> dynas) {
		for (DomainClass domainClass : dynas.values()) {
			if (!domainClass.isRoot()) {
				Class superClass = domainClass.getClazz().getSuperclass();
				DomainClass superDomainClass = domainClasses.get(superClass.getSimpleName());
				if (superDomainClass == null) {
					throw new MagicException("superClass " + superClass.getName() + " not configed");
				}
				superDomainClass.getSubClasses().add(domainClass);
			}
			DomainClassProperty[] props = domainClass.getProperties();
			for (int j = 0; j < props.length; j++) {
				if (props[j].isAssociation()) {
					DomainClassProperty prop = props[j];
					String referName = props[j].getReferencedPropertyType().getSimpleName();
					DomainClass referencedDomainClass = domainClasses.get(referName);
					if (referencedDomainClass == null) {
						throw new MagicException("refered Class " + referName + " not configed");
					}
					prop.setReferencedDomainClass(referencedDomainClass);
				}
			}
		}

		for (DomainClass domainClass : dynas.values()) {
			DomainClassProperty[] props = domainClass.getProperties();
			jloop: for (int j = 0; j < props.length; j++) {
				if (props[j].isAssociation()) {
					DomainClassProperty prop = props[j];
					DomainClass referenced = prop.getReferencedDomainClass();
					if (referenced != null) {
						String refPropertyName = null;
						try {
							refPropertyName = prop.getReferencedPropertyName();
						} catch (UnsupportedOperationException e) {
						}
						// A blank name, or one whose getter throws UnsupportedOperationException,
						// falls back to a search. The other side becomes the first property of the
						// referenced class whose referenced type is this class. For example,
						// Order.customer finds Customer.orders, whose element type is Order. The
						// property itself is skipped when it is bidirectional.
						if (StringUtils.isBlank(refPropertyName)) {
							DomainClassProperty[] referencedProperties = referenced.getProperties();
							for (int k = 0; k < referencedProperties.length; k++) {
								if ((prop.equals(referencedProperties[k]) && prop.isBidirectional())
										|| !domainClass.getClazz().equals(referencedProperties[k].getReferencedPropertyType()))
									continue;
								prop.setOtherSide(referencedProperties[k]);
								continue jloop;
							}
						} else {
							prop.setOtherSide(referenced.getPropertyByName(refPropertyName));
						}
					}
				}
			}
		}
	}

	/**
	 * Collects the existing roots that must be recompiled. One case is a new class whose root is
	 * not being added itself. The other is a redefined class that leaves its old hierarchy: it is
	 * detached from its old superclass, and that old root is added unless it is being re-added or
	 * equals the new root. For example, moving Cat from Animal to Pet adds both roots.
	 */
	private Set<DomainClass> findAffectedRoots(Map<String, DomainClass> dynas) {
		Set<DomainClass> roots = new HashSet<DomainClass>(0);
		for (DomainClass domainClass : dynas.values()) {
			DomainClass newRoot;
			DomainClass oldClass;
			if (!domainClass.isRoot() && !dynas.containsKey(domainClass.getRootClass().getSimpleName())) {
				newRoot = domainClasses.get(domainClass.getRootClass().getSimpleName());
				if (newRoot == null) {
					throw new MagicException("rootClass " + domainClass.getRootClass().getName() + " not configed");
				}
				roots.add(newRoot);
			}
			oldClass = domainClasses.get(domainClass.getClazz().getSimpleName());
			if (oldClass == null)
				continue;
			if (oldClass.getSuperClass() != null) {
				DomainClass oldSuper = domainClasses.get(oldClass.getSuperClass().getSimpleName());
				if (oldSuper == null || dynas.containsKey(oldSuper.getName()))
					continue;
				oldSuper.getSubClasses().remove(oldClass);
				DomainClass oldRoot = domainClasses.get(oldClass.getRootClass().getSimpleName());
				if (oldRoot == null || dynas.containsKey(oldRoot.getName()) || oldRoot.getClazz() == domainClass.getRootClass())
					continue;
				roots.add(oldRoot);
			}
		}
		return roots;
	}

	/**
	 * Returns null for a simple name that was never registered.
	 */
	public Class getClassBySimpleName(String simpleName) {
		DomainClass d = domainClasses.get(simpleName); 
		if (d == null) return null;
		return d.getClazz();
	}
	public Object getSingleObject(String simpleName) {
		DomainClass d = domainClasses.get(simpleName); 
		if (d == null) return null;
		return d.getSingleObject();
	}
	/**
	 * Reuses the mapping, settings and listeners from the first build, so it relies on
	 * buildSessionFactory having run, which buildFactory ensures.
	 */
	SessionFactory rebuildFactory() {
		compile(dynaClasses);
		dynaClasses=new HashMap<String, DomainClass>();
		return new SessionFactoryImpl(this, mapping, settings, initializedEventListeners);
	}
	/**
	 * An unknown class name does nothing. Otherwise the class's collection roles and all of its
	 * direct subclasses are removed recursively.
	 */
	void removeClassMapping(String className) {
		PersistentClass clazz = (PersistentClass) classes.remove(className);
		if (clazz != null) {
			// The class's collections are bound again with it, so their roles must be free.
			for (Iterator iter = collections.keySet().iterator(); iter.hasNext();) {
				if (((String) iter.next()).startsWith(className + ".")) iter.remove();
			}
			for (Iterator iter = clazz.getDirectSubclasses(); iter.hasNext();) {
				PersistentClass sub = (PersistentClass) iter.next();
				removeClassMapping(sub.getClassName());
			}
		}
	}
	/**
	 * Recreates mapping and mappings after the base reset so that later binding uses fresh
	 * objects.
	 */
	@Override
	protected void reset() {
		super.reset();
		this.mapping=buildMapping();
		this.mappings=createMappings();
	}
}
