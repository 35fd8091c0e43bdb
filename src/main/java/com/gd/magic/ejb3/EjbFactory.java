/*
 * Static facade over EjbService. Each method passes its arguments to the service looked up when
 * the class is initialised, and returns the service's result as it is. Callers get query, find,
 * load, persist, merge, lock and remove operations without holding a service reference.
 */
package com.gd.magic.ejb3;

import com.gd.magic.Entity;
import com.gd.magic.MagicFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.util.List;

import org.hibernate.Query;

public abstract class EjbFactory {

    /**
     * Resolved during class initialisation, so MagicFactory must be able to supply EjbService
     * before any method here is first called.
     */
    static EjbService service = MagicFactory.getService(EjbService.class);

    public static Query createQuery(String stmt) {
    	return service.createQuery(stmt);
	}

	public static Connection currentConnection() {
		return service.currentConnection();
	}

	public static void evict(Object object) {
		service.evict(object);
	}

	public static int execute(String stmt, Object[] values) {
		return service.execute(stmt, values);
	}

    public static List find(String stmt) {
        return service.find(stmt);
    }

    public static List find(String stmt, Object[] values) {
        return service.find(stmt, values);
	}

	public static List findAll(Class entityClass) {
        return service.findAll(entityClass);
	}

	public static List findByField(Class entityClass, String field, Object value) {
        return service.findByField(entityClass, field, value);
	}

	public static List findByFields(Class entityClass, String[] fields,
        Object[] values) {
        return service.findByFields(entityClass, fields, values);
	}

	public static void flush() {
        service.flush();
	}

	public static Class getClassBySimpleName(String simpleName) {
        return service.getClassBySimpleName(simpleName);
	}

	public static Class getEntityClass(Object proxy) {
        return service.getEntityClass(proxy);
	}

	public static <T> T getReference(Class<T> c, Serializable id) {
        return service.getReference(c, id);
	}

	public static Class getRootClass(Object proxy) {
        return service.getRootClass(proxy);
	}

	public static  <T> T load(Class<T> c, Serializable id) {
        return service.load(c, id);
	}

	/**
	 * Finds the entity by its simple class name rather than a Class object, using the service's
	 * own lookup.
	 */
	public static Object load(String simpleName, Serializable id) {
        return service.load(simpleName, id);
	}

	public static  <T> T loadByField(Class<T> entityClass, String field, Object value) {
        return service.loadByField(entityClass, field, value);
	}

	public static  <T> T loadByFields(Class<T> entityClass, String[] fields, Object[] values) {
        return service.loadByFields(entityClass, fields, values);
	}

	public static Object loadByStmt(Class entityClass, String stmt,
        Object[] values) {
        return service.loadByStmt(stmt, values);
	}

	public static void lock(Entity entity) {
        service.lock(entity);
	}

	public static void merge(Entity entity) {
        service.merge(entity);
	}

	public static void persist(Entity entity) {
        service.persist(entity);
	}

	public static void persistOrMerge(Entity entity) {
        service.persistOrMerge(entity);
	}

	public static void refresh(Entity entity) {
        service.refresh(entity);
	}

	public static void refreshAndLock(Entity entity) {
        service.refreshAndLock(entity);
	}

	public static void remove(Entity entity) {
        service.remove(entity);
	}

	public static void removeByFields(Class entityClass, String[] fields,
        Object[] values) {
        service.removeByFields(entityClass, fields, values);
	}

	public static void removeById(Class entityClass, Serializable id) {
        service.removeById(entityClass, id);
	}

	public static void removeByField(Class entityClass, String field, Object value) {
		service.removeByField(entityClass, field, value);
	}

}
