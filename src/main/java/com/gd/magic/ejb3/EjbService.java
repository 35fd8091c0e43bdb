/*
 * Persists, queries, locks and removes entities through a Hibernate Session tied to the calling
 * thread's current JTA transaction. Every data access goes through currentXAResource, which
 * returns the EjbXAResource already stored on the current MagicTransaction, or opens a
 * commit-flushing Session and enlists a new resource, so all calls within one transaction share
 * one Session. Write methods set the resource's dirty and needFlush flags, and query creation
 * flushes first while needFlush is set, so queries see earlier writes. Single-entity lookups by
 * field on classes with a second-level cache use an Ehcache region that maps field values to ids,
 * and each cached hit is re-checked against the loaded entity before it is returned.
 */
package com.gd.magic.ejb3;

import com.gd.magic.AssignedIdEntity;
import com.gd.magic.Entity;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.NoResultException;
import com.gd.magic.RootEntity;
import com.gd.magic.Service;
import com.gd.magic.ServiceLifecyle;
import com.gd.magic.transaction.MagicTransaction;
import com.gd.magic.transaction.TxService;
import com.gd.magic.util.ClassPropStruct;
import com.gd.magic.util.ReflectUtil;
import com.gd.magic.util.SqlUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.LockMode;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.HibernateProxyHelper;

/**
 * 这个类实现了Service, ServiceLifecyle，提供基于当前事务的实体持久化操作。
 */
public class EjbService implements Service, ServiceLifecyle {
	public static final Logger logger = Logger.getLogger(EjbService.class);
	/**
	 * Name of the Ehcache region holding field-value-to-id mappings; onCreate reuses it or adds
	 * it.
	 */
	public static final String FIELD_CACHE = "fieldCache";
	
	/**
	 * Resolved once when the service is built; currentXAResource asks it for the calling thread's
	 * transaction.
	 */
	private TransactionManager txManager = MagicFactory.getService(TxService.class).getTransactionManager();
	EjbConfig config = new EjbConfig();
	/**
	 * Class name of an EjbListener; null turns notifyEntityChanges off, and a failed load sets it
	 * to null for the rest of the service's life.
	 */
	String listenerConf = MagicFactory.getHelper().getProperty("ejb.listener");
	EjbListener listener = null;
	EjbService tx = null;

	CacheManager cacheManager = CacheManager.getInstance();
	/**
	 * Null until onCreate runs, so onCreate must precede any loadByField or loadByFields call on a
	 * cacheable class; keys are FieldCacheKey or FieldsCacheKey and values are entity ids.
	 */
	Cache fieldCache = null;
	
	/**
	 * Uses the public no-argument constructor; both checked reflection failures are wrapped in
	 * MagicException, and the instance is not saved.
	 */
	public <T> T create(Class<T> c) {
		try {
			return c.newInstance();
		} catch (InstantiationException e) {
			throw new MagicException(e);
		} catch (IllegalAccessException e) {
			throw new MagicException(e);
		}
	}
	
	public Object create(String simpleName) {
		return create(getImportedClass(simpleName));
	}
	
	/**
	 * The callback is attached to the current transaction's resource, so it throws
	 * IllegalStateException when no transaction is active.
	 */
	public void registerAfterCommit(AfterCommit afterCommit) {
		currentXAResource().registerAfterCommit(afterCommit);
	}
	
