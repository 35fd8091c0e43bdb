/*
 * Checks DomainClassUtils' class tests and its static property lookup on small nested types: a
 * Service interface with a defImpl constant and its implementation, and an abstract entity with a
 * private static idProperty and a subclass.
 */
package com.gd.magic.groovy;

import static org.junit.Assert.*;

import com.gd.magic.Entity;
import com.gd.magic.Service;
import com.gd.magic.property.Property;

import org.junit.Test;

public class DomainClassUtilsTest
{
	public interface Api extends Service
	{
		/**
		 * Interface fields are implicitly static and final, so getStaticProp finds it from the
		 * interface and from an implementing class.
		 */
		String defImpl = "x.ApiImpl";
	}

	public static class ApiImpl implements Api
	{
	}

	/** Abstract, so the entity scan of the test classes leaves it alone. */
	public abstract static class Thing extends Entity
	{
		/**
		 * Private and static; the lookup on SubThing finds it on the superclass.
		 */
		private static String idProperty = "code";
		String code;
	}

	public abstract static class SubThing extends Thing
	{
	}

	@Test
	public void serviceClassesIncludeInterfaces()
	{
		assertTrue(DomainClassUtils.isServiceClass(Api.class));
		assertTrue(DomainClassUtils.isServiceClass(ApiImpl.class));
		// Service itself does not count, only its subtypes; null gives false rather than throwing.
		assertFalse(DomainClassUtils.isServiceClass(Service.class));
		assertFalse(DomainClassUtils.isServiceClass(String.class));
		assertFalse(DomainClassUtils.isServiceClass(null));
	}

	@Test
	public void domainClassesAreConcreteEntities()
	{
		// Abstract entities and Entity itself are not domain classes; the concrete Property is.
		assertFalse(DomainClassUtils.isDomainClass(Thing.class));
		assertFalse(DomainClassUtils.isDomainClass(Entity.class));
		assertFalse(DomainClassUtils.isDomainClass(ApiImpl.class));
		assertFalse(DomainClassUtils.isDomainClass(null));
		assertTrue(DomainClassUtils.isDomainClass(Property.class));
	}

	@Test
	public void staticPropsFromFieldsAndInterfaces()
	{
		assertEquals("x.ApiImpl", DomainClassUtils.getStaticProp(Api.class, "defImpl"));
		assertEquals("x.ApiImpl", DomainClassUtils.getStaticProp(ApiImpl.class, "defImpl"));
		assertEquals("code", DomainClassUtils.getStaticProp(SubThing.class, "idProperty"));
		// code is an instance field, so it gives null, as does a hasMany the class does not
		// declare.
		assertNull(DomainClassUtils.getStaticProp(Thing.class, "code"));
		assertNull(DomainClassUtils.getStaticProp(Thing.class, "hasMany"));
	}
}
