/*
 * Base for persistent entities whose identity is the id together with the class that EjbFactory
 * reports for the instance. Each persistence operation passes this instance to EjbFactory, and the
 * pre and post hooks do nothing unless a subclass overrides them.
 */
package com.gd.magic;

import com.gd.magic.ejb3.EjbFactory;

import java.io.Serializable;

public abstract class Entity implements ViewObject
{
	public Entity()
	{
	}

	public static Class entityClass(Object entity)
	{
		return EjbFactory.getEntityClass(entity);
	}

	public static Class rootClass(Object entity)
	{
		return EjbFactory.getEntityClass(entity);
	}

	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (other instanceof Entity)
		{
			Entity otherEntity = (Entity) other;

			// Equal only when the other id is non-null and matches this id and EjbFactory reports
			// the same class for both; an entity with no id equals only itself.
			if (otherEntity.getId() != null
					&& (otherEntity.getId().equals(getId())))
			{
				if (rootClass(otherEntity) == rootClass(this))
					return true;
				return false;
			}

			return false;
		}
		else
		{
			return false;
		}
	}

	public abstract Serializable getId();

	public int hashCode()
	{
		Serializable id = getId();
		// With no id this uses identity hashing, which agrees with equals; otherwise a class hash
		// of 7 and an id hash of 42 give 7042.
		if (id == null)
			return super.hashCode();
		return rootClass(this).hashCode() * 1000 + id.hashCode();
	}

	public final void evict()
	{
		EjbFactory.evict(this);
	}

	public boolean isPersistant()
	{
		if (getId() != null)
			return true;
		else
			return false;
	}

	public void postRemove()
	{
	}

	public void postUpdate(boolean isNew)
	{
	}

	public void preRemove()
	{
	}

	public void preUpdate(boolean isNew)
	{
	}

	public final void lock()
	{
		EjbFactory.lock(this);
	}

	public final void merge()
	{
		EjbFactory.merge(this);
	}

	public final void persist()
	{
		EjbFactory.persist(this);
	}

	public final void persistOrMerge()
	{
		EjbFactory.persistOrMerge(this);
	}

	public final void refresh()
	{
		EjbFactory.refresh(this);
	}

	public final void refreshAndLock()
	{
		EjbFactory.refreshAndLock(this);
	}

	public final void remove()
	{
		// An entity with no id is skipped instead of being passed to EjbFactory.remove.
		if (getId() != null)
			EjbFactory.remove(this);
	}

	public String toString()
	{
		return getClass() + "@[id=" + getId() + "]";
	}

	public int getVersion()
	{
		return 0;
	}

	public static final String ID_NAME = "id";

}