	/**
	 * 用字段取Entity，如果没有取到则就创建一个<br />
	 * 例：createByFields(User.class, new String[] {"id", "name"}, new String[] {"1", "test")
	 * @param theClass
	 * @param fields
	 * @param arguments
	 * @return
	 */
	public <T> T createByFields(Class<T> theClass, String[] fields, Object[] arguments) {
		// An existing match is returned as is; fields must be non-null because loadByFields reads
		// its length.
		Object o = loadByFields(theClass, fields, arguments);
		if (o != null) {
			return (T)o;
		} else {
			try {
				o = theClass.newInstance();
			} catch (Exception e) {
				throw new MagicException(e);
			}
			// 设置值
			int i = 0;
			Object value = null;
			// Only as many fields as there are arguments are set: the loop stops at the first
			// field without an argument, and the new object is never saved here.
			for(String field : fields) {
				ClassPropStruct cps = ReflectUtil.getClassPropStruct(theClass);
				if (arguments != null && arguments.length > i) {
					value = arguments[i++];
				} else {
					break;
				}
				int dotIndex = field.indexOf(".");
				// A dotted field such as "dept.code" splits at the first dot; if dept's type is an
				// Entity, the argument is replaced by the dept entity whose code equals it, and
				// NoResultException is thrown if none exists.
				if (dotIndex > 0) {
					String ownerField = field.substring(0, dotIndex);
					String nestedField = field.substring(dotIndex + 1);
					Class propType = cps.getPropType(ownerField);
					// When the owner property has no known type, the field is skipped and nothing
					// is set.
					if (propType != null) {
						if (Entity.class.isAssignableFrom(propType)) {
							Object lookupValue = value;
							value = loadByField(propType, nestedField, value);
							if (value == null) {
								throw new NoResultException(propType.getName() + "(" + nestedField + "=" + lookupValue + ")");
							}
						}
						cps.setValue(o, ownerField, value);
					}
				} else {
					cps.setValue(o, field, value);
				}
			}
			return (T)o;
		}
	}

	public SQLQuery createSQLQuery(String stmt) {
		EjbXAResource res = currentXAResource();
		// The Session uses commit-time flushing, so pending writes are flushed here by hand before
		// native SQL runs; clearing the flag avoids a second flush until the next write.
		if (res.needFlush) {
			res.session.flush();
			res.needFlush = false;
		}
		return res.session.createSQLQuery(stmt);
	}

	public Query createQuery(String stmt) {
		EjbXAResource res = currentXAResource();
		// Same flush rule as for native SQL; find, loadByStmt, execute and the field lookups all
		// build their queries here.
		if (res.needFlush) {
			res.session.flush();
			res.needFlush = false;
		}
		return res.session.createQuery(stmt);
	}

	public Connection currentConnection() {
		return currentManager().connection();
	}

	public Session currentManager() {
		return currentXAResource().session;
	}

