/*
 * Checks the property service through its proxy, which stores string values under an owner type,
 * an owner id and a name. Each test uses its own owner type and id, so their records do not mix.
 * The license test shows that saving a license writes the system property system.lic and deleting
 * it removes that property.
 */
package com.gd.magic.property;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;
import com.gd.magic.TestServer;
import com.gd.magic.util.LicenseService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class PropertyServiceTest
{
	static PropertyService service;

	@BeforeClass
	public static void start()
	{
		TestServer.start();
		service = MagicFactory.getProxy(PropertyService.class);
	}

	@Test
	public void setReadAsIntRemove()
	{
		service.setProperty("user", 7L, "count", "42");
		// A value that does not parse as an int yields the given default, here -1, rather than an
		// exception.
		assertEquals(42, service.getPropertyAsInt("user", 7L, "count", -1));
		service.setProperty("user", 7L, "count", "many");
		assertEquals(-1, service.getPropertyAsInt("user", 7L, "count", -1));
		service.removeProperty("user", 7L, "count");
		assertNull(service.getPropertyValue("user", 7L, "count"));
	}

	@Test
	public void setPropertiesKeepsEntity()
	{
		Map<String, String> props = new HashMap<String, String>();
		props.put("a", "1");
		props.put("b", "2");
		service.setProperties("org", 8L, props);
		List<Property> list = service.getProperties("org", 8L);
		// Two names were set, so two Property records are read back for this owner.
		assertEquals(2, list.size());
		assertEquals("2", service.getPropertyValue("org", 8L, "b"));
		service.removeProperties("org", 8L);
		assertEquals(0, service.getProperties("org", 8L).size());
	}

	@Test
	public void licenseIsSystemProperty()
	{
		LicenseService license = MagicFactory.getProxy(LicenseService.class);
		license.saveLicense("lic-text");
		assertEquals("lic-text", service.getSystemPropertyValue("system.lic"));
		license.delLicense();
		assertNull(service.getSystemPropertyValue("system.lic"));
	}
}