	EjbXAResource currentXAResource() {
		try {
			Transaction tx = txManager.getTransaction();
			// Every method that needs the Session fails here outside a transaction.
			if (tx == null) {
				throw new IllegalStateException("No transaction associated with this thread.");
			}
			// One resource per transaction is kept under EjbXAResource.NAME; the transaction must
			// be a MagicTransaction or the cast throws ClassCastException.
			EjbXAResource res = (EjbXAResource) ((MagicTransaction)tx).getResource(EjbXAResource.NAME);
			if (res != null) { return res; }
			// The first access within a transaction opens and enlists the Session.
			return newXAResource(tx);
			
		} catch (SystemException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 从Session中把对象去除
	 * @param object
	 */
	public void evict(Object object) {
		currentManager().evict(object);
	}

	/**
	 * 执行Query计算
	 * @param stmt
	 * @param values
	 * @return
	 */
	public int execute(String stmt, Object[] values) {
		Query query = createQuery(stmt);
		if (values != null) {
			// Values bind positionally from index 0, e.g. "update User set name=? where id=?" with
			// {"x", 5}; a null array binds nothing.
			for(int i = 0; i < values.length; i++) {
				query.setParameter(i, values[i]);
			}
		}
		// Goes through executeUpdate so the dirty and needFlush flags are set.
		return executeUpdate(query);
	}
	
	/**
	 * 执行PreparedStatement删除
	 * @param q
	 * @return
	 */
	public int executeSQLDelete(PreparedStatement q) {
		// The "delete " text is only handed to SqlUtil.translateSQLException when the statement
		// fails.
		return executeStatement(q, "delete ");
	}
	
	/**
	 * 执行PreparedStatement
	 * @param q
	 * @return
	 */
	public int executeStatement(PreparedStatement q) {
		return executeStatement(q, "");
	}
	
	/**
	 * 执行PreparedStatement
	 * @param q
	 * @param sql
	 * @return
	 */
	public int executeStatement(PreparedStatement q, String sql) {
		EjbXAResource res = currentXAResource();
		try {
			// The statement bypasses Hibernate, so after it succeeds the flags force a flush
			// before the next query; on failure neither flag is set.
			int i = q.executeUpdate();
			res.dirty = true;
			res.needFlush = true;
			return i;
		} catch (SQLException se) {
			Exception e = SqlUtil.translateSQLException(se, sql);
			// A translated runtime exception is rethrown unchanged; a checked one is wrapped in
			// MagicException.
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			}
			throw new MagicException(e);
		}
	}
	
	/**
	 * 标记仓库中的实体已更新
	 */
	public void setDirty() {
		EjbXAResource res = currentXAResource();
		// Only dirty is set, so unlike the execute methods this does not make the next query
		// flush.
		res.dirty = true;
	}
	
	/**
	 * 执行Query计算
	 * @param q
	 * @return
	 */
	public int executeUpdate(Query q) {
		EjbXAResource res = currentXAResource();
		int i = q.executeUpdate();
		res.dirty = true;
		res.needFlush = true;
		return i;
	}
	
	/**
	 * 执行SQLQuery计算
	 * @param q
	 * @return
	 */
	public int executeSQLUpdate(SQLQuery q) {
		EjbXAResource res = currentXAResource();
		int i = q.executeUpdate();
		res.dirty = true;
		res.needFlush = true;
		return i;
	}

	/**
	 * 执行文本查询
	 * @param stmt
	 * @return
	 */
	public List find(boolean cacheable, String stmt) {
		Query query = createQuery(stmt);
		// cacheable turns on Hibernate's query cache for this query only.
		query.setCacheable(cacheable);
		return query.list();
	}

	/**
	 * 执行文本查询
	 * @param stmt
	 * @param values
	 * @return
	 */
	public List find(boolean cacheable, String stmt, Object[] values) {
		Query query = createQuery(stmt);
		if (values != null) {
			for(int i = 0 ; i < values.length ; i ++) {
				query.setParameter(i, values[i]);
			}
		}
		query.setCacheable(cacheable);
		return query.list();
	}
	
	/**
	 * 执行文本查询
	 * @param stmt
	 * @return
	 */
	public List find(String stmt) {
		return find(false, stmt);
	}

	/**
	 * 执行文本查询
	 * @param stmt
	 * @param values
	 * @return
	 */
	public List find(String stmt, Object[] values) {
		return find(false, stmt, values);
	}

	/**
	 * Searches for all instances of the class entityClass.
	 * @param cacheable
	 * @param entityClass
	 * @return
	 */
	public <T> List<T> findAll(boolean cacheable, Class<T> entityClass) {
		// Null fields and values make getQueryByFields build an unconditional "from X as o".
		return findByFields(cacheable, entityClass, null, null);
	}
	
	/**
	 * Searches for all instances of the class entityClass with simpleName.
	 * @param cacheable
	 * @param simpleName
	 * @return
	 */
	public List findAll(boolean cacheable, String simpleName) {
		return findAll(cacheable, config.getClassBySimpleName(simpleName));
	}
	
	/**
	 * Searches for all instances of the class entityClass.
	 * @param entityClass
	 * @return
	 */
	public <T> List<T> findAll(Class<T> entityClass) {
		return findByFields(entityClass, null, null);
	}
	
	/**
	 * Searches for all instances of the class entityClass with simpleName.
	 * @param simpleName
	 * @return
	 */
	public List findAll(String simpleName) {
		return findAll(config.getClassBySimpleName(simpleName));
	}
	
	public <T> List<T> findByField(boolean cacheable, Class<T> entityClass, String field, Object value) {
		// The field name goes into the HQL as written; a null value becomes "is null" with no
		// parameter, e.g. (User, "name", "bob") gives "from ...User as o where o.name=?" with
		// "bob" at index 0.
		Query query = createQuery("from " + entityClass.getName() + " as o where o." + field + (value == null ? " is null" : "=?"));
		if (value != null) {
			query.setParameter(0, value);
		}
		query.setCacheable(cacheable);
		return getMutilResult(cacheable, entityClass, query);
	}
	
	public List findByField(boolean cacheable, String simpleName, String field, Object value) {
		return findByField(cacheable, config.getClassBySimpleName(simpleName), field, value);
	}
	
	public <T> List<T> findByField(Class<T> entityClass, String field, Object value) {
		return findByField(false, entityClass, field, value);
	}
	
	public List findByField(String simpleName, String field, Object value) {
		return findByField(config.getClassBySimpleName(simpleName), field, value);
	}

    public <T> List<T> findByFields(boolean cacheable, Class<T> entityClass, String[] fields, Object[] values) {
		Query query = getQueryByFields(entityClass, fields, values);
		query.setCacheable(cacheable);
		return getMutilResult(cacheable, entityClass, query);
	}

	public List findByFields(boolean cacheable, String simpleName, String[] fields, Object[] values) {
		return findByFields(cacheable, config.getClassBySimpleName(simpleName), fields, values);
	}

	public <T> List<T> findByFields(Class<T> entityClass, String[] fields, Object[] values) {
		return findByFields(false, entityClass, fields, values);
	}
	
	public List findByFields(String simpleName, String[] fields, Object[] values) {
		return findByFields(config.getClassBySimpleName(simpleName), fields, values);
	}
	
	/**
	 * Force this session to flush.
	 */
	public void flush() {
		currentManager().flush();
	}
	
	public Class getClassBySimpleName(String simpleName) {
		return config.getClassBySimpleName(simpleName);
	}
	
	public Configuration getConfiguration() {
		return config.getConfiguration();
	}

	/**
	 * Returns the persistent class of this entity. Uses getClass if Entity has not been proxied.
	 * @param proxy
	 * @return
	 */
	public Class getEntityClass(Object proxy) {
		// A proxy's class is read without initializing it, so no database read happens; a null
		// argument throws NullPointerException.
		if (proxy instanceof HibernateProxy) {
			return HibernateProxyHelper.getClassWithoutInitializingProxy((HibernateProxy)proxy);
		} else {
			return proxy.getClass();
		}
	}

	public Class getImportedClass(String simpleName) {
		return config.getClassBySimpleName(simpleName);
	}
	
	private List getMutilResult(boolean cacheable, Class entityClass, Query query) {
		// 如果实体支持缓存，而缓存没有启用，则用iterate取代list查询
		if (!cacheable && isClassCacheable(entityClass)) {
			List list = new ArrayList();
			Iterator iter = query.iterate();
			while (iter.hasNext()) {
				list.add(iter.next());
			}
			return list;	
		} else {
			return query.list();
		}
	}

	private Query getQueryByFields(Class entityClass, String[] fields, Object[] values) {
		// fields and values must have equal length when fields is non-null, and values must then
		// be non-null; with fields null, values is ignored.
		if (fields != null && fields.length != values.length) {
			throw new MagicException("fields and values' length must be same");
		}
		StringBuffer sb = new StringBuffer();
		sb.append("from " + entityClass.getName() + " as o");
		// 构造hql
		if (fields != null && fields.length > 0) {
			sb.append(" where ");
			// A null value adds "is null" and uses no placeholder, so later indexes shift: fields
			// {"a","b","c"} with values {1,null,3} give "o.a=? and o.b is null and o.c=?" with 1
			// at index 0 and 3 at index 1.
			for (int i = 0 ; i < values.length ; i ++) {
				if (i > 0) {
					sb.append(" and ");
				}
				if (values[i] == null) {
					sb.append("o." + fields[i] + " is null");
				} else {
					sb.append("o." + fields[i] + "=?");
				}
			}
		}
		Query query= createQuery(sb.toString());
		// 设置参数
		int i = 0;
		if (fields != null) {
			for (Object value : values) {
				// Skipping nulls here keeps parameter indexes in step with the placeholders
				// written above.
				if (value != null) {
					query.setParameter(i++, value);
				}
			}
		}
		return query;
	}
	
	/**
	 * Returns a reference (possibly an uninitialized proxy) to the entity with the given identifier.
	 * @param c
	 * @param id
	 * @return
	 */
	public <T> T getReference(Class<T> c, Serializable id) {
		// Hibernate's load may return an uninitialized proxy without a database read, so a missing
		// row only surfaces when the proxy is first used.
		return (T)currentManager().load(c, transformId(c, id));
	}
	
	public <T> T getReference(String simpleName, Serializable id) {
		return (T)getReference(getImportedClass(simpleName), id);
	}

	public Class getRootClass(Object proxy) {
		// Resolves the unproxied class's mapping and returns the class mapped at the root of its
		// inheritance hierarchy.
		return config.getConfiguration().getClassMapping(getEntityClass(proxy).getName()).getRootClass().getMappedClass();
	}
	
	public SessionFactory getSessionFactory() {
		return config.getFactory();
	}
	
	public Object getSingleObject(String simpleName) {
		return config.getSingleObject(simpleName);
	}
	
	/**
	 * 仅取满足条件的一条数据
	 * @param entityClass
	 * @param query
	 * @return
	 */
	private Object getSingleResult(Class entityClass, Query query) {
		// For cacheable classes iterate reads ids and loads only the first entity, which may come
		// from the entity cache; otherwise the query is limited to one row; null on no match.
		if (isClassCacheable(entityClass)) {
			Iterator iter = query.iterate();
			return iter.hasNext() ? iter.next() : null;
		} else {
			query.setMaxResults(1);
			List list = query.list();
			return list.isEmpty() ? null : list.get(0);
		}
	}
	
	/**
	 * 返回与Factory相关联的事务服务
	 * @return
	 */
	public EjbService getTx() {
		// Created on the first call and reused afterwards.
		if (tx == null) {
			tx = MagicFactory.getProxy(EjbService.class);
		}
		return tx;
	}
	
	/**
	 * 用于激发使数据库也在此时初始化
	 */
	public void openDb() {
		// Called only for the side effect of building the SessionFactory.
		config.getFactory();
	}
	
	public void initDynaClasses(Collection<Class> dynaClasses) {
		config.initDynaClasses(dynaClasses);
	}
	
	private Entity internalLoadByField(Class entityClass, String field, Object value, FieldCacheKey key) {
		// 从数据库中取得对象
		Query query = createQuery("from " + entityClass.getName() + " as o where o." + field + (value == null ? " is null" : "=?"));
		if (value != null) {
			query.setParameter(0, value);
		}
		// 找一条，结果可能为null
		Entity o = (Entity)getSingleResult(entityClass, query);
		// With a key, a match records its id and no match drops the key, so misses are never
		// cached and later lookups query again.
		if (key != null)
		{
			if (o != null)
			{
				fieldCache.put(new Element(key, o.getId()));
			}
			else 
			{
				fieldCache.remove(key);
			}
		}
		return o;
	}
	
	public Entity internalLoadByFields(Class entityClass, String[] fields, Object[] values, FieldsCacheKey key) {
		Query query = getQueryByFields(entityClass, fields, values);
		
		// 找一条，结果可能为null
		Entity o = (Entity)getSingleResult(entityClass, query);
		// Same cache upkeep as the single-field lookup, keyed on all fields and values together.
		if (key != null)
		{
			if (o != null)
			{
				fieldCache.put(new Element(key, o.getId()));
			}
			else 
			{
				fieldCache.remove(key);
			}
		}
		return o;
	}
	
	/**
	 * 缓存Entity 两层缓存级别，一层是Hibernate的二级缓存，一层是字段查询的缓存
	 * 
	 * @param entityClass
	 * @return 是否需要启用缓存加速
	 */
	public boolean isClassCacheable(Class entityClass) {
		// 确保SessionFactory已初始化
		config.getFactory();
		// True when the root class of the entity's hierarchy has a cache concurrency strategy, so
		// subclasses follow their root's setting.
		if (config.getConfiguration().getClassMapping(entityClass.getName()).getRootClass().getCacheConcurrencyStrategy() != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Return the persistent instance of the given entity class with the given identifier, or null if there is no such persistent instance. 
	 * @param c
	 * @param id
	 * @return
	 */
	public <T> T load(Class<T> c, Serializable id) {
		// A null id returns null without touching the Session; Session.get also returns null when
		// no row exists.
		if (id == null) {
			return null;
		}
		return (T)currentManager().get(c, transformId(c, id));
	}

	public Object load(String simpleName, Serializable id) {
		return load(config.getClassBySimpleName(simpleName), id);
	}

	public <T> T loadByField(Class<T> entityClass, String field, Object value) {
		// "id" bypasses the field cache and loads by primary key directly.
		if ("id".equals(field)) {
			return load(entityClass, (Serializable)value);
		}
		if (!isClassCacheable(entityClass)) {
			return (T)internalLoadByField(entityClass, field, value, null);
		}
		else {
			// Cached entries can go stale after an update or delete, so a hit is only a hint: the
			// entity is loaded by the cached id and its field is compared with the requested
			// value.
			FieldCacheKey key = new FieldCacheKey(entityClass.getName(), field, value);
			// 查cache
			Element ele = fieldCache.get(key);
			if (ele == null) {
				return (T)internalLoadByField(entityClass, field, value, key);
			} else {
				Entity o = (Entity) load(entityClass, (Serializable)ele.getObjectValue());
				// The cached id no longer exists, so the query runs again and clears or replaces
				// the key.
				if (o == null)
				{
					logger.debug("fieldCache object removed :" + entityClass.getName() + "." + field + "=" + value);
					return (T)internalLoadByField(entityClass, field, value, key);
				}
				Object newValue = ReflectUtil.getPropValue(o, field);
				boolean equal = false;
				if (value == null) {
					equal = newValue == null;
				} else {
					equal = value.equals(newValue);
				}
				// Example: the cache maps (User, name, "bob") to 7 but user 7 was renamed "rob";
				// the values differ, so the query runs and the key is updated or removed.
				if (equal)
				{
					return (T)o;
				}
				else
				{
					logger.debug("fieldCache object changed :" + entityClass.getName() + "." + field + "=" + value);
					return (T)internalLoadByField(entityClass, field, value, key);
				}
			}
		}
	}

	public Object loadByField(String simpleName, String field, Object value) {
		return loadByField(config.getClassBySimpleName(simpleName), field, value);
	}

	public <T> T loadByFields(Class<T> entityClass, String[] fields, Object[] values) {
		// A single field goes through loadByField so it shares that method's cache keys and "id"
		// shortcut.
		if (fields.length == 1) {
			return loadByField(entityClass, fields[0], values[0]);
		}
		else if (!isClassCacheable(entityClass)) {
			return (T)internalLoadByFields(entityClass, fields, values, null);
		}
		else {
			FieldsCacheKey key = new FieldsCacheKey(entityClass.getName(), fields, values);
			// 查cache
			Element ele = fieldCache.get(key);
			if (ele == null) {
				return (T)internalLoadByFields(entityClass, fields, values, key);
			} else {
				Entity o = (Entity) load(entityClass, (Serializable)ele.getObjectValue());
				boolean equal = true;
				if (o != null) {
					String field = null;
					Object value = null;
					Object newValue = null;
					for (int i = 0 ; i < fields.length ; i ++) {
						field = fields[i];
						value = values[i];
						newValue = ReflectUtil.getPropValue(o, field);
						// A hit is kept only if the entity exists and each field still matches its
						// value, with null matching only null.
						if (value == null && newValue != null || value != null && !value.equals(newValue)) {
							equal = false;
							break;
						}
					}
				} else {
					equal = false;
				}
				if (equal)
				{
					return (T)o;
				}
				else
				{
					// Logs every field and value pair; this also runs when the cached entity no
					// longer exists.
					StringBuffer sb = new StringBuffer("fieldCache object changed :" + entityClass.getName());
					for(int i = 0 ; i < fields.length ; i ++) {
						if (i > 0) {
							sb.append(" ; ");
						}
						sb.append("." + fields[i] + "=" + values[i]);
					}
					logger.debug(sb.toString());
					return (T)internalLoadByFields(entityClass, fields, values, key);
				}
			}
		}
		
	}

	public Object loadByFields(String simpleName, String[] fields, Object[] values) {
		return loadByFields(config.getClassBySimpleName(simpleName), fields, values);
	}

	/**
	 * 执行查询，如果查询不到结果，则返回null
	 * @param stmt
	 * @param values
	 * @return
	 */
	public Object loadByStmt(String stmt, Object[] values) {
		return loadByStmt(false, stmt, values);
	}

	/**
	 * 执行查询，如果查询不到结果，则返回null
	 * @param stmt
	 * @param values
	 * @return
	 */
	public Object loadByStmt(boolean cacheable, String stmt, Object[] values) {
		Query query = createQuery(stmt);
		query.setCacheable(cacheable);
		if (values != null) {
			for(int i = 0; i < values.length; i++) {
				query.setParameter(i, values[i]);
			}
		}
		// Only the first row is read; null when nothing matches.
		query.setMaxResults(1);
		List list = query.list();
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 锁Entity，相当于select ... for update
	 * @param c
	 * @param id
	 * @return
	 */
	public <T> T lock(Class<T> c, Serializable id) {
		// Returns null when no row has the id, like load.
		return (T)currentManager().get(c, transformId(c, id), LockMode.UPGRADE);
	}

	/**
	 * 升级
	 * @param entity
	 */
	public void lock(Entity entity) {
		// Acquires an upgrade lock on an entity already associated with this Session.
		currentManager().lock(entity, LockMode.UPGRADE);
	}

	public Object lock(String simpleName, Serializable id) {
		return lock(config.getClassBySimpleName(simpleName), id);
	}

	/**
	 * 锁Entity，相当于select ... for update nowait
	 * @param c
	 * @param id
	 * @return
	 */
	public <T> T lockNoWait(Class<T> c, Serializable id) {
		return (T)currentManager().get(c, transformId(c, id), LockMode.UPGRADE_NOWAIT);
	}
	
	public Object lockNoWait(String simpleName, Serializable id) {
		return lockNoWait(config.getClassBySimpleName(simpleName), id);
	}

	/**
	 * Update the persistent instance with the identifier of the given detached instance.
	 * @param entity
	 */
	public void merge(Entity entity) {
		EjbXAResource res = currentXAResource();
		// 修改数据
		entity.preUpdate(false);
		// update reattaches the detached instance; the SQL runs at commit or at the next
		// query-triggered flush.
		res.session.update(entity);
		entity.postUpdate(false);
		res.addDirtyEntity(entity);
		res.needFlush = true;
	}
	
	private EjbXAResource newXAResource(Transaction transaction) {
		// Commit-time flush mode stops Hibernate from flushing on its own before queries; the
		// needFlush flag handles that instead.
		Session manager = config.getFactory().openSession();
		// 设置Session状态
		manager.setFlushMode(FlushMode.COMMIT);
		EjbXAResource res = new EjbXAResource(manager, this);
		try {
			transaction.enlistResource(res);
			return res;
		} catch (Exception e) {
			// The new Session is closed if enlisting fails, so it is not left open.
			manager.close();
			throw new MagicException("error while enlist EJBXAResource", e);
		}
	}

	/**
	 * 通知后台服务实体变动了，这样有用一些组织数据关系或快照的服务类记录变动的动作
	 * @param entities
	 */
	@SuppressWarnings("unchecked")
	void notifyEntityChanges(List<Entity> entities) {
		// The listener class is loaded through the thread's context class loader and obtained from
		// MagicFactory once; after a failed load every later call returns here without retrying.
		if (listenerConf == null) {
			return;
		}
		if (listener == null) {
			try {
				listener = (EjbListener)MagicFactory.getService(Thread.currentThread().getContextClassLoader().loadClass(listenerConf));
			} catch (Exception e) {
				listenerConf = null;
				logger.error("ejb.listener装载失败", e);
				return;
			}
		}
		listener.notifyEntityChanges(entities);
	}
    
	public void onCreate() {
		// Reuses a region of this name if one exists; otherwise adds one with the CacheManager's
		// default settings.
		fieldCache = cacheManager.getCache(FIELD_CACHE);
		if (fieldCache == null) {
			cacheManager.addCache(FIELD_CACHE);
			fieldCache = cacheManager.getCache(FIELD_CACHE);
		}
	}

	public void onShutdown() {
	}
	
	/**
	 * Save given entity. This operation should occur in a transaction.
	 * @param entity
	 */
	public void persist(Entity entity) {
		EjbXAResource res = currentXAResource();
		entity.preUpdate(true);
		// save assigns the identifier, so code after persist can read the new id.
		res.session.save(entity);
		entity.postUpdate(true);
		res.addDirtyEntity(entity);
		res.needFlush = true;
	}
	
	public void persistOrMerge(Entity entity) {
		// isPersistant chooses between insert and update.
		if (!entity.isPersistant()) {
			// 创建一条记录
			persist(entity);
		} else {
			// 更新记录
			merge(entity);
		}
	}
	
	public void reconfig(Collection<Class> updatedEntities) {
		config.reconfig(updatedEntities);
	}
	
	/**
	 * Re-read the state of the given instance from the underlying database. 
	 * @param entity
	 */
	public void refresh(Entity entity) {
		currentManager().refresh(entity);
	}
	
	/**
	 * Reads and locks out others from the row
	 * @param entity
	 */
	public void refreshAndLock(Entity entity) {
		currentManager().refresh(entity, LockMode.UPGRADE);
	}
	
	/**
	 * If the instance is persistent, it is removed from the datastore. 
	 * Otherwize this operation has no effect. This method needs to be called in a transaction.
	 * @param entity
	 */
	public void remove(Entity entity) {
		// null则无需做删除动作
		if (entity == null) {
			return;
		}
		try {
			// A non-persistent entity is left alone, and so is a null one.
			if (entity.isPersistant()) {
				EjbXAResource res = currentXAResource();
				entity.preRemove();
				res.session.delete(entity);
				entity.postRemove();
				res.addDirtyEntity(entity);
				res.needFlush = true;
				// Flushes at once so the delete SQL runs now and its errors surface here; a row
				// already gone is only logged as a warning.
				res.session.flush();
			}
		} catch (ObjectNotFoundException onfe) {
			logger.warn("entity has been deleted");
		}
	}
	/**
	 * 通用的删除，要用Entity做触发器就得一个个load再delete
	 * @param stmt
	 * @param values
	 */
	public void remove(String stmt, Object[] values) {
		// Each result's own remove is called, so entity-level hooks run for every row; every
		// result must be an Entity or the loop throws ClassCastException.
		List<Entity> list = find(stmt, values);
		for (Entity entity : list) {
			entity.remove();
		}
	}
	
	/**
	 * 根据字段删除Entity
	 * @param entityClass
	 * @param field
	 * @param value
	 */
	public void removeByField(Class entityClass, String field, Object value) {
		// Loads matches first and removes them one by one so the remove hooks run for each.
		List list = findByField(entityClass, field, value);
		for (int i = 0; i < list.size(); i ++) {
			remove((Entity)list.get(i));
		}
	}
	
	public void removeByField(String simpleName, String field, Object value) {
		removeByField(config.getClassBySimpleName(simpleName), field, value);
	}

	/**
	 * 根据字段删除Entity
	 * @param entityClass
	 * @param fields
	 * @param values
	 */
	public void removeByFields(Class entityClass, String[] fields, Object[] values) {
		List list = findByFields(entityClass, fields, values);
		for (int i = 0 ; i < list.size() ; i ++) {
			remove((Entity)list.get(i));
		}
	}
	
	public void removeByFields(String simpleName, String[] fields, Object[] values) {
		removeByFields(config.getClassBySimpleName(simpleName), fields, values);
	}
	
	/**
	 * 根据主健删除Entity
	 * @param entityClass
	 * @param id
	 */
	public void removeById(Class entityClass, Serializable id) {
		// An unknown id yields null from get, which remove ignores, so nothing happens.
		Entity e = (Entity)currentManager().get(entityClass, transformId(entityClass, id));
		remove(e);
	}
	
	public void removeById(String simpleName, Serializable id) {
		removeById(config.getClassBySimpleName(simpleName), id);
	}
	
	/**
	 * 把id转换为实体主键的类型：AssignedIdEntity用Integer，RootEntity用Long
	 * @param entityClass
	 * @param id
	 * @return
	 */
	private Serializable transformId(Class entityClass, Serializable id) {
		// Converts through toString, e.g. "42" becomes 42L for a RootEntity; non-numeric text
		// throws NumberFormatException; a class that is both kinds gets Integer because that check
		// comes first.
		if (AssignedIdEntity.class.isAssignableFrom(entityClass)) {
			if (id.getClass() != int.class && id.getClass() != Integer.class) {
				id = Integer.parseInt(id.toString());
			}
		} else if (RootEntity.class.isAssignableFrom(entityClass)) {
			if (id.getClass() != long.class && id.getClass() != Long.class) {
				id = Long.parseLong(id.toString());
			}
		}
		return id;
	}
}
